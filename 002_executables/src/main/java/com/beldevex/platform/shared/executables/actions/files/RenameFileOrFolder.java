/*
 * Renames one file or folder in place. separateExp splits sourceFile into the inherited path
 * field, and the new name is joined to that path, so the item stays in its folder. The checks run
 * in a fixed order, and the first one that fails sets actionResult; only when all of them pass is
 * the item moved with FileUtils.moveDirectory or moveFile.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@ActionDescriptor(
        name = "Rename file or folder (deprecated)",
        description = "This action renames the specified file or folder to the given name. Only one file name can be renamed."
)
@Deprecated
public class RenameFileOrFolder extends AbstractFileAction {
    private static final long serialVersionUID = -6620840988546888928L;

    /**
     * Must be a bare name: any File.separator or File.pathSeparator in it is refused before a move
     * is tried.
     */
    @ParameterDescriptor(description = "New file name. Should not contain any path, and will be created in the original file location", nullable = false, in = true, out= false)

    private String newFileName;

    @ParameterDescriptor(description = "Path to the file or folder that needs to be renamed", nullable = false, in = true, out= false)

    private String sourceFile;

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    public Result execute() {

        if(sourceFile == null || sourceFile.isEmpty()) {
            return new BooleanResult(false, "Source file can not be empty.");
        }
        if(newFileName == null || newFileName.isEmpty()) {
            return new BooleanResult(false, "New file name can not be empty.");
        }

        this.separateExp(sourceFile);
        // If path holds /tmp and newFileName is b.txt, newFile is /tmp/b.txt. It is built before
        // the name check but is only checked or used once the name passes.
        File newFile = new File(path + File.separator +  newFileName );
        File oldFile = new File(sourceFile);
        if(_log.isDebugEnabled()) {
            _log.debug(String.format("File path is :[%s] and File Name Expression is: [%s] ", path, nameExpression));
            _log.debug(String.format("new file is [%s] old file is [%s]", newFile.getAbsolutePath(), oldFile.getAbsolutePath()));
        }
        boolean success = true;
        if(_log.isDebugEnabled()) {
            _log.debug("Starting rename action");
        }



        // Existence is checked first, so a bad new name on a missing source reports the missing
        // source.
        if (!oldFile.exists()) {
            stringResult = String.format("Can not access the file that you are trying to rename [%s].",sourceFile );
            actionResult = new BooleanResult(false, stringResult);
        } else if ((newFileName.contains(File.separator)) | newFileName.contains(File.pathSeparator)) {
            stringResult = String.format("Your new file name [%s]  should not contain any File Delimiters or Path Delimiters .",newFileName);
            actionResult = new BooleanResult(false, stringResult);
        } else if (newFile.exists()) {
            stringResult = String.format("The file with the given name [%s] already  exist at the specified folder.",newFile.getAbsolutePath());
            actionResult = new BooleanResult(false, stringResult);
        } else {
            if (oldFile.isDirectory()) {
                try {
                    FileUtils.moveDirectory(oldFile, newFile);
                    success = true;
                } catch (IOException e) {
                    actionResult = new BooleanResult(false, "Failed to rename directory", e);
                    success = false;
                }
            } else {
                try{
                    FileUtils.moveFile(oldFile, newFile);
                    success = true;
                } catch (IOException ex) {
                    actionResult = new BooleanResult(false, "Failed to rename file", ex);
                    success = false;
                }
            }
            // On failure this replaces the result built in the catch, so the returned message
            // names the source path.
            if (!success) {
                stringResult = String.format("The file [%s]  was not succesfully renamed.", sourceFile );
                actionResult = new BooleanResult(false, stringResult);
            }
        }

        // Still null only when no check failed and the move succeeded.
        if (actionResult == null) {
            stringResult = String.format("The file [%s]  was  succesfully renamed.", sourceFile);
            actionResult = new BooleanResult(true, stringResult);

        }

        if(_log.isDebugEnabled()) {
            _log.debug(String.format("The actionResult is: [%s] ", actionResult.toString()));
        }
        setResult(actionResult);
        return actionResult;
    }
}
