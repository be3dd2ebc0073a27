package com.beldevex.platform.shared.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Inherits the static methods of commons-io FileUtils and adds the file helpers the steps call.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /** Writes (overwrites) a text file; a null or empty encoding means the platform default. */
    public static void writeStringToFile(String filePath, String content, String encoding) throws IOException {
        // An unknown encoding name throws from Charset.forName, an unchecked exception rather than
        // an IOException.
        writeStringToFile(new File(filePath), content,
                (encoding == null || encoding.isEmpty()) ? Charset.defaultCharset() : Charset.forName(encoding));
    }

    /** Same as commons-io writeStringToFile, content first, in the platform default charset. */
    public static void writeStringToFile(String content, File file, boolean append) throws IOException {
        writeStringToFile(file, content, Charset.defaultCharset(), append);
    }

    public static void deleteFolder(File dir) throws IOException {
        deleteDirectory(dir);
    }

    public static void deleteFile(File f) throws IOException {
        forceDelete(f);
    }

    public static void deleteFolderAndContent(String path) throws IOException {
        deleteDirectory(new File(path));
    }

    /** Creates the folder and any missing parents; true when it exists afterwards. */
    public static boolean createPath(String dirPath) {
        File dir = new File(dirPath);
        // mkdirs is false when the folder already exists, hence the isDirectory check; an existing
        // folder returns true.
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Copies a file, creating the target's parent folders. With overwrite, a target of the other
     * type (a folder) is removed first; without it, an existing target is left as it is.
     */
    public static void copyFile(File src, File dest, boolean overwrite) throws IOException {
        if (dest.exists()) {
            if (!overwrite) {
                return;
            }
            // A folder in the target's place is removed because a file cannot be copied onto it.
            if (dest.isDirectory()) {
                deleteDirectory(dest);
            }
        }
        // true keeps the source's last-modified date.
        org.apache.commons.io.FileUtils.copyFile(src, dest, true);
    }

    public static void copyFile(File src, File dest, boolean overwrite, boolean createParents) throws IOException {
        // forceMkdir throws when the parent cannot be made or is a file.
        if (createParents && dest.getParentFile() != null) {
            forceMkdir(dest.getParentFile());
        }
        copyFile(src, dest, overwrite);
    }

    /** Copies a folder tree into destDir (merging); with overwrite a file in its place is removed first. */
    public static void copyDir(File srcDir, File destDir, boolean overwrite, boolean preserveFileDate) throws IOException {
        // A file where the folder should go blocks the copy; without overwrite the call returns
        // with nothing copied.
        if (destDir.isFile()) {
            if (!overwrite) {
                return;
            }
            forceDelete(destDir);
        }
        // Files already in destDir with the same names are replaced; the rest are kept.
        copyDirectory(srcDir, destDir, preserveFileDate);
    }

    /** Reads a text file in the charset its byte order mark names, UTF-8 when it has none. */
    public static String readEncodedStringFromFile(File f) throws IOException {
        // The mark is consumed, so the text never starts with it. UTF-32LE comes before UTF-16LE
        // because its mark begins with the same two bytes.
        try (BOMInputStream in = BOMInputStream.builder().setInputStream(new FileInputStream(f))
                .setByteOrderMarks(org.apache.commons.io.ByteOrderMark.UTF_8, org.apache.commons.io.ByteOrderMark.UTF_32LE,
                        org.apache.commons.io.ByteOrderMark.UTF_32BE, org.apache.commons.io.ByteOrderMark.UTF_16LE,
                        org.apache.commons.io.ByteOrderMark.UTF_16BE).get()) {
            String charset = in.getBOMCharsetName();
            return IOUtils.toString((InputStream) in, charset == null ? "UTF-8" : charset);
        }
    }

    public static String readStringFromFile(File f) throws IOException {
        // No byte order mark handling here: a mark stays in the text.
        return readFileToString(f, Charset.defaultCharset());
    }
}
