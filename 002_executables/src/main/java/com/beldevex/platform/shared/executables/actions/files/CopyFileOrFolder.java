/*
 * Copies every entry whose name matches a wildcard or regular expression from one source directory
 * into a target folder, or copies matching files onto a target file path. execute checks the two
 * path parameters and splits sourceExp into a parent path and a name expression with separateExp.
 * It then lists the matches with filterFiles and creates the target folder if it is missing. Each
 * match is handled according to whether it is a file or a directory, whether its destination
 * exists, and the overwrite and preservePermissions flags. Each failure goes through
 * logFailedFile, which feeds the failure count, the failedFileNames output and the final message,
 * so one bad entry does not stop the ones after it.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.file2.FileUtils2Factory;
import com.beldevex.platform.shared.utils.file2.FileUtils2Ifc;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The annotation exposes the class as an action in the Files / Folders category; its parameters
 * come from the ParameterDescriptor fields, with orders 1, 2 and 4 here and order 3 supplied by
 * the inherited isRegularExpression.
 */
@ActionDescriptor(name = "Copy File(s) or Folder(s) (for legacy OS)", description = "This action copies the specified file/s or folder/s from the source path into the target folder.\n", category = "Files / Folders")
public class CopyFileOrFolder extends AbstractFileAdditions {
    private static final long serialVersionUID = -7784142356053839732L;
    /**
     * Caps how many failures are kept in failedFilesList and in the result message; failures past
     * the cap are only counted and logged.
     */
    private static final int MAX_FAILED_LIST_SIZE = 50;
    @ParameterDescriptor(name = "Source Path or expression", description = "The path of the source file or folder", nullable = false, out = false, order = 1)
    protected String sourceExp;
    /**
     * Usually a folder to copy into, which is created with mkdirs if absent; if it already exists
     * as something other than a folder, matching files are copied onto this path itself.
     */
    @ParameterDescriptor(name = "Target Parent Folder", description = "Path of the folder which source file/folder should be copied into.", nullable = false, out = false, order = 2)
    protected String targetExp;
    /**
     * Consulted only when a destination entry already exists; an existing folder is never replaced
     * by a file, whatever this flag says.
     */
    @ParameterDescriptor(name = "Overwrite", description = "Indicates whether to overwrite a file if it already exists in the target location", nullable = false, out = false, order = 4)
    protected Boolean overwrite;
    /**
     * Chooses, for every copy, between the FileUtils2Ifc implementation from FileUtils2Factory
     * (true) and the Commons IO FileUtils methods (false).
     */
    @ParameterDescriptor(name = "Preserve Permissions", description = "Determines whether to preserve file permissions and owner information or not", in = true, out = false, defaultValueAsString = "False")
    protected boolean preservePermissions = false;
    /**
     * Output set only when at least one failure happened; it holds the absolute source paths of
     * the first MAX_FAILED_LIST_SIZE failures.
     */
    @ParameterDescriptor(name = "Failed File Names", description = "Array containing names of files that could not be copied (Might be a partial list only if many files could not be copied)", in = false, out = true)
    protected String[] failedFileNames;

    /**
     * @return the sourceExp
     */
    public String getSourceExp() {
        return sourceExp;
    }

    /**
     * @param sourceExp the sourceExp to set
     */
    public void setSourceExp(String sourceExp) {
        this.sourceExp = sourceExp;
    }

    /**
     * @return the targetExp
     */
    public String getTargetExp() {
        return targetExp;
    }

    /**
     * @param targetExp the targetExp to set
     */
    public void setTargetExp(String targetExp) {
        this.targetExp = targetExp;
    }

    /**
     * @return the overwrite flag
     */
    public Boolean isOverride() {
        return overwrite;
    }

    /**
     * @param overwrite the overwrite to set
     */
    public void setOverwrite(Boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Failure bookkeeping shared by logFailedFile and execute: the count grows with every failure,
     * while the list and the message builder stop growing at the cap.
     */
    int failedFileCount = 0;
    List<String> failedFilesList = new LinkedList<String>();
    StringBuilder resultBuilder = new StringBuilder();

    /**
     * The check runs before the increment, so failures numbered 0 to 49 are kept; for example 60
     * failures leave 50 names, 50 message lines and a count of 60. Every failure is written to the
     * error log, with the stack trace when e is given.
     */
    public void logFailedFile(String fname, String msg, Exception e) {
        if (failedFileCount < MAX_FAILED_LIST_SIZE) {
            failedFilesList.add(fname);
            resultBuilder.append("<br/>\n").append(msg);
        }
        failedFileCount++;

        if (e != null) {
            _log.error(msg, e);
        } else {
            _log.error(msg);
        }
    }

    /**
     * Returns false with a message for empty parameters, an unreadable source directory or no
     * matches; otherwise it processes every match and returns true only when none failed.
     */
    public Result execute() {
        // check source
        if (sourceExp == null || sourceExp.isEmpty()) {
            return new BooleanResult(false, "Source can not be empty.");
        }

        // check target
        if (targetExp == null || targetExp.isEmpty()) {
            return new BooleanResult(false, "Target can not be empty.");
        }
        // Must run before path and nameExpression are read, because it clears both buffers and
        // refills them from sourceExp.
        separateExp(sourceExp);

        String[] filesToCopy = null;
        if (_log.isDebugEnabled()) {
            _log.debug("Starting copy action");
            _log.debug(String.format("File path is :[%s] and File Name Expression is: [%s] ", path, nameExpression));
        }

        // Only the parent directory is checked here; whether any entry matches is decided next by
        // filterFiles.
        File testFile = new File(path.toString());
        if (!testFile.exists()) {
            this.stringResult = String.format(
                    "Could not access [%s], The supplied source is: [%s]", testFile.getAbsolutePath(), sourceExp);
            _log.error(this.stringResult);
            return new BooleanResult(false, this.stringResult);
        }

        filesToCopy = filterFiles(path.toString(), nameExpression.toString());
        // filterFiles gives null both for an invalid regex, after setting stringResult, and when
        // the directory cannot be listed; in either case stringResult is replaced here by the
        // no-match text.
        if (filesToCopy == null) {
            this.stringResult = String
                    .format("No files were found that match the given expression [%s] The supplied source is: [%s]",
                            nameExpression, sourceExp);
            _log.error(this.stringResult);
            return new BooleanResult(false, this.stringResult);
        } else if (filesToCopy.length == 0) {
            this.stringResult = String.format(
                    "No files were found that match the given expression [%s]", nameExpression);
            _log.error(this.stringResult);
            return new BooleanResult(false, this.stringResult);

        }
        String file;
        File originalDist = new File(targetExp);
        File sourceOfCurrentFile;
        File newDestination;
        // A missing target is created as a folder, so the folder branch below handles it; if
        // creation fails, isDirectory is false and the single-file branch runs instead.
        if (!originalDist.exists()) {
            originalDist.mkdirs();
            _log.debug(String.format("the given destination location didn't exist, so we created one"));
        }
        // Obtained once and reused for every copy made with preservePermissions set.
        FileUtils2Ifc fileUtils = FileUtils2Factory.get();
        for (int i = 0; i < filesToCopy.length; i++) {
            file = filesToCopy[i];
            if (_log.isDebugEnabled()) {
                _log.debug("file:" + file);
            }
            // File.list returns bare names, so each match is resolved against the source directory
            // before it is tested or copied.
            sourceOfCurrentFile = new File(new File(path.toString()), file);
            // if the target location is a folder
            if (originalDist.isDirectory()) {
                // if actually tries to cyclic
                if (this.checkForCycling(sourceOfCurrentFile, originalDist)) {
                    // The cycle check climbs from the target up through its parents; copying
                    // /data/a into /data/a/b reaches /data/a, equals the source, and the entry is
                    // refused instead of being copied into its own subtree.
                    logFailedFile(
                            sourceOfCurrentFile.getAbsolutePath(),
                            String.format(
                                    "Cannot perform cyclic copying when trying to copy [%s] into [%s]",
                                    sourceOfCurrentFile, (originalDist
                                            + File.separator + file)), null);
                } else {
                    // else no cyclic
                    newDestination = new File(originalDist + File.separator + file);

                    // Directories are copied with all their contents to a folder named after the
                    // entry under targetExp.
                    if (sourceOfCurrentFile.isDirectory()) {
                        // if file already exists
                        if (newDestination.exists()) {

                            // With overwrite set, the Commons IO branch copies into the existing
                            // folder, replacing files with the same names and leaving other files
                            // there.
                            if (overwrite) {
                                try {
                                    if (preservePermissions) {
                                        fileUtils.copyDirectory(
                                                sourceOfCurrentFile,
                                                new File(targetExp + File.separator
                                                        + file));
                                    } else {
                                        FileUtils.copyDirectory(
                                                sourceOfCurrentFile,
                                                new File(targetExp + File.separator
                                                        + file));
                                    }
                                } catch (IOException e) {
                                    logFailedFile(
                                            sourceOfCurrentFile.getAbsolutePath(),
                                            String.format("Failed copying [%s]: %s.",
                                                    sourceOfCurrentFile
                                                            .getAbsolutePath(), e
                                                            .getMessage()), e);

                                }
                            } else {
                                // Without overwrite, an existing destination folder is left
                                // untouched and the entry counts as a failure.
                                logFailedFile(
                                        sourceOfCurrentFile.getAbsolutePath(),
                                        String.format(
                                                "Directory [%s] not copied, The target [%s] already exists.",
                                                file,
                                                newDestination.getAbsolutePath()),
                                        null);

                            }
                        } else {
                            // The destination folder does not exist yet, so the whole source
                            // folder is copied to a new folder named after the entry.
                            try {
                                if (preservePermissions) {
                                    fileUtils.copyDirectory(sourceOfCurrentFile,
                                            new File(targetExp + File.separator
                                                    + file));
                                } else {
                                    FileUtils.copyDirectory(sourceOfCurrentFile,
                                            new File(targetExp + File.separator
                                                    + file));
                                }
                            } catch (IOException e) {
                                logFailedFile(
                                        sourceOfCurrentFile.getAbsolutePath(),
                                        String.format("Failed copying [%s]: %s.",
                                                sourceOfCurrentFile
                                                        .getAbsolutePath(), e
                                                        .getMessage()), e);
                            }
                        }
                    } else {
                        // in this case we copy simple file
                        if (newDestination.exists()) {

                            // A file never replaces a folder of the same name, even when overwrite
                            // is true.
                            if (newDestination.isDirectory()) {
                                logFailedFile(
                                        sourceOfCurrentFile.getAbsolutePath(),
                                        String.format(
                                                "You are trying to overwrite a directory [%s] with a file [%s], copy failed.",
                                                targetExp, sourceOfCurrentFile
                                                        .getAbsolutePath()), null);
                            } else if (overwrite) {
                                // With overwrite set, the existing destination file is replaced by
                                // the source file.
                                try {
                                    if (preservePermissions) {
                                        fileUtils.copyFile(sourceOfCurrentFile,
                                                new File(targetExp + File.separator
                                                        + file));
                                    } else {
                                        FileUtils.copyFile(sourceOfCurrentFile,
                                                new File(targetExp + File.separator
                                                        + file));
                                    }
                                } catch (IOException e) {
                                    logFailedFile(
                                            sourceOfCurrentFile.getAbsolutePath(),
                                            String.format("Failed copying [%s]: %s.",
                                                    sourceOfCurrentFile
                                                            .getAbsolutePath(), e
                                                            .getMessage()), e);
                                }
                            } else {
                                // An existing file with overwrite false is skipped and counted as
                                // a failure rather than silently ignored.
                                logFailedFile(
                                        sourceOfCurrentFile.getAbsolutePath(),
                                        String.format(
                                                "File [%s] not copied, The target [%s] already exists.",
                                                file,
                                                newDestination.getAbsolutePath()),
                                        null);
                            }
                        } else {
                            // Nothing sits at the destination yet; an IOException becomes a
                            // failure entry and the loop goes on with the next match.
                            try {
                                if (preservePermissions) {
                                    fileUtils.copyFile(sourceOfCurrentFile,
                                            new File(targetExp + File.separator
                                                    + file));
                                } else {
                                    FileUtils.copyFile(sourceOfCurrentFile,
                                            new File(targetExp + File.separator
                                                    + file));
                                }
                            } catch (IOException e) {
                                logFailedFile(
                                        sourceOfCurrentFile.getAbsolutePath(),
                                        String.format("Failed copying [%s]: %s.",
                                                sourceOfCurrentFile
                                                        .getAbsolutePath(), e
                                                        .getMessage()), e);
                            }
                        }
                    }
                }
            } else {
                // in this case it suppose to be a file here
                newDestination = new File(targetExp);
                // Reached when targetExp exists but is not a folder; every matching file is copied
                // onto that one path, so with several matches and overwrite true each copy
                // replaces the one before it.
                if (sourceOfCurrentFile.isFile()) {
                    // Here the destination is targetExp itself, not a path built from the entry
                    // name.
                    if (newDestination.exists()) {

                        if (overwrite) {
                            try {
                                if (preservePermissions) {
                                    fileUtils.copyFile(sourceOfCurrentFile,
                                            newDestination);
                                } else {
                                    FileUtils.copyFile(sourceOfCurrentFile,
                                            newDestination);
                                }
                            } catch (IOException e) {
                                logFailedFile(
                                        sourceOfCurrentFile.getAbsolutePath(),
                                        String.format("Failed copying [%s]: %s.",
                                                sourceOfCurrentFile
                                                        .getAbsolutePath(), e
                                                        .getMessage()), e);
                            }
                        } else {
                            logFailedFile(
                                    sourceOfCurrentFile.getAbsolutePath(),
                                    String.format(
                                            "You are trying to copy a file into a directory that already contains a file with the same name [%s].",
                                            newDestination.getAbsolutePath()),
                                    null);
                        }
                    } else {

                        // Nothing exists at the target path, so the file is written there under
                        // the target's name.
                        try {
                            if (preservePermissions) {
                                fileUtils.copyFile(sourceOfCurrentFile,
                                        newDestination);
                            } else {
                                FileUtils.copyFile(sourceOfCurrentFile,
                                        newDestination);
                            }
                        } catch (IOException e) {
                            logFailedFile(
                                    sourceOfCurrentFile.getAbsolutePath(),
                                    String.format("Failed copying [%s]: %s.",
                                            sourceOfCurrentFile
                                                    .getAbsolutePath(), e
                                                    .getMessage()), e);
                        }
                    }
                } else {
                    // A matching directory cannot be copied onto a non-folder target and counts as
                    // a failure.
                    logFailedFile(
                            sourceOfCurrentFile.getAbsolutePath(),
                            String.format(
                                    "You are trying to overwrite a file [%s] with a directory, copy failed.",
                                    targetExp), null);
                }

            }
            // A non-null actionResult ends the loop, leaving later matches unprocessed and
            // uncounted.
            if (actionResult != null) {
                break;
            }
        }

        // Success needs zero failures; a single skipped or failed entry makes the whole action
        // return false.
        if (failedFileCount == 0) {
            return new BooleanResult(true,
                    "The files or folders were successfully copied.");
        } else {
            // failedFileNames receives at most MAX_FAILED_LIST_SIZE names, since logFailedFile
            // stops adding at the cap.
            failedFileNames = new String[failedFilesList.size()];
            failedFileNames = failedFilesList.toArray(failedFileNames);
            // Example: 73 failures give 50 message lines followed by "...And 23 more".
            if (failedFileCount > MAX_FAILED_LIST_SIZE) {
                resultBuilder.append("<br/>\n...And ")
                        .append(failedFileCount - MAX_FAILED_LIST_SIZE)
                        .append(" more");
            }
            // Entries are separated by a br tag plus a newline, the same form logFailedFile used
            // when appending each message.
            String message = "Copy failed, The following errors prevented the copy action from completing successfully:<br/>\n"
                    + resultBuilder.toString();
            return new BooleanResult(false, message);
        }
    }
}
