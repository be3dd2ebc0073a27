/*
 * Creates a symbolic link on non-Windows hosts by delegating to
 * GeneralLinuxUtils.createSymbolicLink, and reports the outcome as a BooleanResult. execute checks
 * the platform, the presence of /bin/ln and both parameters, then calls testSymbolicLinkPath,
 * which returns either a result to stop with or null to go ahead. A link that already points to
 * the wanted target counts as success; any other existing entry at the link path counts as
 * failure.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.GeneralLinuxUtils;
import com.beldevex.platform.shared.util.linux.struct.ProcessResponse;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@ActionDescriptor(name = "Create A Symbolic Link", description = "This step creates a symbolic link on Unix/Linux machines.", category = "Files / Folders")
public class CreateSymbolicLinkAction extends Action {

    private static final long serialVersionUID = -4797511712874295707L;

    @ParameterDescriptor(name = "Symbolic Link Path", description = "Full path of the symbolic link to create", nullable = false, out = false, order = 1)
    private String SymbolicLinkPath;

    @ParameterDescriptor(name = "Target Path", description = "Full path of the target (path of entity the symbolic link will refer to)", nullable = false, out = false, order = 2)
    private String TargetPath;

    @Override
    public Result execute() {
        // checks it is not windows
        if (UtilsPack.filterOS(new String[]{"Windows"})) {

            return new BooleanResult(false,
                    "This action is supported on UNIX and Linux platforms only");

        }
        // checks if ln command exists

        if (!new File("/bin/ln").exists()) {
            // Only the fixed path /bin/ln is checked; an ln elsewhere does not satisfy this test.
            String msg = "Cannot locate ln command using path /bin/ln";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        // checks if parameters are empty or not

        if (SymbolicLinkPath == null || (SymbolicLinkPath.isEmpty())) {
            // The parameter checks come after the platform and tool checks, so on Windows an empty
            // parameter still yields the platform message.
            return new BooleanResult(false,
                    "\"Symbolic Link Path\" parameter cannot be empty");
        }

        if ((TargetPath == null) || (TargetPath.isEmpty())) {
            return new BooleanResult(false,
                    "\"Target Path\" parameter cannot be empty");
        }

        // check if symbolic link exist

        Result res = testSymbolicLinkPath();
        // A non-null pre-check result is returned as is, and it may be a success when the correct
        // link already exists.
        if (res != null) {
            return res;
        }

        // try to create symlink

        try {
            ProcessResponse pr = GeneralLinuxUtils.createSymbolicLink(
                    SymbolicLinkPath, TargetPath);

            // A null response means no exit value is available, so the action fails without
            // further detail.
            if (pr == null) {
                _log.error("Could not get process response object when trying to create symbolic link");
                return new BooleanResult(false,
                        "Could not create symbolic link");
            }
            // Only a zero exit value counts as success; otherwise the process error text is
            // appended when it is non-empty.
            if (pr.getExitValue() == 0) {
                return new BooleanResult(true,
                        "Successfully Created symbolic link: "
                                + SymbolicLinkPath + " -> " + TargetPath);
            } else {
                return new BooleanResult(
                        false,
                        "Creation of symbolic link failed. "
                                + ((pr.getError() != null && !pr.getError()
                                        .isEmpty()) ? pr.getError() : ""));
            }

        } catch (Exception ex) {
            // Any exception thrown while creating the link becomes a failed result, with the
            // exception message appended to the text.
            _log.error("Got exception while trying to create symbolic link:",
                    ex);
            return new BooleanResult(false,
                    "Creation of symbolic link failed." + ex.getMessage());
        }

    }

    /**
     * Pre-check of the link path: it returns a success when the path is already a symlink to
     * TargetPath, a failure when anything else is there, and null when the path is free.
     */
    public Result testSymbolicLinkPath() {
        boolean isFileExist = false;
        boolean isFileSymLink = false;
        File f = new File(SymbolicLinkPath);
        // step1 check if file exist

        if (f.exists()) {
            isFileExist = true;
        }

        // step 2 check if file symbolic link

        try {
            // File.exists follows links, so a link whose target is missing reports false there;
            // isSymlink catches that case, so a dangling link still counts as occupying the path.
            if (FileUtils.isSymlink(f)) {
                isFileExist = true;
                isFileSymLink = true;
            }
        } catch (Exception e) {
            // If the symlink check throws, the decision rests only on the exists result.
            if (_log.isDebugEnabled()) {
                _log.debug(
                        "got exception while checking if path is a symbolic link, skipping test: "
                                + e.getMessage(), e);
            }
        }

        if (isFileSymLink) {
            // lets test if /usr/bin/readlink or /usr/bin/test exist

            if (new File("/usr/bin/readlink").exists()
                    || new File("/usr/bin/test").exists()) {
                // The comparison with TargetPath needs readlink or test; when neither tool is
                // present, the target is not compared and any existing link is reported as a
                // failure.
                if (GeneralLinuxUtils.testIsPathSymbolicLink(SymbolicLinkPath,
                        TargetPath)) {
                    return new BooleanResult(true, "Path: " + SymbolicLinkPath
                            + " is already a symbolic link pointing to "
                            + TargetPath);
                }
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("Cannot locate either /usr/bin/readlink or /usr/bin/test. Skipping test if file is a symbolic link referring to the right target");
                }
            }

            // Reached when the link points elsewhere, or when its target could not be compared.
            _log.error("Cannot create symbolic link in path: "
                    + SymbolicLinkPath + ". Path already exist");
            return new BooleanResult(false,
                    "Cannot create symbolic link in path: "
                            + SymbolicLinkPath + ". Path already exist");

        } else if (isFileExist) {
            // A plain file or folder occupies the link path.
            _log.error("Cannot create symbolic link in path: "
                    + SymbolicLinkPath + ". Path already exist");
            return new BooleanResult(false,
                    "Cannot create symbolic link in path: "
                            + SymbolicLinkPath + ". Path already exist");
        }

        // Null tells execute that the path is free and the link can be created.
        return null;
    }
}
