/*
 * Saves the registry's top-level keys into a directory. isValid rejects a null, empty,
 * non-directory or write-protected path, but it accepts a path that does not exist yet.
 * executeImpl first moves any existing directory aside to a sibling with a ".bak" suffix, deleting
 * an older backup first. It then recreates the directory and calls exportRegistry on it. A 50 ms
 * pause follows each file-system change before the next step.
 */
package com.beldevex.platform.shared.executables.actions.registry;

import com.beldevex.platform.shared.api.ParameterDescriptor;

import java.io.File;

public class RegistrySave extends RegistryAction {

    static final long serialVersionUID = 1L;

    /**
     * Required, and checked by isValid; the setter trims it, so surrounding spaces never reach the
     * checks.
     */
    @ParameterDescriptor(description = "The full path of the directory in which to save the registry top level keys files", nullable = false, out = false)
    private String directoryName = null;

    @Override
    protected String actionFriendlyName() {
        return "'Save Registry'";
    }

    @Override
    protected boolean isValid() {
        // A name of only spaces arrives here as the empty string because the setter trims it, so
        // it fails too.
        if (getDirectoryName() == null || getDirectoryName().equals("")) {
            setErrorDescription("Bad input. Directory name is null.");
            return false;
        } else {
            File dir = new File(getDirectoryName());
            // A missing path passes, since executeImpl creates it with mkdirs.
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    setErrorDescription("Bad input. Path '" + getDirectoryName() + "' is not a directory");
                    return false;
                } else if (!dir.canWrite()) {
                    setErrorDescription("Bad input. Directory '" + getDirectoryName() + "' is write protected");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void executeImpl() throws Throwable {
        File dir = new File(getDirectoryName());
        if (dir.exists()) {
            // For directoryName /data/reg the backup is /data/reg.bak; an older backup is removed
            // first so the rename below has a free target.
            File dirBak = new File(getDirectoryName() + ".bak");
            if (dirBak.exists()) {
                if (!deleteDir(dirBak)) {
                    throw new Throwable("Failed to delete backup directory '" + dirBak.getPath() + "'");
                }
                // wait for the changes to take place on the file system before
                // going on
                Thread.sleep(50);
            }
            dir.renameTo(new File(getDirectoryName() + ".bak"));
            Thread.sleep(50);
            // Points again at the original path, for the mkdirs call below.
            dir = new File(getDirectoryName());
        }

        // mkdirs returns false when the directory is already there, so this only succeeds once the
        // old directory has been moved aside above.
        if (!dir.mkdirs()) {
            throw new Throwable("Failed to create directory '" + getDirectoryName() + "'");
        }
        // wait for the changes to take place on the file system before going on
        Thread.sleep(50);
        exportRegistry(getDirectoryName());
        _log.info("Action " + actionFriendlyName() + " saved the registry in directory '" + getDirectoryName() + "'");

    }

    /**
     * Deletes depth-first: children go before their parent. The first failure stops the walk and
     * returns false, leaving the remaining entries in place.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String element : children) {
                boolean success = deleteDir(new File(dir, element));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    public void setDirectoryName(String directoryName) {
        // Trims surrounding whitespace; a null argument throws NullPointerException from trim.
        this.directoryName = directoryName.trim();
    }

    public String getDirectoryName() {
        return directoryName;
    }

}
