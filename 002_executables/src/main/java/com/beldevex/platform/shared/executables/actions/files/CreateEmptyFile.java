/*
 * Creates one empty file at a given path, optionally creating missing parent folders first, and
 * reports the outcome as a BooleanResult. execute picks among the existing-path, missing-parent
 * and plain cases and hands the creation itself to createFile.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.io.IOException;

@ActionDescriptor(name = "Create Empty File", description = "This step create empty file by given path.", category = "Files / Folders")
public class CreateEmptyFile extends Action {

    private static final long serialVersionUID = -4365268493272795130L;

    @ParameterDescriptor(name = "Full Path", description = "The full path of the file to create.", nullable = false, out = false)
    private String path;

    /**
     * Consulted only when the file does not exist and its parent folder is missing.
     */
    @ParameterDescriptor(description = "Set to false if you do not want to create parent folder in case it does not exist.", nullable = true, out = false, defaultValueAsString = "true")
    private boolean createParentPath = true;

    /**
     * Consulted only when something already exists at the path, whether file or folder.
     */
    @ParameterDescriptor(description = "By default if file already exist, the step will fail. Set to false to overwrite this behavior.", nullable = true, out = false, defaultValueAsString = "true")
    private boolean failIfExist = true;

    @Override
    public Result execute() {
        Result result;
        File target = new File(path);
        if (!target.exists()) {
            // A path with no parent, such as a bare name, skips the folder check and is created
            // relative to the working directory.
            if (target.getParentFile() != null && !target.getParentFile().exists()) {
                if (this.createParentPath) {
                    // mkdirs returns false when the folders could not be made, which ends the
                    // action with a failure before any file is attempted.
                    if (!target.getParentFile().mkdirs()) {
                        result = new BooleanResult(false, "Could not create parent folder \""
                                + target.getParentFile() + "\".");
                    } else {
                        result = createFile(target);
                    }
                } else {
                    result = new BooleanResult(false, "Parent folder \""
                            + target.getParentFile() + "\" does not exist.");
                }
            } else {
                result = this.createFile(target);
            }
        } else {
            // With failIfExist false an existing entry counts as success and is left as it is,
            // whether it is a file or a folder.
            if (this.failIfExist) {
                result = new BooleanResult(false, "File \""
                        + target.getAbsolutePath() + "\" already exist");
            } else {
                result = new BooleanResult(true, "File \""
                        + target.getAbsolutePath() + "\" already exist");
            }
        }
        return result;
    }

    /**
     * createNewFile returns false when something already exists at the path, for example one
     * created after the exists check, and that is reported as a failure; an IOException is
     * reported with its message and attached to the result.
     */
    private Result createFile(File target) {
        try {
            if (target.createNewFile()) {
                return new BooleanResult(true, "Successfully created file \""
                        + target.getAbsolutePath() + "\"");
            } else {
                return new BooleanResult(false, "Could not create file \""
                        + target.getAbsolutePath() + "\"");
            }
        } catch (IOException e) {
            return new BooleanResult(false, "Could not create file \""
                    + target.getAbsolutePath() + "\", reason: "
                    + e.getMessage(), e);
        }
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the createParentPath
     */
    public boolean isCreateParentPath() {
        return createParentPath;
    }

    /**
     * @param createParentPath the createParentPath to set
     */
    public void setCreateParentPath(boolean createParentPath) {
        this.createParentPath = createParentPath;
    }

    /**
     * @return the failIfExist
     */
    public boolean isFailIfExist() {
        return failIfExist;
    }

    /**
     * @param failIfExist the failIfExist to set
     */
    public void setFailIfExist(boolean failIfExist) {
        this.failIfExist = failIfExist;
    }
}
