/*
 * Renames one path to another with File.renameTo, after checking that both parameters are
 * non-empty, that the source exists and that nothing is already at the target. Each failed check
 * returns its own false result at once.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;

@ActionDescriptor(name = "Rename File or Folder (deprecated)", description = "This step copies the specified file or folder from the source path to the target path.")
@Deprecated
public class RenameFileFolder extends Action {

    @ParameterDescriptor(description = "The path of the source file or folder. Explicit values can be set or using File Parameter.", nullable = false, out=false)
    private String sourcePath;

    @ParameterDescriptor(description = "The path of the target file or folder.", nullable = false, out=false)
    private String targetPath;

    private static final long serialVersionUID = 8775889116782250336L;

    @Override
    public Result execute() {
        // The target is checked before the source, so when both are empty the message names the
        // target.
        if(targetPath == null || targetPath.isEmpty()) {
            return new BooleanResult(false, "Target path is empty.");
        }

        if(sourcePath == null || sourcePath.isEmpty()) {
            return new BooleanResult(false, "Source path is empty.");
        }

        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            return new BooleanResult(false, "Could not access source path " + sourcePath);
        }

        File targetFile = new File(targetPath);
        // An existing target is refused rather than replaced, so this action never overwrites
        // anything.
        if (targetFile.exists()) {
            return new BooleanResult(false, "Could not rename " + sourcePath + ", the target path " + targetPath + " already exist.");
        }

        // renameTo reports failure only by returning false, with no exception or cause, which is
        // why the message cannot give a reason.
        boolean renamed = sourceFile.renameTo(targetFile);
        if (!renamed) {
            return new BooleanResult(false, "Could not rename " + sourcePath + ", the target path " + targetPath + ". Reason is unknown.");
        }

        return new BooleanResult(true, "Successfully renamed " + sourcePath + " to " + targetPath);
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }
}
