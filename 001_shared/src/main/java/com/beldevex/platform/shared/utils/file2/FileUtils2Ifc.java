package com.beldevex.platform.shared.utils.file2;

import java.io.File;
import java.io.IOException;

/**
 * Copies that keep the permissions, owner and group of what they copy.
 */
public interface FileUtils2Ifc {

    /** Copies a file onto dest (replacing it), creating dest's parent folders. */
    void copyFile(File src, File dest) throws IOException;

    /** Copies a folder tree into destDir, merging with what is there and replacing same-named files. */
    void copyDirectory(File srcDir, File destDir) throws IOException;
}
