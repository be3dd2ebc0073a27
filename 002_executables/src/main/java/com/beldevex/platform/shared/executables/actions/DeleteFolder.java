package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

/**
 * This step deletes a folder on the file system.
 */
@Deprecated
@ActionDescriptor(
        name = "Delete Folder (deprecated)",
        description = "This step deletes a folder on the file system."
)
public class DeleteFolder extends Action
{
    @ParameterDescriptor(description = "The path to the folder to delete.", nullable = false, out = false)
    private String folderPath;

    @ParameterDescriptor(description = "Indicates whether to fail if the path doesn't exist, True to fail, False to ignore.", defaultValueAsString = "False", out = false)
    private Boolean failIfNotExist = false;

    @ParameterDescriptor(description = "Indicates whether to fail if the folder is not empty or to delete its content, True to fail, False to delete its content.", defaultValueAsString = "False", out = false)
    private Boolean failIfNotEmpty = false;

    @ParameterDescriptor(description = "Array of file names that could not be deleted (Might be a partial list only if many files could not be deleted)", out = true, in = false)
	private String[] failedFileNames;

    /**
     * This caps how many paths are kept for the message and the output array; failedFileCount
     * still counts every failure.
     */
    private static final int MAX_FAILED_LIST_SIZE = 50;
    
	/**
	 * The count and list are instance fields that are never reset, so a reused instance
	 * accumulates failures from earlier runs.
	 */
	private int failedFileCount = 0;
	List<String> failedFilesList = new LinkedList<String>();
	
    /*
     * (non-Javadoc)
     * @see com.beldevex.platform.shared.datamodel.Action#execute()
     */
    @Override
    public Result execute()
    {
        try
        {
            File dir = new File(folderPath);

            // A path that exists but is a plain file is treated the same as a missing path.
            if (! dir.exists() || ! dir.isDirectory())
            {
                String msg = "The resource path does not point to a folder.";

                if (failIfNotExist)
                {
                    _log.error("The resource path does not point to a folder.");
                }

                return new BooleanResult(! failIfNotExist, "The resource path does not point to a folder.");
            }

            String[] dircontent = dir.list();

            // A non-empty folder fails only when failIfNotEmpty is set; otherwise its content is
            // deleted recursively below.
            if (dircontent.length != 0 && failIfNotEmpty)
            {
                String msg = "Directory is not empty.";

                if (failIfNotEmpty)
                {
                    _log.error("Directory is not empty.");
                }

                return new BooleanResult(! failIfNotEmpty, "Directory is not empty.");
            }

            _log.info("Deleting tree");
            boolean result = deltree(dir.listFiles());
            
            if (!result)
            {			
    		    StringBuilder sb = new StringBuilder();   
    		    sb.append("Failed to delete content of directory.");
    			if (failedFileCount > 0) {
    				failedFileNames = new String[failedFilesList.size()];
    				failedFileNames = failedFilesList.toArray(failedFileNames);
    				sb.append("<br/><br/>\nCould not delete the following files:");
    				for (String s: failedFileNames) {
    					sb.append("<br/>\n  " ).append( s );					
    				}
    				// Example: 60 failures list 50 paths and then "...And 10 more".
    				if (failedFileCount > MAX_FAILED_LIST_SIZE) {
    					sb.append("<br/>\n  " ).append( "...And ").append(failedFileCount - MAX_FAILED_LIST_SIZE).append( " more");
    				}		
    			}
    		    String msg = sb.toString();
    	        _log.error(msg);
    		    return new BooleanResult(false, msg);
            }
          
			// The folder itself is deleted only after all of its content has been removed
			// successfully.
			boolean isFolderDeleted = dir.delete();
			if ( ! isFolderDeleted) 
			{
				failedFileCount++;
				failedFileNames = new String[1];
				failedFileNames[0] = dir.getAbsolutePath();
		    	String msg = "Failed to delete directory.<br/><br/>\nCould not delete the following files:<br/>\n  " + dir.getAbsolutePath();
		        _log.error(msg);
		        return new BooleanResult(false, msg);
			}
        }
        
        catch (Exception ex)
        {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }

        return createResult();
    }

    /**
     * Creates a user-friendly message describing the outcome and return it as a
     * new BooleanResult.
     *
     * @return Boolean result, message is also written to the debug log.
     */
    private Result createResult()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Finished successfully: ");
        sb.append("Folder deleted at path ").append(folderPath);
        _log.debug(sb.toString());
        return new BooleanResult(true, sb.toString());
    }

    /**
     * Deletion is depth-first, so each folder's children are removed before the folder itself. It
     * continues past failures and returns false if any entry could not be deleted.
     */
    public boolean deltree(File[] entries)
    {
        boolean retVal = true;
        
        // An empty array means there is nothing to delete.
        if (entries.length == 0)
        {
            return true;
        }
        
        for(File f : entries)
        {
            if(f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
            {
                // A failed subtree still leads to an attempt to delete that folder; the attempt
                // fails while the folder is non-empty and is then counted as well.
                if(!deltree(f.listFiles()))
                {
                    _log.info("Failed to delete content of " + f.getAbsolutePath());
                    retVal = false;
                }
            }
            _log.debug("Deleting " + f.getName());
            if(!f.delete())
            {
                _log.info("Failed to delete " + f.getName());
	    		failedFileCount++;
	    		if (failedFilesList!= null && failedFilesList.size() < MAX_FAILED_LIST_SIZE) failedFilesList.add(f.getAbsolutePath());				        
                retVal = false;
            }
        }
        
        return retVal;
    }

    /*
     * Setter Methods Source
     */

    /**
     * @return  The path to the folder to delete.
     */
    public String getFolderPath()
    {
        return folderPath;
    }

    /**
     * @param folderPath The path to the folder to delete.
     */
    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }

    /**
     * @return Whether to fail if the path doesn't exist, True to fail, False to
     * ignore.
     */
    public Boolean getFailIfNotExist()
    {
        return failIfNotExist;
    }

    /**
     * @param failIfNotExist Whether to fail if the path doesn't exist, True to
     * fail, False to ignore.
     */
    public void setFailIfNotExist(Boolean failIfNotExist)
    {
        this.failIfNotExist = failIfNotExist;
    }

    /**
     * @return Whether to fail if the folder is not empty or to delete its
     * content, True to fail, False to delete its content.
     */
    public Boolean getFailIfNotEmpty()
    {
        return failIfNotEmpty;
    }

    /**
     * @param failIfNotEmpty Whether to fail if the folder is not empty or to
     * delete its content, True to fail, False to delete its content.
     */
    public void setFailIfNotEmpty(Boolean failIfNotEmpty)
    {
        this.failIfNotEmpty = failIfNotEmpty;
    }
	
	// It's needed so the action could be serialized.

    private static final long serialVersionUID = 4620845529093350496L;
}
