/*
 * Compares two directory trees and reports whether they match, both as a pass/fail result and as a
 * text report. execute rejects missing folders or an unwritable report destination, then splits
 * the filter strings and starts compareTwoFolders on the two roots. compareTwoFolders walks the
 * trees and builds a DiffEntity tree. As it goes, it and addDiffRecursive fill four path lists
 * held in instance fields. execute resets those lists first, then turns the tree into report text,
 * copies the lists into the output arrays and optionally writes the report to disk. The final
 * pass/fail is inverted when shouldTheFoldersMatch is false.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.datamodel.results.ExtendedBooleanResult;
import com.beldevex.platform.shared.utils.crypto.DigestUtils;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@ActionDescriptor(name = "Compare Two Folders",
        description = "This step compares two given folders contents according to Comparison Strategy." +
                " FULL_COMPARISON -  Return true only in case of a full match." +
                " IGNORE_EXTRA_FILES_IN_FIRST/SECOND - ignore the extra files in the first/second directory  ",
        category = {"Comparison", "Files / Folders"})
public class CompareTwoFolders extends Action {

    @ParameterDescriptor(description = "First folder path.", nullable = false, out = false)
    private String firstFolderPath;

    @ParameterDescriptor(description = "Second folder path.", nullable = false, out = false)
    private String secondFolderPath;

    // Raw include filter string. parseIncludeExcludeFilters splits it on filtersSeparator, so
    // "*.txt;*.log" becomes two entries.
    @ParameterDescriptor(description = "Folder include filters.", nullable = true, out = false)
    private String IncludeFilters;

    @ParameterDescriptor(description = "Folder Exclude filters.", nullable = true, out = false)
    private String ExcludeFilters;

    // Controls which one-sided entries count as mismatches. FULL_COMPARISON reports entries
    // missing on either side. IGNORE_EXTRA_FILES_IN_FIRST skips entries found only under the first
    // folder, and IGNORE_EXTRA_FILES_IN_SECOND skips those found only under the second.
    @ParameterDescriptor(description = "Indicates the comparison strategy to choose (whether to consider extra files on" +
            " the compared folders or not).", nullable = true, defaultValueAsString = "FULL_COMPARISON", out = false)
    private FoldersComparisonStrategy foldersComparisonStrategy = FoldersComparisonStrategy.FULL_COMPARISON;

    // Passed to String.split, so it is read as a regular expression. A null or empty value is
    // replaced by the default before splitting.
    @ParameterDescriptor(description = "Indicates the character to use as filters separator.", nullable = true, defaultValueAsString = ";", out = false)
    private String filtersSeparator = DEFAULT_FILTERS_SEPARATOR;

    // When false, execute inverts the outcome, so the step succeeds when the folders differ.
    @ParameterDescriptor(description = "Indicates whether the folders should match, this effects the result of the step.", nullable = true, defaultValueAsString = "true", out = false)
    private Boolean shouldTheFoldersMatch = true;

    // Checked before the comparison runs, and the report is written there only after the
    // comparison completes.
    @ParameterDescriptor(description = "Comparison report path.", nullable = true, out = false)
    private String comparisonReportPath;

    // When false, getDiffsAsString leaves out matching entries, and for a matching folder its
    // whole subtree.
    @ParameterDescriptor(description = "Indicates whether to include OK status in the report.", nullable = true, defaultValueAsString = "true", out = false)
    private Boolean includeOkStatusInReport = true;

    // Full report text: the header plus one line per printed DiffEntity.
    @ParameterDescriptor(description = "The result of the comparison.", nullable = true, in = false, out = true)
    private String resultOfComparison = "";

    // Absolute paths on the first side whose same-named counterpart differs in size, checksum or
    // type.
    @ParameterDescriptor(description = "The result of the comparison, the diff file paths in the first folder.", nullable = true, in = false, out = true)
    private String[] diffFilesInFirstFolder = new String[0];

    // Absolute paths that exist under the first folder but have no counterpart in the second.
    @ParameterDescriptor(description = "The result of the comparison, the missing file paths in the first folder.", nullable = true, in = false, out = true)
    private String[] missingFilesInFirstFolder = new String[0];

    // Absolute paths on the second side paired with those in diffFilesInFirstFolder, added in the
    // same order.
    @ParameterDescriptor(description = "The result of the comparison, the diff file paths in the second folder.", nullable = true, in = false, out = true)
    private String[] diffFilesInSecondFolder = new String[0];

    // Absolute paths that exist under the second folder but have no counterpart in the first.
    @ParameterDescriptor(description = "The result of the comparison, the missing file paths in the second folder.", nullable = true, in = false, out = true)
    private String[] missingFilesInSecondFolder = new String[0];

    private static final long serialVersionUID = -717457539305486379L;

    private static final String DEFAULT_FILTERS_SEPARATOR = ";";

    // Split filter arrays handed to the filename filter. They stay null when the matching filter
    // string is null or empty.
    private String[] toIncludeFilters;
    private String[] toExcludeFilters;

    // Working lists filled during the recursive walk and copied into the output arrays at the end
    // of execute.
    private List<String> diffFilePathsFirst;
    private List<String> diffFilePathsSecond;
    private List<String> missingFilePathsFirst;
    private List<String> missingFilePathsSecond;

    // Root of the comparison tree. Its description and aggregated result drive both the report
    // header and the step result.
    private DiffEntity rootDiffEntity;

    @Override
    public Result execute() {

        // Per-run state is reset here so a second execute on the same instance does not carry over
        // paths or filters from the previous run.
        this.diffFilePathsFirst = new ArrayList<String>();
        this.diffFilePathsSecond = new ArrayList<String>();
        this.missingFilePathsFirst = new ArrayList<String>();
        this.missingFilePathsSecond = new ArrayList<String>();
        this.toIncludeFilters = null;
        this.toExcludeFilters = null;
        this.rootDiffEntity = null;

        File firstFolder = new File(getFirstFolderPath());
        File secondFolder = new File(getSecondFolderPath());

        // A non-directory path fails the step with a message instead of throwing.
        if (!firstFolder.isDirectory() || !firstFolder.exists()) {
            return new BooleanResult(false, "The first folder specified does not exist or is not a folder.");
        }

        if (!secondFolder.isDirectory() || !secondFolder.exists()) {
            return new BooleanResult(false, "The second folder specified does not exist or is not a folder.");
        }

        // The report destination fails the check in two cases. Either the file is absent and its
        // parent directory is absent, for example "out/report.txt" with no "out" folder, or the
        // file exists but cannot be written. A bare file name has a null parent and passes.
        if (getComparisonReportPath() != null && !getComparisonReportPath().isEmpty()) {
            File comparisonReportFile = new File(getComparisonReportPath());
            File parentFile = comparisonReportFile.getParentFile();
            boolean reportFolderDoesNotExist = !comparisonReportFile.exists() && parentFile != null && !parentFile.exists();
            boolean reportFileNotWritable = comparisonReportFile.exists() && !comparisonReportFile.canWrite();
            if (reportFolderDoesNotExist || reportFileNotWritable) {
                return new BooleanResult(false, "Can not write comparison report to file \"" + getComparisonReportPath()
                        + "\"");
            }
        }

        try {
            // Must run before the filter is built, because the filter receives the arrays this
            // call fills.
            parseIncludeExcludeFilters();

            IncludeExcludeSimpleFilenameFilter filter =
                    new IncludeExcludeSimpleFilenameFilter(this.toIncludeFilters, this.toExcludeFilters);

            // Besides returning the tree, this call fills the four working path lists.
            rootDiffEntity = compareTwoFolders(firstFolder, secondFolder, getFoldersComparisonStrategy(), filter);

            StringBuilder builder = new StringBuilder();
            builder.append(String.format("=============================================================")).append("\r\n");
            builder.append(String.format("*** Compare Two Folders Report - Generated on %s ***", new SimpleDateFormat(
                    "dd-MM-yyyy HH:mm:ss").format(new Date()))).append("\r\n");
            builder.append(String.format("=============================================================")).append("\r\n");
            builder.append(String.format("*** Comparing [%s] and [%s]", firstFolder.getPath(), secondFolder.getPath())).append("\r\n");
            builder.append(String.format("*** Chosen strategy: %s", getFoldersComparisonStrategy())).append("\r\n");
            builder.append(String.format("*** Filters: Include = %s, Exclude = %s", getIncludeFilters(), getExcludeFilters())).append("\r\n").append("\r\n");
            // The description was set at the end of compareTwoFolders to "OK - [a] and [b]" or "No
            // match (Folder) - [a] and [b]".
            builder.append(String.format("*** Comparison Results: %s", rootDiffEntity.getDescription())).append("\r\n");
            builder.append(String.format("=============================================================")).append("\r\n").append("\r\n");
            builder.append(getDiffsAsString(rootDiffEntity));


            setResultOfComparison(builder.toString());

            // Copies the working lists into the output parameter arrays, preserving the order in
            // which paths were found.
            this.setMissingFilesInFirstFolder(
                    this.missingFilePathsFirst.toArray(new String[this.missingFilePathsFirst.size()]));
            this.setMissingFilesInSecondFolder(
                    this.missingFilePathsSecond.toArray(new String[this.missingFilePathsSecond.size()]));
            this.setDiffFilesInFirstFolder(
                    this.diffFilePathsFirst.toArray(new String[this.diffFilePathsFirst.size()]));
            this.setDiffFilesInSecondFolder(
                    this.diffFilePathsSecond.toArray(new String[this.diffFilePathsSecond.size()]));

            // The report is written only after a complete comparison. An IOException earlier in
            // the try block leaves no file.
            if (getComparisonReportPath() != null && !getComparisonReportPath().isEmpty()) {
                FileUtils.writeStringToFile(builder.toString(), new File(getComparisonReportPath()), false);
            }

            // The full report text goes into the extended result in both branches.
            if (getShouldTheFoldersMatch()) {
                return new ExtendedBooleanResult(rootDiffEntity.isResult(),
                        "The two folders " + (rootDiffEntity.isResult() ? "" : "do not") + " match. ", builder.toString());
            } else {
                return new ExtendedBooleanResult(!rootDiffEntity.isResult(),
                        "The two folders " + (!rootDiffEntity.isResult() ? "" : "do not") + " match. ", builder.toString());
            }
        } catch (IOException e) {
            // Raised by folder listing, checksum reading or report writing. Either exception
            // becomes a failed step carrying the exception.
            return new BooleanResult(false, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            return new BooleanResult(false, e.getMessage(), e);
        }
    }

    // Pre-order walk producing one line per node. A node is printed when it failed, or when it
    // matched and OK lines are allowed. Children are visited only if their parent was printed.
    // With OK lines off, a matching folder therefore hides its subtree, which is all matching
    // because isResult is the AND of the children.
    private String getDiffsAsString(DiffEntity rootDiffEntity) throws IOException {

        StringBuilder sb = new StringBuilder();
        if (!rootDiffEntity.isResult() || (rootDiffEntity.isResult() && this.getIncludeOkStatusInReport())) {
            sb.append(rootDiffEntity.getDescription()).append("\r\n");
            if (rootDiffEntity.getChildDiffs() != null) {
                for (DiffEntity childEntity : rootDiffEntity.getChildDiffs()) {
                    sb.append(getDiffsAsString(childEntity));
                }
            }
        }

        return sb.toString();
    }

    private void parseIncludeExcludeFilters() {

        // Falls back to ";" so split never receives a null or empty pattern.
        if (getFiltersSeparator() == null || getFiltersSeparator().isEmpty()) {
            setFiltersSeparator(DEFAULT_FILTERS_SEPARATOR);
        }

        if (this.getIncludeFilters() != null && !this.getIncludeFilters().isEmpty()) {
            this.toIncludeFilters = this.getIncludeFilters().split(getFiltersSeparator());
        }

        if (this.getExcludeFilters() != null && !this.getExcludeFilters().isEmpty()) {
            this.toExcludeFilters = this.getExcludeFilters().split(getFiltersSeparator());
        }
    }

    // Builds the DiffEntity for one folder pair in three passes over the filtered names: entries
    // only in the first folder, entries only in the second, and names present in both. Common
    // names are compared by size and checksum, recursed into when both are directories, or flagged
    // when their types differ. The node starts as a match, and its real result comes from the
    // children added here.
    private DiffEntity compareTwoFolders(File firstFolder, File secondFolder,
                                         FoldersComparisonStrategy foldersComparisonStrategy, FilenameFilter filter)
            throws IOException, NoSuchAlgorithmException {

        // "~" is a placeholder description, replaced once all children are known.
        DiffEntity currentDiffEntity = new DiffEntity(firstFolder.getName(), secondFolder.getName(), true, "~");

        // Both lists go through the same filter, so an entry excluded on one side is never
        // reported as missing on the other. File.list returns null on an I/O error; that case is
        // reported as an IOException.
        String[] firstNames = firstFolder.list(filter);
        String[] secondNames = secondFolder.list(filter);
        if (firstNames == null || secondNames == null) {
            throw new IOException("Cannot list the contents of [" + firstFolder + "] or [" + secondFolder + "]");
        }
        // contains on these lists is a linear scan, so each pass costs about firstCount ×
        // secondCount comparisons.
        List<String> firstChildren = Arrays.asList(firstNames);
        List<String> secondChildren = Arrays.asList(secondNames);

        // Entries present only in the first folder are recorded in missingFilePathsFirst unless
        // the strategy ignores extras there.
        for (String firstChild : firstChildren) {
            if (!secondChildren.contains(firstChild)) {
                switch (foldersComparisonStrategy) {
                    case FULL_COMPARISON:
                    case IGNORE_EXTRA_FILES_IN_SECOND:
                        addDiffRecursive(this.missingFilePathsFirst, firstFolder, secondFolder, currentDiffEntity, firstChild);
                        break;
                    case IGNORE_EXTRA_FILES_IN_FIRST:
                        // do nothing
                        break;
                }
            }
        }

        // Mirror of the first pass: second-side extras go to missingFilePathsSecond, and the
        // second folder is passed as the source.
        for (String secondChild : secondChildren) {
            if (!firstChildren.contains(secondChild)) {
                switch (foldersComparisonStrategy) {
                    case FULL_COMPARISON:
                    case IGNORE_EXTRA_FILES_IN_FIRST:
                        addDiffRecursive(this.missingFilePathsSecond, secondFolder, firstFolder, currentDiffEntity, secondChild);
                        break;
                    case IGNORE_EXTRA_FILES_IN_SECOND:
                	// do nothing
                	break;
                }
            }
        }

        // Names present on both sides are compared here.
        for (String firstChild : firstChildren) {
            if (secondChildren.contains(firstChild)) {
                File firstFile = new File(firstFolder, firstChild);
                File secondFile = new File(secondFolder, firstChild);
                // Size is checked first. For example, lengths 10 and 12 are reported as a size
                // mismatch without reading either file, and the checksum is computed only when the
                // lengths are equal.
                if (firstFile.isFile() && secondFile.isFile()) {
                    long firstSize = firstFile.length();
                    long secondSize = secondFile.length();
                    if (firstSize != secondSize) {
                        currentDiffEntity.addChildDiff(new DiffEntity(firstFile.getName(), secondFile.getName(), false,
                                String.format("No match (Size) - The file [%s] in [%s, size=%s] does not match the " +
                                        "one in [%s, size=%s]", firstChild, firstFolder.getPath(), firstSize,
                                        secondFolder.getPath(), secondSize)));
                        this.diffFilePathsFirst.add(firstFile.getAbsolutePath());
                        this.diffFilePathsSecond.add(secondFile.getAbsolutePath());
                    } else {
                        String firstHash = DigestUtils.getMD5DigestAsString(firstFile);
                        String secondHash = DigestUtils.getMD5DigestAsString(secondFile);
                        // Equal sizes but different digest strings count as a content mismatch.
                        if (!firstHash.equals(secondHash)) {
                            currentDiffEntity.addChildDiff(new DiffEntity(firstFile.getName(), secondFile.getName(),
                                    false, String.format("No match (Checksum) - The file checksums of [%s] in [%s, " +
                                    "checksum=%s] does not match the one in [%s, checksum=%s]", firstChild,
                                    firstFolder.getPath(), firstHash, secondFolder.getPath(), secondHash)));
                            this.diffFilePathsFirst.add(firstFile.getAbsolutePath());
                            this.diffFilePathsSecond.add(secondFile.getAbsolutePath());
                        } else {
                            currentDiffEntity.addChildDiff(new DiffEntity(firstFile.getName(), secondFile.getName(), true,
                                    String.format("OK - The file [%s] in [%s] matches the one in [%s]", firstChild,
                                            firstFolder.getPath(), secondFolder.getPath())));
                        }
                    }
                } else if (firstFile.isDirectory() && secondFile.isDirectory()) {
                    // A matching subdirectory pair becomes a nested child node. Its own result
                    // folds into this node through isResult.
                    currentDiffEntity.addChildDiff(compareTwoFolders(firstFile, secondFile, foldersComparisonStrategy, filter));
                } else {
                    // Reached when the pair is not two files and not two directories, such as a
                    // file against a directory. Both paths are recorded as diffs.
                    currentDiffEntity.addChildDiff(new DiffEntity(firstFile.getName(), secondFile.getName(), false,
                            String.format("No match (Type) - The file [%s] in [%s] does not match the type of the one in [%s]",
                                    firstChild, firstFolder.getPath(), secondFolder.getPath())));
                    this.diffFilePathsFirst.add(firstFile.getAbsolutePath());
                    this.diffFilePathsSecond.add(secondFile.getAbsolutePath());

                    // When one side of the type mismatch is a directory, its filtered contents are
                    // also reported as missing, subject to the same strategy rules as the first
                    // two passes. The target named in their messages is the opposite parent
                    // folder.
                    if (firstFile.isDirectory() &&
                            (foldersComparisonStrategy == FoldersComparisonStrategy.FULL_COMPARISON ||
                                    foldersComparisonStrategy == FoldersComparisonStrategy.IGNORE_EXTRA_FILES_IN_SECOND)) {
                        for (String subFile : firstFile.list(filter)) {
                            addDiffRecursive(this.missingFilePathsFirst, firstFile, secondFolder, currentDiffEntity, subFile);
                        }
                    } else if (secondFile.isDirectory() &&
                            (foldersComparisonStrategy == FoldersComparisonStrategy.FULL_COMPARISON ||
                                    foldersComparisonStrategy == FoldersComparisonStrategy.IGNORE_EXTRA_FILES_IN_FIRST)) {
                        for (String subFile : secondFile.list(filter)) {
                            addDiffRecursive(this.missingFilePathsSecond, secondFile, firstFolder, currentDiffEntity, subFile);
                        }
                    }
                }
            }
        }

        // Set last so that isResult already reflects every child added above.
        currentDiffEntity.setDescription(String.format("%s - [%s] and [%s]",
                currentDiffEntity.isResult() ? "OK" : "No match (Folder)", firstFolder.getPath(), secondFolder.getPath()));

        return currentDiffEntity;
    }

    // Records one missing entry as a failed child whose second name is "[MISSING]", and adds its
    // absolute path to the given list. A directory's contents are listed without the filter and
    // added recursively as flat siblings under the same currentDiffEntity, all naming the same
    // targetFolder. For example, an extra folder "a" holding "b.txt" yields two entries, "a" and
    // "a/b.txt".
    private void addDiffRecursive(List<String> missingFilesList, File sourceFolder,
                                  File targetFolder, DiffEntity currentDiffEntity, String missingFile) {
        File addedFile = new File(sourceFolder, missingFile);
        currentDiffEntity.addChildDiff(new DiffEntity(missingFile, "[MISSING]", false,
                String.format("No match (Missing File) - The file [%s] in [%s] does not exist in [%s]", missingFile, sourceFolder.getPath(), targetFolder.getPath())));
        missingFilesList.add(addedFile.getAbsolutePath());
        if (addedFile.isDirectory()) {
            String[] addedSubFiles = addedFile.list();
            for (String addedSubFile : addedSubFiles) {
                addDiffRecursive(missingFilesList, addedFile, targetFolder, currentDiffEntity, addedSubFile);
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

    public Boolean getShouldTheFoldersMatch() {
        return shouldTheFoldersMatch;
    }

    public void setShouldTheFoldersMatch(Boolean shouldTheFoldersMatch) {
        this.shouldTheFoldersMatch = shouldTheFoldersMatch;
    }

    public String getResultOfComparison() {
        return resultOfComparison;
    }

    public void setResultOfComparison(String resultOfComparison) {
        this.resultOfComparison = resultOfComparison;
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
        IncludeFilters = includeFilters;
    }

    public String getExcludeFilters() {
        return ExcludeFilters;
    }

    public void setExcludeFilters(String excludeFilters) {
        ExcludeFilters = excludeFilters;
    }

    public String getFiltersSeparator() {
        return filtersSeparator;
    }

    public void setFiltersSeparator(String filtersSeparator) {
        this.filtersSeparator = filtersSeparator;
    }

    public String getComparisonReportPath() {
        return comparisonReportPath;
    }

    public void setComparisonReportPath(String comparisonReportPath) {
        this.comparisonReportPath = comparisonReportPath;
    }

    public Boolean getIncludeOkStatusInReport() {
        return includeOkStatusInReport;
    }

    public void setIncludeOkStatusInReport(Boolean includeOkStatusInReport) {
        this.includeOkStatusInReport = includeOkStatusInReport;
    }

    // One node of the comparison tree, holding the two names, a description and an optional list
    // of child nodes. A node with no children reports its own stored flag. A node with children
    // reports only the AND of its children.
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

        /**
         * The stored flag matters only for leaves. Once children exist, setResult has no effect.
         * For example, children reporting [true, false] give false regardless of the stored value.
         */
        public boolean isResult() {
            if (getChildDiffs() == null || getChildDiffs().size() == 0) {
                return result;
            }

            // This local shadows the field. The loop stops at the first failing child.
            boolean result = true;
            for (DiffEntity childDiffEntity : getChildDiffs()) {
                result &= childDiffEntity.isResult();

                if (!result) {
                    break;
                }
            }

            return result;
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

        /**
         * The list is created on first add, so a null list marks a leaf for isResult.
         */
        public void addChildDiff(DiffEntity childDiff) {
            if (this.getChildDiffs() == null) {
                this.setChildDiffs(new LinkedList<DiffEntity>());
            }
            this.getChildDiffs().add(childDiff);
        }

        public List<DiffEntity> getChildDiffs() {
            return childDiffs;
        }

        public void setChildDiffs(List<DiffEntity> childDiffs) {
            this.childDiffs = childDiffs;
        }
    }

    public String[] getDiffFilesInFirstFolder() {
        return this.diffFilesInFirstFolder;
    }

    public void setDiffFilesInFirstFolder(String[] diffFilesInFirstFolder) {
        this.diffFilesInFirstFolder = diffFilesInFirstFolder;
    }

    public String[] getMissingFilesInFirstFolder() {
        return this.missingFilesInFirstFolder;
    }

    public void setMissingFilesInFirstFolder(String[] missingFilesInFirstFolder) {
        this.missingFilesInFirstFolder = missingFilesInFirstFolder;
    }

    public String[] getDiffFilesInSecondFolder() {
        return this.diffFilesInSecondFolder;
    }

    public void setDiffFilesInSecondFolder(String[] diffFilesInSecondFolder) {
        this.diffFilesInSecondFolder = diffFilesInSecondFolder;
    }

    public String[] getMissingFilesInSecondFolder() {
        return this.missingFilesInSecondFolder;
    }

    public void setMissingFilesInSecondFolder(String[] missingFilesInSecondFolder) {
        this.missingFilesInSecondFolder = missingFilesInSecondFolder;
    }
}
