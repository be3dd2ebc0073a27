package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ParameterDescriptor;

import java.io.File;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Abstract base adding name expression filtering to file actions.
 */

public abstract class AbstractFileAdditions extends AbstractFileAction {
    private static final long serialVersionUID = -2916526906603981084L;
    @ParameterDescriptor(name = "Is Regular Expression", description = "Whether the expression that the user has entered is a regular expression(java Regex).", nullable = false, out = false, in = true, order = 3)
    protected Boolean isRegularExpression;

    /**
     * @return the isRegularExpression
     */
    public Boolean isRegularExpression() {
        return isRegularExpression;
    }

    /**
     * @param regularExpression the isRegularExpression to set
     */
    public void setRegularExpression(Boolean regularExpression) {
        this.isRegularExpression = regularExpression;
    }

    /**
     * This method gets a regular expression and find the files that match the
     * given expression under the the directory of the given path
     *
     * @param path directory path
     * @param nameExpression regular expression for files
     * @return all the files that match the given regular expression
     */
    protected String[] filterFiles(String path, String nameExpression) {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("starting filter. Is regular Expression?[%s]", isRegularExpression));
        }
        File f = new File(path);
        // Unboxing a null isRegularExpression throws NullPointerException here; the parameter is
        // declared non-nullable.
        if (isRegularExpression) {
            try {
                // The filter applies to names only. IOCase.SYSTEM makes matching case-insensitive
                // on Windows and case-sensitive elsewhere.
                return f.list(new RegexFileFilter(nameExpression,
                        IOCase.SYSTEM));
            } catch (Exception e) {
                // An invalid pattern is recorded in stringResult and reported as null, which
                // callers treat the same as no match.
                this.stringResult = String
                        .format("The expression that you have entered [%s] is not a valid regular expression. ",
                                nameExpression);
                if (_log.isDebugEnabled()) {
                    _log.debug(String
                            .format("The expression [%s] is not a valid regex expression ",
                                    nameExpression), e);
                }
                return null;
            }
        }
        // treat as wildcard
        return f.list(new WildcardFileFilter(nameExpression, IOCase.SYSTEM));
    }

    /**
     * Checks whether the target location (the directory the source should be
     * copied into) is the source itself or lies under it, which would make the
     * copy cyclic.
     *
     * @param source the location being copied
     * @param target the location to copy into
     * @return true if the target is the source or lies under it
     */
    protected boolean checkForCycling(File source, File target) {
        // Climbing stops once no parent remains; the topmost path reached is still compared
        // before that.
        if (target == null) {
            return false; // check until reaching limit of directories
        }

        if (source == null) {
            return false;
        }

        // Absolute paths are compared textually without canonicalising, so "." or ".." segments
        // and symbolic links can hide a cycle.
        if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
            return true; // the target is under the source (cyclic)
        } else {
            // The target is walked up one parent at a time. For source "/a" and target "/a/b/c",
            // the comparisons are "/a/b/c", then "/a/b", then "/a", which matches.
            return checkForCycling(source, target.getParentFile()); // recursive
            // check
        }

    }

    /**
     * Finds the directories under the directory of the given path whose names
     * do not match the given expression
     *
     * @param path directory path
     * @param nameExpression regular expression or wildcard for names
     * @return the names of the matching directories
     */
    protected String[] findFolders(String path, String nameExpression) {
        File f = new File(path);
        if (isRegularExpression) {
            try {
                IOFileFilter fileFilter = new RegexFileFilter(nameExpression,
                        IOCase.SYSTEM);
                // This keeps directories whose names do NOT match the expression, despite what the
                // javadoc says about matching.
                fileFilter = new AndFileFilter(new NotFileFilter(fileFilter),
                        DirectoryFileFilter.INSTANCE);
                return f.list(fileFilter);
            } catch (Exception e) {
                // Regex failures are handled as in filterFiles: a message goes into stringResult
                // and null is returned.
                this.stringResult = String
                        .format("The expression that you have entered [%s] is not a valid regular expression. ",
                                nameExpression);
                if (_log.isDebugEnabled()) {
                    _log.debug(String
                            .format("The expression [%s] is not a valid regex expression ",
                                    nameExpression), e);
                }
                return null;
            }
        }
        // treat as wildcard
        IOFileFilter fileFilter = new WildcardFileFilter(nameExpression,
                IOCase.SYSTEM);
        fileFilter = new AndFileFilter(new NotFileFilter(fileFilter),
                DirectoryFileFilter.INSTANCE);
        return f.list(fileFilter);
    }
}
