/*
 * Copies a remote file, reached by URL through Commons VFS, to a local destination, optionally
 * logging in with a domain, user name and password. execute resolves the destination first and
 * refuses a file-system root, then resolves the source with any credentials and copies it when it
 * exists and is readable. Messages show the masked form of sourceURL when one is registered. Both
 * resolved FileObjects are closed in a finally block on every return path.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ActionsUtils;

import java.io.File;

import org.apache.commons.vfs.AllFileSelector;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.auth.StaticUserAuthenticator;
import org.apache.commons.vfs.impl.DefaultFileSystemConfigBuilder;

/**
 * Download a file from a network drive
 *
 */
@ActionDescriptor(name = "Download File From Network Drive", description = "Downloads a file from a network drive to a specified location." +
        " Please use http download file or FTP files instead", category = "Files / Folders")
public class GetRemoteFile extends Action {

    @ParameterDescriptor(description = "The URL of the remote file to get.", nullable = false, out = false, order = 2)
    private String sourceURL;

    @ParameterDescriptor(description = "The full path (including file name) to the location to download the file to.", nullable = false, out = false, order = 3)
    private String destinationPath;

    @ParameterDescriptor(description = "The domain of the user", nullable = true, out = false, order = 4)
    private String domain;

    @ParameterDescriptor(description = "User account name to use for connection", nullable = true, out = false, order = 5)
    private String userName;

    @ParameterDescriptor(description = "The user's password", nullable = true, out = false, order = 6)
    private Password password;

    /**
     * Defaults to false, so a missing source counts as success with nothing copied unless the
     * caller opts in.
     */
    @ParameterDescriptor(description = "Indicates whether to fail if the path doesn't exist, True to fail, False to ignore.",
            defaultValueAsString = "False", out = false, order = 7)
    private boolean failIfNotExist = false;

    private static final long serialVersionUID = 6326193849168605936L;

    public Result execute() {

        FileSystemManager fileSystemManager = null;
        FileObject targetFile = null;
        FileObject sourceFile = null;


        try {

            // Stays null when no user name is given, so the source is resolved with default
            // options and no authenticator.
            FileSystemOptions opts = null;

            if (getUserName() != null && !getUserName().isEmpty()) {
                // A missing Password object is passed as a null password, so a user name alone
                // still builds an authenticator.
                StaticUserAuthenticator auth = new StaticUserAuthenticator(domain, getUserName(), password == null? null : password.getPassword());
                opts = new FileSystemOptions();
                DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);
            }

            fileSystemManager = VFS.getManager();
            // The destination is made absolute against the working directory first, so a relative
            // path resolves as a local file.
            targetFile = fileSystemManager.resolveFile(new File(getDestinationPath()).getAbsolutePath());
            // Only a file-system root has no parent; copying onto it is refused before the source
            // is even resolved.
            if (targetFile.getParent() == null) {
                _log.error("target file [" + targetFile + "] is the root of a file system and cannot be overriden ");
                return new BooleanResult(false, "Destination Path [" + getDestinationPath() + "] is the root of a file system and cannot be overriden ");
            }
            sourceFile = fileSystemManager.resolveFile(getSourceURL(), opts);
            String sourceUrlStr = getSourceURL();

            // When a masked value exists for sourceURL, every message below shows it instead of
            // the raw URL.
            if (hasMaskedValue("sourceURL")) {
                sourceUrlStr = String.valueOf(getMaskedValue("sourceURL"));
            }

            if (sourceFile.exists() && sourceFile.isReadable()) {
                // AllFileSelector copies the source itself and, if it is a folder, everything
                // beneath it.
                targetFile.copyFrom(sourceFile, new AllFileSelector());
                return new BooleanResult(true, "Successfully downloaded file from " + sourceUrlStr + " to " + getDestinationPath());
            } else if (!sourceFile.exists() && !failIfNotExist) {
                return new BooleanResult(true, "The specified url does not exist, nothing was downloaded: " + sourceUrlStr);
            } else {
                return new BooleanResult(false, "Can not access the specified url: " + sourceUrlStr);
            }
        } catch (FileSystemException e) {
            _log.error(e.getMessage(), e);
            // The message comes from the root cause rather than from the outer VFS exception.
            return new BooleanResult(false, getRootCasue(e), e);
        } finally {
            // Runs on every path, including the early root-destination return; close errors are
            // only logged and never change the returned result.
            if (targetFile != null) {
                try {
                    targetFile.close();
                } catch (FileSystemException e) {
                    _log.error(e.getMessage(), e);
                }
            }
            if (sourceFile != null) {
                try {
                    sourceFile.close();
                } catch (FileSystemException e) {
                    _log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns the message of whatever ActionsUtils.getRootCause gives back for the exception.
     */
    private String getRootCasue(FileSystemException e) {
        Throwable t = ActionsUtils.getRootCause(e);
        return t.getMessage();
    }


    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public boolean isFailIfNotExist() {
        return failIfNotExist;
    }

    public void setFailIfNotExist(boolean failIfNotExist) {
        this.failIfNotExist = failIfNotExist;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Password getPassword() {
        return password;
    }

    public void setPassword(Password password) {
        this.password = password;
    }
}
