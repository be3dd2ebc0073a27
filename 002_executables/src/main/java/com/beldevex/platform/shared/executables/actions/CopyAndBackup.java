/*
 * Backs up every existing file that a copy would overwrite, then does the copy itself by handing
 * off to the parent copy action. The execute method works out which target-side files the copy
 * will hit. It pairs each one with a place under the backup folder, creates that folder and copies
 * each pair. Only once all of these backups succeed does it call super.execute(). If the target
 * path does not exist yet, nothing can be overwritten, so it skips the backup steps and does not
 * create the backup folder.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

@ActionDescriptor(
        name = "Copy file or folder with backup",
        description = "This step copies the specified file or folder from the source path to the target path. " +
                "All files that are overwritten in target path are saved in folder specified by backup path " +
                "input." +
                "If this folder does not exist it will be created.",
        category = "Files / Folders")
public class CopyAndBackup extends CopyFileOrFolder {
    /**
     * Required input. For nested source folders, the subfolders created under it follow the same
     * structure as the target folder.
     */
    @ParameterDescriptor(
            description = "The path of backup files. Explicit values can be set or using File Parameter.",
            nullable = false, out = false)
    private String backupPath;
    private static final long serialVersionUID = -3532755461414624208L;


    @Override
    public Result execute() {
        File backupFolder = new File(backupPath);
        File sourceFile = new File(getSourcePath());
        File targetFolder = new File(getTargetPath());

        // A backup path that is missing is allowed, because it is created later. An existing plain
        // file at that path is rejected before any file is touched.
        if (backupFolder.exists() && !backupFolder.isDirectory()) {
            return new BooleanResult(false,
                    "The backup directory " + backupPath + " is a file, while should be a directory.");
        }

        if (targetFolder.exists()) {
            // The source is checked here as well, so that a copy that is bound to fail leaves no
            // backups behind.
            if (!sourceFile.exists()) {
                return new BooleanResult(false, "Source file does not exist - " + getSourcePath());
            }

            List<FilesPair> list = new LinkedList<FilesPair>();
            if (sourceFile.isDirectory()) {
                // Applies the parent's folder-onto-file check early, so that the copy fails before
                // any backup is made.
                if (!targetFolder.isDirectory()) {
                    return new BooleanResult(false,
                            "Source path is a folder but the target path is a File , " + getSourcePath() + " to "
                            + getTargetPath());
                }
                getFilesToBackup(sourceFile, targetFolder, backupFolder, list);
            } else {
                // When the file source lands on an existing file, that file itself is overwritten.
                // For example, target /out/a.txt is saved as backup/a.txt.
                if (targetFolder.isFile()) {
                    list.add(new FilesPair(targetFolder, new File(backupFolder, targetFolder.getName())));
                } else {
                    // When the target is a folder, the parent copies the file into it under the
                    // source name, so only that child can be overwritten.
                    File test = new File(targetFolder, sourceFile.getName());
                    if (test.exists()) {
                        list.add(new FilesPair(test, new File(backupFolder, test.getName())));
                    }
                }
            }

            // The folder is created whenever the target exists, even if the list of files to back
            // up is empty.
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }

            // The first failed backup returns at once. Backups already made stay in place, and the
            // main copy is skipped.
            for (FilesPair toCopy : list) {
                try {
                    com.beldevex.platform.shared.utils.FileUtils.copyFile(toCopy.source, toCopy.target, true, true);
                } catch (IOException e) {
                    _log.error("Exception caught", e);
                    return new BooleanResult(false,
                            "Could not backup " + toCopy.source + " to " + toCopy.target + ", reason: " + e.getMessage(), e);
                }
            }
        }

        return super.execute();
    }

    /**
     * For each source entry that has a same-named counterpart in the target: a file adds a pair,
     * and two folders recurse with a matching backup subfolder. Example: s/a.txt and s/sub/b.txt
     * against t/a.txt and t/sub/b.txt give the pairs t/a.txt to backup/a.txt and t/sub/b.txt to
     * backup/sub/b.txt.
     */
    private void getFilesToBackup(File sourceFolder, File targetFolder, File backupFolder, List<FilesPair> files) {
        File[] sourceFiles = sourceFolder.listFiles();
        if (sourceFiles != null) {
            for (File pretendent : sourceFiles) {
                File toCheck = new File(targetFolder, pretendent.getName());
                if (toCheck.exists()) {
                    if (pretendent.isFile()) {
                        files.add(new FilesPair(toCheck, new File(backupFolder, toCheck.getName())));
                    } else if (pretendent.isDirectory() && toCheck.isDirectory()) {
                        getFilesToBackup(pretendent, toCheck, new File(backupFolder, toCheck.getName()), files);
                    } else {
                        _log.debug("Skipping " + pretendent + " because counterpart " + toCheck + " is not a folder.");
                    }
                }
            }
        } else {
            // listFiles returns null when the folder cannot be read. This unchecked exception is
            // not caught by execute, so it propagates out to whoever calls it.
            throw new RuntimeException("Could not list files in " + sourceFolder.getAbsolutePath());
        }
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    /**
     * Here "source" is the existing file on the target side and "target" is where its backup copy
     * goes.
     */
    private static class FilesPair {
        File source;
        File target;

        public FilesPair(File source, File target) {
            this.source = source;
            this.target = target;
        }

        public FilesPair(File source, File targetFolder, String targetName) {
            this.source = source;
            target = new File(targetFolder, targetName);
        }

        public FilesPair() {
        }


    }
}
