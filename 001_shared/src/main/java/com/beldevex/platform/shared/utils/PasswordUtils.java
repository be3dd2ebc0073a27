package com.beldevex.platform.shared.utils;

/**
 * The stored form of a password value; the inverse of
 * {@link com.beldevex.platform.shared.utils.crypto.DigestUtils#decryptIfIsEncrypted(String)}.
 */
public class PasswordUtils {

    /**
     * {@link com.beldevex.platform.shared.api.Password} keeps its value as plain text, so the stored
     * form is the plain text itself.
     */
    public static String encrypt(String plain) {
        // Null stays null, so encrypt and decryptIfIsEncrypted round-trip every value, null
        // included.
        return plain;
    }
}
