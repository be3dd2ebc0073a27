/*
 * Splits a given path into its parent folder and final name, and reports whether it exists and
 * whether it is a directory. The results go into output parameters. The path is only examined and
 * never changed, and the action result is always true once the details are filled in.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;

@ActionDescriptor(name = "Get File Details", description = "This action receive a file name and return some details on it", category = "Files / Folders")
public class GetFileDetails extends Action {

    private static final long serialVersionUID = 5160708970878049489L;

    @ParameterDescriptor(description = "The file name to check", nullable = false, in = true, out = false)
    private String fullFileName;

    @ParameterDescriptor(description = "The file location", nullable = false, in = false, out = true)
    private String parentName;

    @ParameterDescriptor(description = "The file name", nullable = false, in = false, out = true)
    private String fileName;

    @ParameterDescriptor(description = "Set to true if the file exist, false if not", nullable = false, in = false, out = true)
    private Boolean exist;

    @ParameterDescriptor(description = "Set to true if the file is directory, false if not", nullable = false, in = false, out = true)
    private Boolean isDirectory;

    @Override
    public Result execute() {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("Start resolving [%s]", fullFileName));
        }
        File f = new File(fullFileName);

        // File.getParent returns null for a single-segment path such as "report.txt", so the
        // output becomes an empty string instead.
        setParentName(f.getParent() == null? "" : f.getParent());
        // Example: "/data/in/report.txt" gives parent "/data/in" and name "report.txt"; the name
        // is taken from the path text alone.
        setFileName(f.getName());
        // A path that does not exist gives exist false and directory false, and the action still
        // succeeds.
        setExist(f.exists());
        setDirectory(f.isDirectory());

        // Success here only means the details were resolved; callers must read exist to learn
        // whether the path is really there.
        return new BooleanResult(true, String.format("Finished resolving data on [%s]", fullFileName));
    }

    public String getFullFileName() {
        return fullFileName;
    }

    public void setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Boolean getExist() {
        return exist;
    }

    public void setExist(Boolean exist) {
        this.exist = exist;
    }

    public Boolean getDirectory() {
        return isDirectory;
    }

    public void setDirectory(Boolean directory) {
        isDirectory = directory;
    }
}
