package com.beldevex.platform.shared.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File digests, and the password-value form shared with {@link com.beldevex.platform.shared.utils.PasswordUtils}.
 */
public class DigestUtils {

    /** MD5 of the file's bytes as 32 lowercase hex characters (as md5sum prints it). */
    public static String getMD5DigestAsString(File f) throws IOException, NoSuchAlgorithmException {
        // Every Java SE platform must provide MD5, so NoSuchAlgorithmException is not expected
        // here.
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The file is read in 64 KiB blocks, so a large file is never held in memory whole.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            // read may fill less than the buffer, so only the first n bytes go into the digest.
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        }
        // The 16 digest bytes become 32 hex characters.
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Gives the plain text of a password value. {@link com.beldevex.platform.shared.api.Password} keeps
     * its value as plain text, so the stored form is the plain text itself and this returns it as it is.
     */
    public static String decryptIfIsEncrypted(String value) {
        return value;
    }
}
