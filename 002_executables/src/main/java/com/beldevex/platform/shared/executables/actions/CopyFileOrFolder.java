package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.file2.FileUtils2Factory;
import com.beldevex.platform.shared.utils.file2.FileUtils2Ifc;

import java.io.File;
import java.io.IOException;

/**
 * Copies files or folders, using {@link FileUtils2Ifc#copyFile(File, File)} and {@link FileUtils2Ifc#copyDirectory(File, File)}
 *
 */
@Deprecated
@ActionDescriptor(name = "Copy Single File or Folder (deprecated)", description = "This action copies the specified file or folder from the source path to the target path.")
public class CopyFileOrFolder extends Action {

    /**
     * <p>The path of the source file or folder.</p>
     */
    @ParameterDescriptor(description = "The path of the source file or folder. Explicit values can be set or using File Parameter.", nullable = false, out = false)
    private String sourcePath;

    /**
     * <p>The path of the target file or folder.</p>
     */
    @ParameterDescriptor(description = "The path of the target file or folder.", nullable = false, out = false)
    private String targetPath;

    private static final long serialVersionUID = -6196123181617154480L;

    /**
     * {@inheritDoc}
     */
    public Result execute() {
        File sourceFile = new File(sourcePath);
        // Copies the source to the target path; a file source may land inside an existing target
        // folder, and a folder source copies into the target folder.
        FileUtils2Ifc fileUtils = FileUtils2Factory.get();

        // check existence
        if (!sourceFile.exists()) {
            return new BooleanResult(false, "Source file does not exist - " + sourcePath);
        }
        try {
            // check whether the source is a file or a folder, copy appropriately
            File targetFile = new File(targetPath);
            if (sourceFile.isFile()) {
                if (targetFile.isDirectory()) {
                    // An existing folder target receives the file under the source's name, e.g.
                    // copying /a/x.txt to /b gives /b/x.txt.
                    targetFile = new File(targetFile, sourceFile.getName());
                }
                fileUtils.copyFile(sourceFile, targetFile);
            } else if (sourceFile.isDirectory()) {
                // The return value of mkdirs is ignored; a failure shows up in the following
                // isDirectory check.
                if (!targetFile.exists()){
                    // in case the target folder does not exist - create
                    targetFile.mkdirs();
                }
                // Also catches a target that already existed as a plain file.
                if (!targetFile.isDirectory()) {
                    return new BooleanResult(false, "Source path is a folder but the Target path is a File , " +
                            sourcePath + " to " + targetPath);
                }
                fileUtils.copyDirectory(sourceFile, targetFile);
            } else {

                // Reached when the source exists but is neither a regular file nor a directory.
                return new BooleanResult(false,
                        "Source path is neither a file or folder, " + sourcePath + " to " + targetPath);
            }

        } catch (IOException e) {
            _log.error("Exception caught", e);
            return new BooleanResult(false, "Problem while copying: " + e.getMessage(), e);
        }

        return new BooleanResult(true, "Successfully copied " + sourcePath + " to " + targetPath);

    }

    /**
     * <p>Getter for the field sourcePath.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * <p>Setter for the field sourcePath.</p>
     *
     * @param sourcePath a {@link java.lang.String} object.
     */
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * <p>Getter for the field targetPath.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * <p>Setter for the field targetPath.</p>
     *
     * @param targetPath a {@link java.lang.String} object.
     */
    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }
}
