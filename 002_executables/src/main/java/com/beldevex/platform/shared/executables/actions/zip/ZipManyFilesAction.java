/*
 * Zips several existing files or folders into one archive with ActionsZipUtils.archive. execute
 * checks every source path first and stops at the first missing one. It then builds an optional
 * file filter and passes the whole array, the zip path, the filter and both folder flags to
 * archive. A missing source is returned directly; the archive outcome is stored with setResult and
 * returned through getResult.
 */
package com.beldevex.platform.shared.executables.actions.zip;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ActionsZipUtils;
import com.beldevex.platform.shared.utils.file.RegExpFileFilter;
import com.beldevex.platform.shared.utils.file.SimpleFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.filefilter.FileFilterUtils;

@ActionDescriptor(
        name = "ZIP many files", 
        description = "This step creates the specified ZIP file from the source paths. The source paths are expected to exist.",
        category = "Files / Folders"
        )
public class ZipManyFilesAction extends Action {

    private static final long serialVersionUID = 8598191334492280509L;

    @ParameterDescriptor(
            description = "The path to the ZIP file to create.", 
            nullable = false, 
            out = false
            )
    private String zipFilePath;

    /**
     * A null array makes the loop in execute throw NullPointerException, which is not caught; an
     * empty array skips the checks and reaches archive with no sources.
     */
    @ParameterDescriptor(
            description = "The path to the source where the contents of the ZIP file would be created from.",
            nullable = false,
            out = false
            )
    private String[] sourcePaths;

    @ParameterDescriptor(
            description = "Indicates whether to include sub folders, empty folders are included as well.",
            nullable = true, 
            out = false,
            defaultValueAsString = "true"
            )
    private boolean includeSubFolders = true;

    @ParameterDescriptor(
            description = "The filter to use to filter files.",
            nullable = true, 
            out = false
            )
    private String filesFilter = "";
    
    @ParameterDescriptor(
            description = "Indicates whether the files filter is a regular expression.", 
            nullable = true,
            out = false,
            defaultValueAsString = "false"
            )
    private boolean regularExpressionFilter = false;
    
    /**
     * Passed straight to archive; this action does not read it itself.
     */
    @ParameterDescriptor(
            description = "Indicates whether to include the root folder as part of the new zip file",
            nullable = true, 
            out = false,
            defaultValueAsString = "true"
            )
    private boolean includeRootFolder = true;

    @Override
    public Result execute() {
        try 
        {
            // All paths are checked before archive is called, so with ["/a", "/missing"] no
            // archive call is made and the failure names "/missing".
            for (String sourcePath : sourcePaths) 
            {
                if(!(new File(sourcePath).exists())) 
                {
                    // This result is returned without setResult, unlike the archive outcome below.
                    return new BooleanResult(false, "The following source path does not exist ["+sourcePath+"].");
                }
            }

            // Stays null when filesFilter is null or empty, and archive then receives null.
            FileFilter filter = null;
            
            // Unlike CreateZipAction, there is no ";" splitting, no exclude filters and no guard
            // against the zip lying inside a source folder. The string goes to SimpleFileFilter or
            // RegExpFileFilter as is; folders always pass, so only files are filtered.
            if ((filesFilter != null) && (!(filesFilter.isEmpty())))
            {
            	if (regularExpressionFilter)
            	{
            		filter = FileFilterUtils.or(FileFilterUtils.directoryFileFilter(), new RegExpFileFilter(filesFilter));
            	}
            	else
            	{
            		filter = FileFilterUtils.or(FileFilterUtils.directoryFileFilter(), new SimpleFileFilter(filesFilter));
            	}
            }
            
            // sourcePaths is passed as the same array, so every root checked above goes to archive
            // in the given order.
            ActionsZipUtils.archive(sourcePaths, zipFilePath, includeSubFolders, filter, includeRootFolder);
            setResult(new BooleanResult(true, "Created zip file successfully."));
        } 
        catch (IOException e) 
        {
            // The stack trace goes to standard error, not to _log.
            e.printStackTrace();
            setResult(new BooleanResult(false, "Failed to extract zip file. "+e.getMessage(), e));
        }
        return getResult();
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String[] getSourcePaths() {
        return sourcePaths;
    }

    /**
     * Stores the caller's array reference without copying, so later changes to that array are seen
     * by execute.
     */
    public void setSourcePaths(String[] sourcePaths) {
        this.sourcePaths = sourcePaths;
    }

    public boolean isIncludeSubFolders() {
        return includeSubFolders;
    }

    public void setIncludeSubFolders(boolean includeSubFolders) {
        this.includeSubFolders = includeSubFolders;
    }

	public String getFilesFilter() {
		return filesFilter;
	}

	public void setFilesFilter(String filesFilter) {
		this.filesFilter = filesFilter;
	}
	
	public boolean isRegularExpressionFilter()
	{
		return regularExpressionFilter;
	}
	
	public void setRegularExpressionFilter(boolean regularExpressionFilter)
	{
		this.regularExpressionFilter = regularExpressionFilter;
	}
	
	public boolean isIncludeRootFolder()
	{
		return includeRootFolder;
	}
	
	public void setIncludeRootFolder(boolean includeRootFolder)
	{
		this.includeRootFolder = includeRootFolder;
	}
}
