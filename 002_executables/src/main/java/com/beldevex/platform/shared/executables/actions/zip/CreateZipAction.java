/*
 * Packs one file or directory into a zip. execute checks the destination and source paths, then
 * builds a Commons IO filter from the include, exclude and directory-exclude parameters in
 * setupFileFilter. It ANDs that filter with an inline filter that rejects the zip itself, and
 * passes everything with the two folder flags to ActionsZipUtils.archive. Failed checks and
 * IOExceptions come back as a false BooleanResult, and success as a true one, without going
 * through setResult.
 */
package com.beldevex.platform.shared.executables.actions.zip;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ActionsZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

@ActionDescriptor(
        name = "Create ZIP file", 
        description = "This action creates a zip file.",
        category = "Files / Folders"
        )
public class CreateZipAction extends Action
{

    private static final long serialVersionUID = 2437556893200947995L;

    @ParameterDescriptor(
            description = "File or directory path for the content to be zipped.", 
            nullable = false, 
            out = false,
            order = 1
            )
    private String sourcePath;

    @ParameterDescriptor(
            description = "Fully qualified file name for the new zip file.", 
            nullable = false, 
            out = false,
            order = 2
            )
    private String zipFilePath;

    @ParameterDescriptor(
            description = "Include files filter (e.g. \"*.dll\") - when this filter is set, only files matching the filter will be included in the new zip file.", 
            nullable = true, 
            out = false,
            order = 3
            )
    private String filesFilter = "";
    
    @ParameterDescriptor(
            description = "Exclude files filter (e.g., \"*.dbg\" - when this filter is set, any files matching the filter will be excluded from the new zip file.",
            nullable = true, 
            out = false,
            order = 4)
    private String filesExcludeFilter = "";
    
    /**
     * Relative matching applies only when sourcePath is a directory; for a single-file source the
     * pattern is tested against the absolute path.
     */
    @ParameterDescriptor(
            description = "Directory Exclude filter (e.g., \"tmp\" - directories matching this pattern will not be included in the new zip file. Note filter tests against the path relative to \"Source Path\"",
            nullable = true, 
            out = false,
            order = 5)
    private String directoryExcludeFilter = "";
    
    @ParameterDescriptor(
            description = "Indicates whether to include the root folder as part of the new zip file.", 
            nullable = true, 
            out = false,
            defaultValueAsString = "true",
            order = 6
            )
    private boolean includeRootFolder = true;
    
    @ParameterDescriptor(
            description = "Indicates whether to traverse sub folders when creating the new zip file, empty folders are included as well.", 
            nullable = true, 
            out = false,
            defaultValueAsString = "true",
            order = 7
            )
    private boolean includeSubFolders = true;
    
    /**
     * Switches all three filters at once; in regex mode the strings are never split on ";", so one
     * expression covers each filter.
     */
    @ParameterDescriptor(
            description = "Indicates whether the filters are specified in RegEx syntax (typically only useful for more complex filtering).", 
            nullable = true,
            out = false,
            defaultValueAsString = "false",
            order = 8
            )
    private boolean regularExpressionFilter = false;

    @Override
    public Result execute()
    {
        try
        {
        	/* Handle the case where the file name already exists:
        	 * if the parent folder does not exist, return an error
        	 * if the parent folder exists, continue
        	 * if the parent folder exists, but the file name already exists , it will be overriden and an info message to the log file!
        	 */
           File destFile = new File (zipFilePath);
           
           // The parent-folder check sits in the else branch, so it runs only when the destination
           // does not exist yet.
           if (destFile.exists())
           {
              _log.info("the file [" + destFile.getAbsolutePath() + "] is already exists, and about to be overriden");
           }
           else if ((destFile.getParentFile() == null) || 
                    (!(destFile.getParentFile().exists())))
           {
              // A bare name such as "out.zip" has no parent in File, so getParentFile() returns
              // null and this failure is returned even though the working directory exists;
              // "./out.zip" has parent "." and passes.
              return new BooleanResult(false,"Fail to create file: Destination is not valid.<br>Please make sure that the parent folder of the destination file path exists.");
           }
               
            // The destination is checked first, so a bad destination is reported even when the
            // source is missing too.
            if(!(new File(sourcePath).exists()))
            {
                return new BooleanResult(false, "Source path ["+sourcePath+"] does not exist");
            }
            
        	//Ensure no recursion of target file (when zipping an entire directory path)
            final File fileTarget = destFile;
            
            // Compares canonical paths, so "/data/./out.zip", a ".." route or a symlink to the zip
            // all count as the target; e.g. source /data with zip /data/out.zip rejects the zip
            // during its own creation.
            IOFileFilter fileFilterExcTarget = new IOFileFilter()
            {
            	public boolean accept(File file) {
            		boolean result = true;
            		try
            		{
	            		result = !(fileTarget.getCanonicalPath().equals(file.getCanonicalPath()));
            		}
            		catch(IOException ex)
                    {
                    	// result is still true here, so a path whose canonical form cannot be
                    	// computed is accepted after the warning.
                    	_log.warn("Could not get file path for excluding target file", ex);
                    }
            		return result;
                }
            	
                // The name-based overload accepts everything, so target exclusion takes effect
                // only through accept(File).
                public boolean accept(File dir, String name) {
                    return true;
                }
            	
            };
        	
            // A path must pass both filters, so the target is dropped even when it matches the
            // include pattern.
            FileFilter fileFilter = new AndFileFilter(setupFileFilter(), fileFilterExcTarget);
            ActionsZipUtils.archive(new String[] {sourcePath}, zipFilePath, includeSubFolders, fileFilter, includeRootFolder);
            
            return new BooleanResult(true, "Zip file created successfully.");
        }
        catch (IOException e)
        {
        	// Only IOException is caught; a null zipFilePath makes new File throw
        	// NullPointerException, which propagates.
        	_log.error("Cannot create zip file", e);
            return new BooleanResult(false, "Failed to create zip file. Reason: "+e.getMessage(), e);
        }
    }

	/**
	 * Returns (non-directories passing include and exclude) OR (directories not matched by the
	 * directory exclude), so file patterns never reject a folder and the folder pattern never
	 * rejects a file. With filesFilter "*.dll": a.txt fails both sides, x.dll passes the file
	 * side, folder "bin" passes the directory side.
	 */
	private IOFileFilter setupFileFilter() {
		IOFileFilter fileInc = null, fileExc = null, dirExc = null;
		
        if ((filesFilter != null) && (!(filesFilter.isEmpty())))
        {
	 		if (regularExpressionFilter)
	 		{
	 			fileInc = new RegexFileFilter(filesFilter, IOCase.SYSTEM);
	 		}
	 		else
	 		{
	 			// "*.dll;*.exe" becomes two wildcards and a file matching either passes;
	 			// IOCase.SYSTEM matches case-insensitively on Windows and case-sensitively
	 			// elsewhere.
	 			fileInc = new WildcardFileFilter(filesFilter.split(";"), IOCase.SYSTEM);
	 		}
        }
        
        if ((filesExcludeFilter != null) && (!(filesExcludeFilter.isEmpty())))
        {
	 		if (regularExpressionFilter)
	 		{
	 			fileExc = new NotFileFilter(new RegexFileFilter(filesExcludeFilter, IOCase.SYSTEM));	 			
	 		}
	 		else
	 		{
	 			fileExc = new NotFileFilter(new WildcardFileFilter(filesExcludeFilter.split(";"), IOCase.SYSTEM));
	 		}
        }
        
        if ((directoryExcludeFilter != null) && (!(directoryExcludeFilter.isEmpty())))
        {
        	File sourceFile = new File(sourcePath);
        	
        	String sourcePathExclude = null;
        	
        	if (sourceFile.isDirectory())
        	{
        		// The trailing separator makes /data/app/tmp reduce to "tmp" rather than "/tmp";
        		// the source folder /data/app itself lacks it and is matched by its full path.
        		sourcePathExclude = sourceFile.getAbsolutePath() + File.separator;
        	}        	
        	
	 		if (regularExpressionFilter)
	 		{
	 			// dirExc is later ANDed only with the directory test, so this pattern reaches
	 			// folders alone.
	 			dirExc = new NotFileFilter(new FullPathRegexFileFilter(directoryExcludeFilter, IOCase.SYSTEM, sourcePathExclude));	 			
	 		}
	 		else
	 		{
	 			dirExc = new NotFileFilter(new FullPathWildcardFileFilter(directoryExcludeFilter, IOCase.SYSTEM, sourcePathExclude));
	 		}
        }
        
        //Ensure directories are non-recursive in case they are included/excluded by specified filter(s) / otherwise apply filter(s) to files
        
        IOFileFilter filesSideFilter = null;
    	
    	// Every branch ANDs with "not a directory", so include and exclude patterns judge files
    	// only.
    	if ((fileInc != null) || (fileExc != null))
    	{
    		if ((fileInc != null) && (fileExc != null))
			{
    		    IOFileFilter filesIncExcl = new AndFileFilter(fileInc, fileExc);
    			filesSideFilter = new AndFileFilter(new NotFileFilter(DirectoryFileFilter.DIRECTORY), filesIncExcl);    			
			}
    		else if (fileInc != null)
			{
				filesSideFilter = new AndFileFilter(new NotFileFilter(DirectoryFileFilter.DIRECTORY), fileInc);
			}
			else
			{
				filesSideFilter = new AndFileFilter(new NotFileFilter(DirectoryFileFilter.DIRECTORY), fileExc);
			}
    	}
    	else
    	{    		
    		filesSideFilter = new NotFileFilter(DirectoryFileFilter.DIRECTORY); 
    	}
    	        
        IOFileFilter directoriesSideFilter = null;
        
        if (dirExc == null)
        {
        	directoriesSideFilter = DirectoryFileFilter.DIRECTORY;
        }
        else
        {
        	directoriesSideFilter = new AndFileFilter(DirectoryFileFilter.DIRECTORY, dirExc);
        }
        
        // With no directory exclude the right side is plain DIRECTORY and keeps every folder.
        return new OrFileFilter(filesSideFilter, directoriesSideFilter);
	}
	
	public String getZipFilePath()
	{
		return zipFilePath;
	}
	
	public void setZipFilePath(String zipFilePath)
	{
		this.zipFilePath = zipFilePath;
	}
	
    public String getSourcePath()
    {
		return sourcePath;
	}

	public void setSourcePaths(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}
	
	public boolean isIncludeSubFolders()
	{
		return includeSubFolders;
	}
	
	public void setIncludeSubFolders(boolean includeSubFolders)
	{
		this.includeSubFolders = includeSubFolders;
	}
	
	public String getFilesFilter()
	{
		return filesFilter;
	}
	
	public void setFilesFilter(String filesFilter)
	{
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
	
	public String getFilesExcludeFilter() {
		return filesExcludeFilter;
	}
	
	/**
	 * null or "" disables the exclude filter, since setupFileFilter tests for both.
	 */
	public void setFilesExcludeFilter(String filesExcludeFilter) {
		this.filesExcludeFilter = filesExcludeFilter;
	}
}
