/*
 * Mirrors one folder tree into another as a platform action. execute checks that both paths are
 * folders, splits the filter strings and hands a filename filter to the recursive synchTwoFolders.
 * Each level runs three passes over the filtered child names: entries only in the first folder are
 * copied, entries only in the second are deleted, and shared names are compared by size, then MD5,
 * with matching folders recursed into. The strategy gates the first two passes, and
 * copyDifferentFiles gates copying in the third. Copied source paths gather in changedList, which
 * becomes changedFilesList on success.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.crypto.DigestUtils;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@ActionDescriptor(
    name = "Synchronize Two Folders",
    description = "This action Synchronizes two folders, synchronization is done by copying files needed from the first folder to the second, " +
            "needed files are decided according to the chosen strategy. " +
            "Note: FULL_COMPARISON and IGNORE_EXTRA_FILES_IN_FIRST will cause extra files or folders in second to be deleted!." +
            " Strategies: " +
            "FULL_COMPARISON = Fully synchronized the two folder, at the end they will be identical. " +
            "IGNORE_EXTRA_FILES_IN_FIRST = New files or folders in first folder will not be copied, extra files in second will be deleted. " +
            "IGNORE_EXTRA_FILES_IN_SECOND = New files or folders in first will be copied, extra files in second will not be deleted. " +
            "IGNORE_EXTRA_FILES_IN_BOTH = New files or folders in first will not be copied, extra files in second will not be deleted.",
    category = "Files / Folders"
)
public class SynchTwoFolders extends Action {

    @ParameterDescriptor(
            description = "First folder path.",
            nullable = false,
            out = false
    )
    private String firstFolderPath;

    @ParameterDescriptor(
            description = "Second folder path.",
            nullable = false,
            out = false
    )
    private String secondFolderPath;

    /**
     * Governs only the third pass, for names present in both folders. Entries found only in the
     * first folder are copied by strategy alone, whatever this flag says.
     */
    @ParameterDescriptor(
            description = "If set to true, files that differ between the two folders will be copied from the first folder to the second. " +
                    "If set to false, files that exist in both folders will not be copied, even if they differ",
            nullable = true,
            out = false,
            in = true,
            defaultValueAsString = "true"
    )
    private boolean copyDifferentFiles = true;

    /**
     * Raw filter text split by parseIncludeExcludeFilters; if it is null or empty, the filter
     * receives a null include array.
     */
    @ParameterDescriptor(
            description = "Folder include filters.",
            nullable = true,
            out = false
    )
    private String IncludeFilters;

    @ParameterDescriptor(
            description = "Folder Exclude filters.",
            nullable = true,
            out = false
    )
    private String ExcludeFilters;

    /**
     * Read in synchTwoFolders. FULL_COMPARISON copies new entries and deletes extra ones.
     * IGNORE_EXTRA_FILES_IN_SECOND only copies, IGNORE_EXTRA_FILES_IN_FIRST only deletes, and
     * IGNORE_EXTRA_FILES_IN_BOTH does neither. The comparison of shared names runs under every
     * strategy.
     */
    @ParameterDescriptor(
            description = "Indicates the comparison strategy to choose (whether to consider extra files on the compared folders or not), " +
             "Warning! FULL_COMPARISON and IGNORE_EXTRA_FILES_IN_FIRST will cause extra files or folders in second to be deleted!.",
            nullable = true,
            defaultValueAsString = "FULL_COMPARISON",
            out = false
    )
    private FoldersComparisonStrategy foldersComparisonStrategy = FoldersComparisonStrategy.FULL_COMPARISON;

    /**
     * Used as a regular expression by both replaceAll and split, so characters with regex meaning
     * act as such. A null or empty value is reset to the default before parsing.
     */
    @ParameterDescriptor(
            description = "Indicates the character to use as filters separator.",
            nullable = true,
            defaultValueAsString = DEFAULT_FILTERS_SEPARATOR,
            out = false
    )
    private String filtersSeparator = DEFAULT_FILTERS_SEPARATOR;

    /**
     * Output set only when execute succeeds; after a failed run it keeps whatever it held before.
     */
    @ParameterDescriptor(
            description = "The changed files list from the first folder.",
            nullable = true,
            in = false,
            out = true
    )
    private String changedFilesList[] = new String[0];

    private static final long serialVersionUID = -717457539305486379L;
    private static final String DEFAULT_FILTERS_SEPARATOR = ";";
    /**
     * Per-run parsed filters, reset to null at the start of execute; null means no filter of that
     * kind was given.
     */
    private String toIncludeFilters[];
    private String toExcludeFilters[];
    /**
     * Absolute paths of copied entries as they sit in the first folder; deletions from the second
     * folder are not recorded here.
     */
    private List<String> changedList;

    @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
	public Result execute() {
        changedList = new ArrayList<String>();
        toIncludeFilters = null;
        toExcludeFilters = null;
        File firstFolder = new File(getFirstFolderPath());
        File secondFolder = new File(getSecondFolderPath());
        // Both folders must already be directories; nothing is created, and a failed BooleanResult
        // is returned instead of an exception.
        if (!firstFolder.isDirectory() || !firstFolder.exists()) {
            return new BooleanResult(false, "The first folder specified does not exist or is not a folder.");
        }

        if (!secondFolder.isDirectory() || !secondFolder.exists()) {
            return new BooleanResult(false, "The second folder specified does not exist or is not a folder.");
        }

        try {
            // Parsing must run before the filter is built, since it fills the two arrays the
            // filter receives.
            parseIncludeExcludeFilters();
            IncludeExcludeSimpleFilenameFilter filter =
                    new IncludeExcludeSimpleFilenameFilter(toIncludeFilters, toExcludeFilters);
            synchTwoFolders(firstFolder, secondFolder, getFoldersComparisonStrategy(), filter);
            changedFilesList = changedList.toArray(new String[changedList.size()]);
            return new BooleanResult(true, "The two folders are synchronized.");
        } catch (IOException e) {
            return new BooleanResult(false, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            return new BooleanResult(false, e.getMessage(), e);
        }
    }

    private void parseIncludeExcludeFilters() {
        // Example: with separator ";" and include text "*.txt; *.log", the replace gives
        // "*.txt;*.log" and split yields two patterns. Spaces before a separator or at the very
        // start are kept.
        if (getFiltersSeparator() == null || getFiltersSeparator().isEmpty()) {
            setFiltersSeparator(DEFAULT_FILTERS_SEPARATOR);
        }

        if (getIncludeFilters() != null && !getIncludeFilters().isEmpty()) {
            // The normalized text is written back into the field, so getIncludeFilters afterwards
            // returns it without the spaces.
            IncludeFilters = IncludeFilters.replaceAll(getFiltersSeparator() + "\\s+", getFiltersSeparator());
            toIncludeFilters = getIncludeFilters().split(getFiltersSeparator());
        }

        if (getExcludeFilters() != null && !getExcludeFilters().isEmpty()) {
            ExcludeFilters = ExcludeFilters.replaceAll(getFiltersSeparator() + "\\s+", getFiltersSeparator());
            toExcludeFilters = getExcludeFilters().split(getFiltersSeparator());

        }
    }

    private void synchTwoFolders(File firstFolder, File secondFolder, FoldersComparisonStrategy foldersComparisonStrategy,
                            FilenameFilter filter) throws IOException, NoSuchAlgorithmException {

        // Summary node for this level; size mismatches and names missing from the first folder are
        // added to it as children.
        DiffEntity currentDiffEntity = new DiffEntity(firstFolder.getName(), secondFolder.getName(), true,
                "~");
        // File.list returns null for an unreadable folder; that case is reported as an IOException.
        String[] firstNames = firstFolder.list(filter);
        String[] secondNames = secondFolder.list(filter);
        if (firstNames == null || secondNames == null) {
            throw new IOException("Cannot list the contents of [" + firstFolder + "] or [" + secondFolder + "]");
        }
        // Lists allow membership tests with contains, each of which scans the other list. The same
        // filter is applied at every depth of the recursion, to folder names as well as file
        // names.
        List<String> firstChildren = Arrays.asList(firstNames);
        List<String> secondChildren = Arrays.asList(secondNames);

		/*Files only in first, copy them to second*/
        for (String firstChild : firstChildren) {
            // Only-in-first pass: a file goes through copyFile, anything else through copyDir, and
            // a copied folder is recorded with its whole subtree.
            if (!secondChildren.contains(firstChild)) {
                File sourceFile = new File(firstFolder, firstChild);
                switch (foldersComparisonStrategy) {
                    case FULL_COMPARISON:
                    case IGNORE_EXTRA_FILES_IN_SECOND:
                        _log.debug("Copying [" + sourceFile + "] to [" + secondFolder + "]");
                        if (sourceFile.isFile()) {
                            FileUtils.copyFile(sourceFile, new File(secondFolder, firstChild), true);
                            changedList.add(sourceFile.getAbsolutePath());
                        } else if (sourceFile.isFile() && !sourceFile.isDirectory()) {
                            continue;
                        } else {
                            FileUtils.copyDir(sourceFile, new File(secondFolder, firstChild), true, true);
                            addFolderToChangeList(changedList, sourceFile);
                        }
                        break;
                    case IGNORE_EXTRA_FILES_IN_FIRST:
                        break;
                    case IGNORE_EXTRA_FILES_IN_BOTH:
                        break;
                    default:
                        break;
                }
            }
        }
		/*Files only in second, delete them from second*/
        for (String secondChild : secondChildren) {
            // Only-in-second pass: the entry is removed from the second folder, with its whole
            // content if it is a folder, and a missing-file diff is recorded.
            if (!firstChildren.contains(secondChild)) {
                File sourceFile = new File(secondFolder, secondChild);
                switch (foldersComparisonStrategy) {
                    case FULL_COMPARISON:
                    case IGNORE_EXTRA_FILES_IN_FIRST:
                        currentDiffEntity.addChildDiff(new DiffEntity("[MISSING]", secondChild, false,
                                String.format("No match (Missing File) - The file [%s] in [%s] does not exist in [%s]",
                                        secondChild, secondFolder.getPath(), firstFolder.getPath())));
                        _log.debug("Deleting [" + sourceFile + "]");
                        if (sourceFile.isFile()) {
                            sourceFile.delete();
                        } else if (sourceFile.isFile() && !sourceFile.isDirectory()) {
                            continue;
                        } else {
                            FileUtils.deleteFolderAndContent(sourceFile.getAbsolutePath());
                        }
                        break;
                    case IGNORE_EXTRA_FILES_IN_SECOND:
                        break;
                    case IGNORE_EXTRA_FILES_IN_BOTH:
                        break;
                    default:
                        break;
                }
            }
        }
		/*Files in both folder, iterate on them*/
        for (String firstChild : firstChildren) {
            if (secondChildren.contains(firstChild)) {
                File firstFile = new File(firstFolder, firstChild);
                File secondFile = new File(secondFolder, firstChild);
                // Both are plain files, so sizes are compared first and MD5 is computed only when
                // the sizes match. Example: 10 bytes against 12 is copied without hashing, while
                // 10 against 10 is hashed and copied only if the digests differ.
                if (firstFile.isFile() && secondFile.isFile()) {
                    long firstSize = firstFile.length();
                    long secondSize = secondFile.length();
                    if (firstSize != secondSize) {
                        currentDiffEntity.addChildDiff(new DiffEntity(firstFile.getName(), secondFile.getName(), false,
                                String.format(
                                        "No match (Size) - The file [%s] in [%s, size=%s] does not match the one in [%s, size=%s]",
                                        firstChild, firstFolder.getPath(), firstSize, secondFolder.getPath(), secondSize)));
                        if (copyDifferentFiles) {
                            _log.debug("Copying [" + firstFile + "] to [" + secondFolder + "] - size doesn't match");
                            if (firstFile.isFile()) {
                                FileUtils.copyFile(firstFile, new File(secondFolder, firstChild), true);
                                changedList.add(firstFile.getAbsolutePath());
                            } else if (firstFile.isFile() && !firstFile.isDirectory()) {
                                continue;
                            } else {
                                FileUtils.copyDir(firstFile, new File(secondFolder, firstChild), true, true);
                                addFolderToChangeList(changedList, firstFile);
                            }
                        }
                    } else {
                        String firstHash = DigestUtils.getMD5DigestAsString(firstFile);
                        String secondHash = DigestUtils.getMD5DigestAsString(secondFile);
                        // Digests are compared as strings; equal-size files with equal digests are
                        // left in place and not recorded.
                        if (!firstHash.equals(secondHash) && copyDifferentFiles) {
                            _log.debug("Copying [" + firstFile + "] to [" + secondFolder + "] - hash doesn't match");
                            if (firstFile.isFile()) {
                                FileUtils.copyFile(firstFile, new File(secondFolder, firstChild), true);
                                changedList.add(firstFile.getAbsolutePath());
                            } else if (firstFile.isFile() && !firstFile.isDirectory()) {
                                continue;
                            } else {
                                FileUtils.copyDir(firstFile, new File(secondFolder, firstChild), true, true);
                                addFolderToChangeList(changedList, firstFile);
                            }
                        }
                    }
                } else if (firstFile.isDirectory() && secondFile.isDirectory()) {
                    synchTwoFolders(firstFile, secondFile, foldersComparisonStrategy, filter);
                } else {
                    if (copyDifferentFiles) {
                        _log.debug("Deleting [" + firstFile + "] file/folder type doesn't match");
                        if (firstFile.isFile()) {
                            FileUtils.copyFile(firstFile, new File(secondFolder, firstChild), true);
                            changedList.add(firstFile.getAbsolutePath());
                        } else if (firstFile.isFile() && !firstFile.isDirectory()) {
                            continue;
                        } else {
                            FileUtils.copyDir(firstFile, new File(secondFolder, firstChild), true, true);
                            addFolderToChangeList(changedList, firstFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively add folder and all sub folders and files to change list
     *
     * @param changedList - changedList to add folder to
     * @param fileToAdd   - folder/file to add
     */
    private void addFolderToChangeList(List<String> changedList, File fileToAdd) {
        // The node is added before its children, giving a parent-first order; paths come from the
        // first folder, not from the copy.
        changedList.add(fileToAdd.getAbsolutePath());
        if (fileToAdd.isDirectory()) {
            for (File subFile : fileToAdd.listFiles()) {
                addFolderToChangeList(changedList, subFile);
            }
        }

    }

    public String getFirstFolderPath() {
        return firstFolderPath;
    }

    public void setFirstFolderPath(String firstFolderPath) {
        this.firstFolderPath = firstFolderPath;
    }

    public String getSecondFolderPath() {
        return secondFolderPath;
    }

    public void setSecondFolderPath(String secondFolderPath) {
        this.secondFolderPath = secondFolderPath;
    }

    public FoldersComparisonStrategy getFoldersComparisonStrategy() {
        return foldersComparisonStrategy;
    }

    public void setFoldersComparisonStrategy(FoldersComparisonStrategy foldersComparisonStrategy) {
        this.foldersComparisonStrategy = foldersComparisonStrategy;
    }

    public String getIncludeFilters() {
        return IncludeFilters;
    }

    public void setIncludeFilters(String includeFilters) {
        this.IncludeFilters = includeFilters;
    }

    public String getExcludeFilters() {
        return ExcludeFilters;
    }

    public void setExcludeFilters(String excludeFilters) {
        this.ExcludeFilters = excludeFilters;
    }

    public String getFiltersSeparator() {
        return filtersSeparator;
    }

    public void setFiltersSeparator(String filtersSeparator) {
        this.filtersSeparator = filtersSeparator;
    }

    /**
     * Diff tree node: result is the leaf verdict, and childDiffs holds nested diffs, created on
     * the first add.
     */
    public class DiffEntity implements Serializable {
        private String firstFileName;
        private String secondFileName;
        private boolean result;
        private String description;
        private List<DiffEntity> childDiffs;

        public DiffEntity(String firstFileName, String secondFileName, boolean result, String description) {
            this.firstFileName = firstFileName;
            this.secondFileName = secondFileName;
            this.result = result;
            this.description = description;
        }

        public String getFirstFileName() {
            return firstFileName;
        }

        public void setFirstFileName(String firstFileName) {
            this.firstFileName = firstFileName;
        }

        public String getSecondFileName() {
            return secondFileName;
        }

        public void setSecondFileName(String secondFileName) {
            this.secondFileName = secondFileName;
        }

        public boolean isResult() {
            // A leaf returns its own flag. A node with children ignores its own flag and is true
            // only when every child is, checked recursively. Example: a root built with true plus
            // one child built with false returns false.
            if (this.getChildDiffs() == null || this.getChildDiffs().size() == 0) {
                return result;
            } else {
                for (DiffEntity childDiffEntity : getChildDiffs()) {
                    if (!childDiffEntity.isResult()) {
                        return false;
                    }
                }
                return true;
            }
        }

        public void setResult(boolean result) {
            this.result = result;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void addChildDiff(DiffEntity childDiff) {
            // The child list is created lazily, so getChildDiffs returns null until the first add.
            if (getChildDiffs() == null) {
                setChildDiffs(new LinkedList<DiffEntity>());
            }
            getChildDiffs().add(childDiff);
        }

        public List<DiffEntity> getChildDiffs() {
            return childDiffs;
        }

        public void setChildDiffs(List<DiffEntity> childDiffs) {
            this.childDiffs = childDiffs;
        }
    }

    public boolean isCopyDifferentFiles() {
        return copyDifferentFiles;
    }

    public void setCopyDifferentFiles(boolean copyDifferentFiles) {
        this.copyDifferentFiles = copyDifferentFiles;
    }

    public String[] getChangedFilesList() {
        return changedFilesList;
    }

    public void setChangedFilesList(String[] changedFilesList) {
        this.changedFilesList = changedFilesList;
    }
}
