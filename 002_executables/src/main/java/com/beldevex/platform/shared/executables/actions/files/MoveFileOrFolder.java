/*
 * Moves every entry that the source expression matches into a target folder, or onto a single
 * target file, merging folders that already exist at the destination. execute validates the
 * parameters and splits the source into a directory and a name pattern through inherited helpers.
 * It then walks each match and chooses a plain move, a recursive merge through mergeFolders, an
 * overwrite, or a skip recorded by skip. Both execute and mergeFolders read the overwrite flag and
 * add skipped destinations to one shared list, which becomes skippedFiles once the walk ends. A
 * clash between a file and a folder of the same name throws an IOException that stops the walk,
 * and moves already made are not undone.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

@ActionDescriptor(
        name = "Move File(s) or Folder(s) (for legacy OS)",
        description = "This action moves the specified file or folder (or files and folders matching the" +
                "regular expression) from the source path to the target path. Folders that exist both at the source and destination are merged. " +
                "The 'Overwrite' and 'Fail If Exists' flags refer only to files and not directories, including files within merged directories. " +
                "If a file is skipped during the move, the execution does not halt - even if the 'Fail If Exists' flag is true (the action will fail only after trying to move all the files).",
        category = "Files / Folders"
)
public class MoveFileOrFolder extends AbstractFileAdditions {
    private static final long serialVersionUID = -8541582673570624702L;
    /**
     * Used as the message only when files were skipped and no other branch has set actionResult;
     * whether that result counts as success then depends on failIfExists.
     */
    private static final String SKIPPED_MSG = "The moving of some files was skipped because they had already existed in the destination.";

    /**
     * May name a single path or a directory with a name pattern; execute hands it to separateExp
     * and afterwards reads only the resulting path and nameExpression fields.
     */
    @ParameterDescriptor(name = "Source Path or Expression", description = "The path of the source file or folder",  nullable = false, out = false, order = 1)
    protected String sourceExp;

    /**
     * A target that does not exist is created as a folder. An existing folder receives the matches
     * under their own names, while an existing regular file is used as the single destination for
     * every match.
     */
    @ParameterDescriptor(name = "Target of File/Folder Path", description = "Target location for the file or folder that you want to move.", nullable = false, out = false, order = 2)
    protected String targetExp;

    /**
     * When true, an existing destination file is deleted just before the move, because
     * FileUtils.moveFile refuses an existing destination. When false, that file stays and its path
     * is recorded as skipped. Folders are merged whatever the value.
     */
    @ParameterDescriptor(description = "Indicates whether to overwrite a file if it already exists in the target location.", nullable = true, out = false, order = 4, defaultValueAsString = "True")
    protected Boolean overwrite = true;

    /**
     * Read only after the walk, and only when something was skipped; since skips happen only with
     * overwrite false, this flag has an effect only in that case.
     */
    @ParameterDescriptor(description = "Indicates whether to fail the action if one of the files to move already exists in the target location.", nullable = true, out = false, order = 5, defaultValueAsString = "False")
    protected Boolean failIfExists = false;

    /**
     * Holds canonical destination paths, not source paths, and is replaced as a whole each time
     * execute gets past the no-match checks.
     */
    @ParameterDescriptor(description = "Array containing paths of files that already exist in the destination (and were not overwritten).", in = false, out = true)
    protected String[] skippedFiles = new String[0];

    public String getTargetExp() {
        return targetExp;
    }

    public void setTargetExp(String targetExp) {
        this.targetExp = targetExp;
    }

    public String getSourceExp() {
        return sourceExp;
    }

    public void setSourceExp(String sourceExp) {
        this.sourceExp = sourceExp;
    }

    public Boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(Boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Chooses the move by the source's type: a regular file goes through FileUtils.moveFile and
     * anything else through FileUtils.moveDirectory. Both throw an IOException rather than replace
     * an existing destination, so callers delete or check the destination first.
     */
    private void move(String src, String dest) throws IOException {
        File sourceFile = new File(src);
        File destFile = new File(dest);
        if (sourceFile.isFile()) {
            FileUtils.moveFile(sourceFile, destFile);
        } else {
            _log.debug("moving dir");
            FileUtils.moveDirectory(sourceFile, destFile);
        }
    }

    public Result execute() {

        // Both parameters are checked before any file system access, so empty input returns at
        // once without calling setResult or changing skippedFiles.
        if (sourceExp == null || sourceExp.isEmpty()) {
            return new BooleanResult(false, "Source can not be empty.");
        }
        if (targetExp == null || targetExp.isEmpty()) {
            return new BooleanResult(false, "Target can not be empty.");
        }

        // Fills the inherited path and nameExpression fields that every later step reads, so it
        // has to run before the existence check below.
        this.separateExp(sourceExp);

        // Only the directory part of the source is tested here; whether any name matches is
        // decided later by filterFiles.
        File testFile = new File(path.toString());
        if (!testFile.exists()) {
            stringResult = String.format("Could not access [%s], The supplied source is: [%s]", testFile.getAbsolutePath(), sourceExp);
            _log.error(stringResult);
            return new BooleanResult(false, stringResult);
        }

        File sourceFile = new File(sourceExp);
        File sourceParent = sourceFile.isDirectory() ? sourceFile : sourceFile.getParentFile();
        if (sourceParent != null && sourceParent.equals(new File(targetExp))) {
            return new BooleanResult(false, "Source and Target path are equal");
        }

        if(_log.isDebugEnabled()) {
            _log.debug("Starting  move action");
            _log.debug(String.format("File path is :[%s] and File Name Expression is: [%s] ", path, nameExpression));
        }

        // The returned names are relative to path, which is why each one is joined back with path
        // and File.separator below; a null array and an empty one give different failure messages.
        String[] filesToMove = this.filterFiles(path.toString(), nameExpression.toString());

        if (filesToMove == null) {
            stringResult = String.format("No files were found that match the given expression [%s] The supplied source is: [%s]", this.nameExpression, this.sourceExp);
            actionResult = new BooleanResult(false, stringResult);
        } else if (filesToMove.length == 0) {
            stringResult = String.format("No files were found that match the given expression [%s]", this.nameExpression);
            actionResult = new BooleanResult(false, stringResult);
        } else {
            List<String> skippedFilesList = new LinkedList<String>();
            try {
                // When mkdirs succeeds, a target that did not exist is now a directory, so it
                // takes the folder branch at the isDirectory check below.
                File originalDist = new File(targetExp);
                if (!originalDist.exists()) {
                    originalDist.mkdirs();
                    _log.debug(String.format("the given destination location didn't exist, so we created one"));
                }
                for (String file : filesToMove) {
                    _log.debug("file:" + file);
                    File currentFile = new File(path+File.separator+file);
                    if (originalDist.isDirectory()) {
                        // A cyclic match marks the whole action as failed but only skips this
                        // entry, so the remaining matches are still moved.
                        if(checkForCycling(currentFile,originalDist)){
                            stringResult = String.format("Cannot perform cyclic moving.");
                            actionResult = new BooleanResult(false, stringResult);
                            _log.info(stringResult);
                            continue;
                        }
                        // Points at the same location that move is later given as targetExp plus
                        // the name.
                        File newDist = new File(originalDist + File.separator + file);
                        if (currentFile.isDirectory()) {
                            // A folder onto an existing folder is merged entry by entry. A folder
                            // onto an existing file is a type clash, which ends the remaining
                            // matches through the catch below.
                            if (newDist.exists()) {
                                if (!newDist.isDirectory()) {
                                    stringResult = getFileFolderError(currentFile.getCanonicalPath(), targetExp, false);
                                    throw new IOException(stringResult);
                                }
                                mergeFolders(currentFile, newDist, skippedFilesList);
                            } else {
                                // The destination is known to be absent here, which moveDirectory
                                // requires.
                                move(path + File.separator + file, targetExp + File.separator + file);
                            }
                        } else { //if the file is a regular file.
                            _log.debug("original:" + originalDist.getName());
                            // A file whose name is taken by a folder ends the walk; a file whose
                            // name is taken by another file is either replaced or skipped.
                            if (newDist.exists()) {
                                if (newDist.isDirectory()) {
                                    stringResult = getFileFolderError(currentFile.getCanonicalPath(), targetExp, true);
                                    throw new IOException(stringResult);
                                }
                                if (overwrite) {
                                    // Deleting first is what makes overwrite work, because
                                    // moveFile fails when the destination exists.
                                    FileUtils.deleteQuietly(newDist);
                                    move(path + File.separator + file, targetExp + File.separator + file);
                                } else {
                                    skip(skippedFilesList, currentFile.getCanonicalPath(), newDist.getCanonicalPath());
                                }
                            } else {//destination file doesn't exist
                                move(path + File.separator + file, targetExp + File.separator + file);
                            }
                        }
                    } else {
                        // Here the target exists and is not a folder, so every match goes to the
                        // same path. With overwrite true, each match deletes and replaces the
                        // previous one and the last one stays. With overwrite false, every match
                        // is skipped once the target exists.
                        File newDist = new File(targetExp);
                        // A folder cannot be placed on a file path, so a directory match throws
                        // and ends the walk.
                        if (!currentFile.isFile()) {
                            stringResult = String.format("You are trying to overwrite a file [%s] with a directory [%s].", targetExp, currentFile.getCanonicalPath());
                            throw new IOException(stringResult);
                        }
                        if (newDist.exists()) {//no special treatment for dirs, overwrite==true by default
                            if (overwrite) {
                                FileUtils.deleteQuietly(newDist);
                                move(currentFile.toString(), targetExp);
                            } else {
                                skip(skippedFilesList, currentFile.getCanonicalPath(), newDist.getCanonicalPath());
                            }
                        } else {
                            move(currentFile.toString(), targetExp);
                        }
                    }
                }
            } catch (IOException e) {
                stringResult = String.format("Moving failed : %s", e.getMessage());
                actionResult = new BooleanResult(false, stringResult, e);
                _log.error(stringResult, e);
            }
            skippedFiles = skippedFilesList.toArray(new String[skippedFilesList.size()]);
        }
        // actionResult is still null only if no branch above reported a failure such as a cyclic
        // match, no match or a caught IOException.
        if (actionResult == null) {
            if (skippedFiles.length > 0) {
                stringResult = SKIPPED_MSG;
                // Skips alone fail the action only when failIfExists is true; with failIfExists
                // false and one skipped file, the result is true with SKIPPED_MSG.
                actionResult = new BooleanResult(!failIfExists, stringResult);
            } else {
                stringResult = String.format("The files were successfully moved.");
                actionResult = new BooleanResult(true, stringResult);
            }
        }

        if(_log.isDebugEnabled()) {
            _log.debug(String.format("The actionResult is: [%s] ", actionResult.toString()));
        }
        // Only this path calls setResult; the early validation returns above return their result
        // without storing it.
        setResult(actionResult);
        return actionResult;
    }

    /**
     * Records the destination path, which is the one that already existed, while the log line
     * names both ends.
     */
    private void skip(List<String> skippedFilesList, String srcPath, String destinationPath) {
        _log.info("Skipped moving " + srcPath + " to " + destinationPath);
        skippedFilesList.add(destinationPath);
    }

    /**
     * Walks srcFolder one level per call. Entries missing at the destination are moved whole,
     * existing folders recurse, existing files are replaced or skipped according to overwrite, and
     * a file/folder clash throws. For src a/{x.txt, sub/y.txt} and dest a/{x.txt} with overwrite
     * false, x.txt is skipped and sub is moved, so the source folder a still holds x.txt
     * afterwards.
     */
    private void mergeFolders(File srcFolder, File destFolder, List<String> skippedFilesList) throws IOException {
        File[] files = srcFolder.listFiles();
        for (File file : files) {
            File destFile = new File(destFolder, file.getName());
            if (destFile.exists()) {
                if (file.isDirectory()) {
                    if (!destFile.isDirectory()) {
                        stringResult = getFileFolderError(file.getCanonicalPath(), destFolder.getCanonicalPath(), false);
                        throw new IOException(stringResult);
                    }
                    mergeFolders(file, destFile, skippedFilesList);
                } else if (file.isFile()) {
                    if (destFile.isDirectory()) {
                        stringResult = getFileFolderError(file.getCanonicalPath(), destFolder.getCanonicalPath(), true);
                        throw new IOException(stringResult);
                    }
                    if (overwrite) {
                        FileUtils.deleteQuietly(destFile);
                        move(file.getAbsolutePath(), destFile.getAbsolutePath());
                    } else {
                        skip(skippedFilesList, file.getCanonicalPath(), destFile.getCanonicalPath());
                    }
                }
            } else {
                move(file.getAbsolutePath(), destFile.getAbsolutePath());
            }
        }
        // Removes the source folder only when it is empty, so skipped files stay where they were.
        srcFolder.delete();
    }

    /**
     * fileToFolder true means the source is a file and the destination holds a folder of that
     * name, and false means the reverse. For ("/a/x", "/b", true) the message reads: move the file
     * (not a directory) [/a/x] to [/b] but it already contains a directory with the same name.
     */
    private String getFileFolderError(String srcPath, String destPath, boolean fileToFolder) {
        String srcType = fileToFolder ? "file (not a directory)" : "directory";
        String destType = fileToFolder ? "directory" : "file (not a directory)";
        return String.format("You are trying to move the %s [%s] to [%s] but it already contains a %s with the same name.",
                srcType, srcPath, destPath, destType);
    }
}
