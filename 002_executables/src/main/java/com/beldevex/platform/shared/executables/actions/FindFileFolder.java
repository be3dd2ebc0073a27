/*
 * Searches a folder tree for files or folders whose names match a '?'/'*' wildcard and publishes
 * the matches through output fields. execute validates the inputs, turns nameFormat into a
 * compiled regex stored in filterPattern, then calls listFilesAsArray. That method takes the
 * filtered entries from the recursive listFiles, applies the requested sorts and converts each
 * entry to a path or name string. listFiles reads filterPattern, ignoreCase, filesOrFolders and
 * the date fields from the instance, so the pattern must be built before the search runs. On
 * success listOfFoundEntries, firstNameFound, numberOfEntries and wasFound are filled and a true
 * BooleanResult is returned; a failure in any step yields a false one with a message.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This step returns the paths of files or folders that match the wildcard.
 */

  @Deprecated
@ActionDescriptor(
        name = "Find Files or Folders (deprecated)",
        description = "This step returns the paths of files or folders that match the wildcard.")
public class FindFileFolder extends Action {
    @ParameterDescriptor(description = "The path of the folder to start the search from.", nullable = false, out = false)
    private String rootFolderPath;

    @ParameterDescriptor(description = "Pattern of names to search for. The pattern can contain regular characters: '?' and '*'. '?' replaces any single character and '*' replaces any string.", nullable = false, out = false)
    private String nameFormat;

    /**
     * When true, listFiles descends into every subdirectory, whether or not that directory's own
     * name matches the pattern.
     */
    @ParameterDescriptor(description = "Indicates whether to search the specified pattern recursively, True for recursive, False for root folder only.", defaultValueAsString = "True", out = false)
    private boolean findRecursively = true;
    
    /**
     * When true, both the pattern and each entry name are lowercased before matching, so "Report*"
     * matches "REPORT_1.csv".
     */
    @ParameterDescriptor(description = "Indicates whether to ignore case of file names or not., True to ignore case, False to perform case sensitive search.", defaultValueAsString = "False", out = false)
    private boolean ignoreCase = false;
    
    /**
     * True keeps only entries that are files, false keeps only directories; recursion into
     * directories happens either way.
     */
    @ParameterDescriptor(description = "Indicates whether to search for files or folders, True for files, False for folders.", defaultValueAsString = "True", out = false)
    private boolean filesOrFolders = true;

    @ParameterDescriptor(description = "The first name found that matches the search pattern. This is for more convenient usage if only one file is expected.",  in = false)
    private String firstNameFound;

    @ParameterDescriptor(description = "The amount of files or folders that matched the search pattern.", in = false)
    private int numberOfEntries = 0;

    @ParameterDescriptor(description = "An array of files or folders that matched the search pattern", in = false)
    private String[] listOfFoundEntries;

    @ParameterDescriptor(description = "Flag that will become true if at least one file or folder matched the search pattern.", in = false)
    private boolean wasFound = false;
        
    /**
     * Parsed with dateFormat; an entry whose lastModified time is later than this instant is
     * dropped. Null or an empty string disables the bound.
     */
    @ParameterDescriptor(description = "Date in format yyyy/MM/dd HH:mm:ss. Files last modified after, won't appear in the result.", out = false)
    private String beforeDate = null;
    
    /**
     * Parsed with dateFormat; an entry whose lastModified time is earlier than this instant is
     * dropped. Null or an empty string disables the bound.
     */
    @ParameterDescriptor(description = "Date in format yyyy/MM/dd HH:mm:ss. Files last modified before, won't appear in the result.", out = false)
    private String afterDate = null;
    
    /**
     * The sorts run in the order last-modified, name, type, size, and each one re-sorts the whole
     * list. Collections.sort is stable, so the last enabled sort decides the final order and the
     * earlier ones only break its ties. With only this flag set, the newest entry comes first.
     */
    @ParameterDescriptor(description = "Indicates whether to sort the found entries by their last modified date, set true to sort, the most recent will be the first, this sort if set is done first.", in = true, defaultValueAsString = "false", nullable = true, out = false)
    private boolean sortByLastModified = false;
    
    @ParameterDescriptor(description = "Indicates whether to sort the found entries by their name, set true to sort, the order is ascending, this sort if set is done after the last modified sort.", in = true, defaultValueAsString = "false", nullable = true, out = false)
    private boolean sortByName = false;
    
    @ParameterDescriptor(description = "Indicates whether to sort the found entries by their file extension, set true to sort, the order is ascending, this sort if set is done after the name sort.", in = true, defaultValueAsString = "false", nullable = true, out = false)
    private boolean sortByType = false;
    
    @ParameterDescriptor(description = "Indicates whether to sort the found entries by their size on disk, set true to sort, the biggest is the first, this sort if set is done after the type sort.", in = true, defaultValueAsString = "false", nullable = true, out = false)
    private boolean sortBySize = false;
    
    @ParameterDescriptor(description = "Indicated whether to return the file name along with the full path. You may encounter duplication if there are files with the same name in different directories", in = true, defaultValueAsString = "true", nullable = true, out = false)
    private boolean returnFullPath = true;
    
    
    /**
     * Used by listFiles to parse beforeDate and afterDate; a string not in this layout throws
     * ParseException, which execute reports as a date error.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
    @ParameterDescriptor(description = "", hidden = true)
    private int maxEntries = 1000;

    @ParameterDescriptor(description = "", hidden = true)
    private String filterRegex = null;

    /**
     * Compiled in execute from nameFormat; listFiles treats null as matching every name.
     */
    private Pattern filterPattern = null;

    private static final long serialVersionUID = -2377152130840610521L;


    @Override
    public Result execute() {

        // A null rootFolderPath makes the File constructor throw NullPointerException, which the
        // generic catch below turns into a false result.
        try {
            File parentFolder = new File(getRootFolderPath());
            // Only existence is checked. If the root is a plain file, File.listFiles returns null
            // in listFiles and the search finds nothing.
            if (!parentFolder.exists()) {
                String msg = "Folder " + getRootFolderPath() + " is missing";
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
                
            if (getNameFormat() == null || "".equals(getNameFormat())) {
                String msg = "nameFormat is null or an empty string";
                _log.error("nameFormat is null or an empty string");
                return new BooleanResult(false, "nameFormat is null or an empty string");
            }
                       
            // The pattern is lowercased here and listFiles lowercases each name, so
            // case-insensitive search needs no regex flag.
            if(ignoreCase) {
                filterRegex = nameFormat.toLowerCase();
            } else {
                filterRegex = nameFormat; 
            }
           
            // Builds the wildcard regex in a fixed order. Pattern.quote makes every character
            // literal, then each '?' and '*' closes the quoted section, inserts '.' or '.*', and
            // reopens it. For example "app?.log*" becomes "\Qapp?.log*\E", then
            // "\Qapp\E.\Q.log*\E", then "\Qapp\E.\Q.log\E.*\Q\E". Other regex characters such as
            // '(' or '+' stay literal.
            filterRegex = Pattern.quote(filterRegex);
            filterRegex = filterRegex.replace("?", "\\E.\\Q");
            filterRegex = filterRegex.replace("*", "\\E.*\\Q");
            filterPattern = Pattern.compile(filterRegex);
            // Runs the whole search with the pattern just compiled; a ParseException from the date
            // fields surfaces here.
            setListOfFoundEntries(listFilesAsArray(parentFolder));
            // An empty array means nothing passed the filters. Every output except wasFound keeps
            // its previous value, and the action fails with an info-level log rather than an
            // error.
            if (getListOfFoundEntries().length <= 0) {
                String msg = "No " + (filesOrFolders ? "files" : "folders") + " found in " + rootFolderPath + " by pattern " + nameFormat;
                _log.info(msg);
                wasFound = false;
                return new BooleanResult(false, msg);
            }
            // The first element follows the chosen sort order, so with sortByLastModified alone it
            // is the newest match.
            setFirstNameFound(getListOfFoundEntries()[0]);
            setNumberOfEntries(getListOfFoundEntries().length);
            wasFound = true;
        } catch (ParseException pe) {
            String msg = "Could not parse date. ";
            _log.error("Could not parse date. ", pe);
            return new BooleanResult(false, "Could not parse date. " + pe.getMessage(), pe);
        } catch (Exception ex) {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }

        return createResult();
    }

    
    /**
     * Collects matches through listFiles, then re-sorts the list once per enabled flag and maps
     * each File to its path or bare name. Example with sortByName and sortBySize both set: b.txt
     * (10 bytes), a.txt (10 bytes) and c.txt (50 bytes) end as c.txt, a.txt, b.txt. The stable
     * size sort keeps the name order between the two equal sizes.
     */
    public String[] listFilesAsArray(File directory) throws ParseException {
        List<File> files = listFiles(directory);
        if (isSortByLastModified()) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    // Descending by lastModified: comparing l2 to l1 puts the larger, more recent
                    // timestamp first.
                    Long l1 = file1.lastModified();
                    Long l2 = file2.lastModified();
                    return l2.compareTo(l1);
                }
            });
        }
        if (isSortByName()) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    // Names are compared lowercased, so "B.txt" sorts after "a.txt" even though
                    // 'B' precedes 'a' in raw character order.
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            });
        }
        if (isSortByType()) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    // The key is the text from the last dot to the end, lowercased, with the dot
                    // included: "Report.TAR.GZ" gives ".gz". Names without a dot keep the empty
                    // key and sort before any extension.
                    String rev1 = "";
                    String rev2 = "";
                    if (file1.getName().lastIndexOf(".") != -1) {
                        rev1 = file1.getName().substring(file1.getName().lastIndexOf("."), file1.getName().length()).toLowerCase();
                    }
                    if (file2.getName().lastIndexOf(".") != -1) {
                        rev2 = file2.getName().substring(file2.getName().lastIndexOf("."), file2.getName().length()).toLowerCase();
                    }
                    return rev1.compareTo(rev2);
                }
            });
        }
        if (isSortBySize()) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    // Descending by File.length: comparing l2 to l1 puts the biggest entry first.
                    Long l1 = file1.length();
                    Long l2 = file2.length();
                    return l2.compareTo(l1);
                }
            });
        }
        String [] arr = new String[files.size()];
        Iterator itr = files.iterator();
        int i = 0;
        while (itr.hasNext()) {
            File file = (File) itr.next();
            // getPath keeps the root path as given, followed by each child name, so a relative
            // root yields relative paths. With returnFullPath false, matches in different folders
            // can produce the same string.
            arr[i++] = (returnFullPath ? file.getPath() : file.getName());
        }
        return arr;
    }
    
    /**
     * Lists one directory and keeps the entries that pass the name, kind and date filters. When
     * findRecursively is set, it recurses into every subdirectory and appends that subtree's
     * matches right after the entry. Within each directory the order is File.listFiles order,
     * which the JDK does not guarantee.
     */
    public List<File> listFiles(File directory) throws ParseException {
       List<File> files = new ArrayList<File>();
        File[] entries = directory.listFiles();
        // The date bounds are parsed again on each recursive call; an empty string counts as
        // unset, the same as null.
        Long beforeTime = beforeDate != null && !beforeDate.isEmpty() ? dateFormat.parse(beforeDate).getTime() : null;
        Long afterTime = afterDate != null && !afterDate.isEmpty() ? dateFormat.parse(afterDate).getTime() : null;
        // File.listFiles returns null for a non-directory or on an I/O error, which leaves the
        // result empty rather than failing.
        if(entries != null) {
            for (File entry : entries) {
                // Pattern.matches needs the whole name to match, so "*.log" does not match
                // "app.log.bak".
                String match = ignoreCase ? entry.getName().toLowerCase() : entry.getName();
                if (filterPattern == null || filterPattern.matcher(match).matches()) {
                    // Skips an entry only when it is the other kind: with filesOrFolders true a
                    // directory is skipped, with false a file is. The checks are chained, so an
                    // entry is either rejected for one reason or added.
                    if (entry.isFile() != filesOrFolders && entry.isDirectory() != !filesOrFolders) {
                        // if we are looking for folders and this is a file or if we are looking for files and this is a folder then continue
                        if (_log.isDebugEnabled()) {
                            _log.debug(entry + " is not a " + (filesOrFolders ? "file" : "folder"));
                        }
                    } else if (beforeTime != null  && entry.lastModified() > beforeTime) {
                        if (_log.isDebugEnabled()) {
                            _log.debug(entry + " is not before " + beforeDate);
                        }
                    } else if (afterTime != null  && entry.lastModified() < afterTime) {
                        if (_log.isDebugEnabled()) {
                            _log.debug(entry + " is not after " + afterDate);
                        }
                    } else {
                        _log.debug("Adding : " + entry.getName());
                        files.add(entry);
                    }
                }

                // The recursion sits outside the match test, so a directory is searched even when
                // its own name does not match or it was filtered out.
                if (findRecursively && entry.isDirectory()) {
                    files.addAll(listFiles(entry));
                }
            }
        }
        
        return files;
    }
    
    /**
     * Reached only after a non-empty search, so firstNameFound is already set.
     */
    private Result createResult() {
        String msg = "Files were found. 1st: " + getFirstNameFound();
        _log.info(msg);
        return new BooleanResult(true, msg);
    }

    public String getRootFolderPath() {
        return this.rootFolderPath;
    }

    public void setRootFolderPath(String rootFolderPath) {
        this.rootFolderPath = rootFolderPath;
    }

    public String getNameFormat() {
        return this.nameFormat;
    }

    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    public String getFirstNameFound() {
        return this.firstNameFound;
    }

    public void setFirstNameFound(String firstNameFound) {
        this.firstNameFound = firstNameFound;
    }

    public int getNumberOfEntries() {
        return this.numberOfEntries;
    }

    public void setNumberOfEntries(int numberOfEntries) {
        this.numberOfEntries = numberOfEntries;
    }

    public String[] getListOfFoundEntries() {
        return this.listOfFoundEntries;
    }

    public void setListOfFoundEntries(String[] listOfFoundEntries) {
        this.listOfFoundEntries = listOfFoundEntries;
    }
    
    public boolean isFindRecursively() {
        return findRecursively;
    }

    public void setFindRecursively(boolean findRecursively) {
        this.findRecursively = findRecursively;
    }

    public boolean isWasFound() {
        return wasFound;
    }

    public void setWasFound(boolean wasFound) {
        this.wasFound = wasFound;
    }

    public boolean isFilesOrFolders() {
        return filesOrFolders;
    }

    public void setFilesOrFolders(boolean filesOrFolders) {
        this.filesOrFolders = filesOrFolders;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }   

    public String getBeforeDate() {
        return beforeDate;
    }

    public void setBeforeDate(String beforeDate) {
        this.beforeDate = beforeDate;
    }

    public String getAfterDate() {
        return afterDate;
    }

    public void setAfterDate(String afterDate) {
        this.afterDate = afterDate;
    }

    public boolean isSortByLastModified() {
        return sortByLastModified;
    }

    public void setSortByLastModified(boolean sortByLastModified) {
        this.sortByLastModified = sortByLastModified;
    }

    public boolean isSortByName() {
        return sortByName;
    }

    public void setSortByName(boolean sortByName) {
        this.sortByName = sortByName;
    }

    public boolean isSortByType() {
        return sortByType;
    }

    public void setSortByType(boolean sortByType) {
        this.sortByType = sortByType;
    }

    public boolean isSortBySize() {
        return sortBySize;
    }

    public void setSortBySize(boolean sortBySize) {
        this.sortBySize = sortBySize;
    }

    public boolean isReturnFullPath() {
        return returnFullPath;
    }

    public void setReturnFullPath(boolean returnFullPath) {
        this.returnFullPath = returnFullPath;
    }
}
