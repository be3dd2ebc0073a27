/*
 * Sets or clears write permission on a file or folder through File.setWritable, where read-only
 * means not writable. execute resolves the path into the file field and reports a missing target
 * as success or failure according to failIfNotExists. It then treats a file, a directory and
 * anything else differently; for a recursive directory request it walks the tree with
 * setRecursive. The file field is cleared before the success result is built.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;

//region ChangeReadOnly Annotations

@ActionDescriptor(name = "Change Read Only mode of file or folder", 
description = "This step sets the Read Only flag on a file or folder.", 
category = "Files / Folders")
//endregion ChangeReadOnly Annotations
public class ChangeReadOnly extends Action
{
	//region Public properties
	
	@ParameterDescriptor(description = "The path to the file or folder to set the read-only flag on.", nullable=false, out=false)
	private String fileName;
	@ParameterDescriptor(description = "What to do if the file or folder doesn't exist, True to fail, False to ignore.", defaultValueAsString = "True", out=false)
	private Boolean failIfNotExists = true;
	@ParameterDescriptor(description = "Set or unset the read only flag of the file or folder, True to set, False to unset.", defaultValueAsString = "True", out=false)
	private Boolean readOnlyMode = true;
	@ParameterDescriptor(description = "In case the resource is a Folder, indicates whether to change the read-only flag recursively.", 
							defaultValueAsString = "False", out=false)
	private Boolean changeRecursively = false;
	/**
	 * Holds the resolved target only during execute: it is set at the start and reset to null
	 * after a successful run.
	 */
	@ParameterDescriptor(description = "This is internal variable.", hidden = true)
	private java.io.File file;
	
	//endregion Public properties
	
	private static final long serialVersionUID = -6076739770799773595L;

	//region Action execute
	/**
	 * This is the heart of our action. Here we actually perform the set
	 * read-only flag over the given resource (file or folder).
	 */
	@Override
	public Result execute()
	{	
		try
		{
			file = new File(fileName);
			
			if (!file.exists())
			{
				String msg = "Target is missing";
				_log.error("Target is missing");
				// Returns success when failIfNotExists is false; with the default true, a missing
				// target is reported as a failure.
				return new BooleanResult(!failIfNotExists, "Target is missing");
			}
			
			if ( file.isFile() ) {
				// A read-only value of true maps to setWritable(false), and false maps to
				// setWritable(true).
				file.setWritable(!readOnlyMode);
				_log.info("Set Read-Only on " + file.getName());
			}
			else if ( file.isDirectory() ) {
				if ( changeRecursively ){
					_log.info(UtilsPack.join(new String[] { "Recusively applying Read-Only=", readOnlyMode.toString(), " on tree", file.getName() }));
					// In recursive mode the flag is applied to the entries below the folder
					// through setRecursive.
					setRecursive(file.listFiles(), readOnlyMode);
				}
				else {
					_log.info(UtilsPack.join(new String[] { "Applying Read-Only=", readOnlyMode.toString(), " on tree", file.getName() }));
					// Without recursion only the folder's own flag changes and its contents are
					// untouched.
					file.setWritable(!readOnlyMode);
				}	
			}
			else {
				// Reached for paths that exist but which File reports as neither a regular file
				// nor a directory.
				String msg = "Target is not a directory and not a file " + file.getName();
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
		
		// Cleared here only on success; the early returns leave the last resolved File in the
		// field.
		file = null;
		
		return createResult();
	}
	
	
	// region Create Result
	
	private Result createResult()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Target read-only status updated to " + readOnlyMode);
		
		return new BooleanResult(true, "Finished successfully: " + sb.toString());
	}
	// endregion Create Result
	//endregion Action execute
	
	// region Support Methods
	
	private void setRecursive(File[] files, boolean readonly)
	{
		// listFiles() returns null for directories that cannot be read
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				// Recursion goes depth first, so each nested directory's contents are handled
				// before that directory's own flag is set.
				setRecursive(file.listFiles(), readonly);
				file.setWritable(!readonly);
			}
			else
			{
				file.setWritable(!readonly);
			}
		}
	}
	
	// endregion Support Methods
	
	
	//region Getters and Setters 
	
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public Boolean getFailIfNotExists()
	{
		return failIfNotExists;
	}

	public void setFailIfNotExists(Boolean failIfNotExists)
	{
		this.failIfNotExists = failIfNotExists;
	}

	public Boolean getChangeRecursively()
	{
		return changeRecursively;
	}

	public void setChangeRecursively(Boolean changeRecursively)
	{
		this.changeRecursively = changeRecursively;
	}

	public Boolean getReadOnlyMode()
	{
		return readOnlyMode;
	}

	public void setReadOnlyMode(Boolean isReadOnly)
	{
		this.readOnlyMode = isReadOnly;
	}
	
	//endregion 
}
