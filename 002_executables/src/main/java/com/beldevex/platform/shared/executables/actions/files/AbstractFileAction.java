package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;

import java.io.File;
import java.util.LinkedList;

/**
 * Abstract base for file actions. It declares no parameters of its own.
 */

public abstract class AbstractFileAction extends Action {
    private static final long serialVersionUID = -3013513231169042963L;
    protected StringBuilder path = new StringBuilder();
    protected StringBuilder nameExpression = new StringBuilder();
    protected String stringResult;
    protected Result actionResult = null;

    /**
     * This method validate the given expression and separate the expression to
     * File or Directory path and fileName expression
     *
     * @param expression user input
     */
    protected void separateExp(String expression) {
        // delete path buffer
        if (path.length() > 0) {
            // Both fields are replaced whenever the expression is not null; on a null expression
            // the buffers keep whatever these deletes leave behind.
            path.delete(0, path.length());
        }
        // delete name buffer
        if (nameExpression.length() > 0) {
            nameExpression.delete(0, nameExpression.length());
        }

        if (expression != null) {
            File f = new File(expression);
            // A bare name such as "*.txt" has no parent, so path stays empty.
            if (f.getParent() != null) {
                path = new StringBuilder(f.getParent());
            }
            nameExpression = new StringBuilder(f.getName());
        }
    }

    /**
     * This method return all the file and directory's file under given location
     * recursively(list all the file and then go into each directory to list it
     * and his childs)
     *
     * @param locationDirectory the root directory that we want to list
     * @param allFilesFromDirectory a buffer that we pass through the recursive
     * calls and will hold all the files in it in the end of all recursives file
     * @return all the files that exist under the given root directory
     * allFilesFromDirectory hold the files
     */
    protected File[] listDirectoryRecursive(File locationDirectory,
            LinkedList<File> allFilesFromDirectory) {
        if (_log.isDebugEnabled()) {
            _log.debug("starting listing directory recursively");
        }
        // A missing or null root gives null rather than an empty array, so callers must check for
        // null.
        if (locationDirectory == null || !locationDirectory.exists()) {
            return null;
        }
        File[] files = locationDirectory.listFiles();
        if (files != null) {
            for (File f : files) {
                handleFile(f, allFilesFromDirectory);
            }
        }

        // With a presized array of length 1, an empty list still yields a one-element array
        // holding null, so callers cannot rely on length alone.
        return allFilesFromDirectory.toArray(new File[1]);
    }

    /**
     * This method sends each file to rather the recursive method if the file is
     * a directory or add it to the given list, if its file
     *
     * @param f the file to send
     * @param list is the list where all files are hold
     */
    private void handleFile(File f, LinkedList<File> list) {
        // An entry that no longer exists is passed back into listDirectoryRecursive, which returns
        // null for it, so vanished entries are dropped rather than added.
        if (f.isDirectory() || !f.exists()) {
            listDirectoryRecursive(f, list);
        } else {
            list.add(f);
        }
    }

    /**
     * This method return all the file and directory's file with or without
     * folders under given location (and does not go into sub directories
     * recursively)
     *
     * @param locationDirectory the directoy that under it should be all the
     * files/and folders
     * @param includeFolders indicate whether to include folder in result
     * collection or not
     * @return File [] with all the files/folders under given directory
     */
    protected File[] listDirectoryNonRecursive(File locationDirectory, Boolean includeFolders) {
        if (_log.isDebugEnabled()) {
            _log.debug("starting listing directory non recursively");
        }

        // The list is created before the existence check, so it is discarded when the directory is
        // missing.
        LinkedList<File> allFilesFromDirectory = new LinkedList<File>();
        if (locationDirectory == null || !locationDirectory.exists()) {
            return null;
        }

        File[] files = locationDirectory.listFiles();

        if (files != null && files.length > 0) {
            for (File f : files) {
                // Entries removed between the listing and this check are skipped.
                if (f.exists()) {
                    if (f.isDirectory()) {
                        if (includeFolders) {
                            allFilesFromDirectory.add(f);
                        }
                    } else {
                        allFilesFromDirectory.add(f);
                    }
                }
            }
            // As in the recursive listing, when nothing matches, the array has length 1 and holds
            // only null.
            return allFilesFromDirectory.toArray(new File[1]);
        }

        // An empty or unreadable directory gives null, not an empty array.
        return null;
    }
}
