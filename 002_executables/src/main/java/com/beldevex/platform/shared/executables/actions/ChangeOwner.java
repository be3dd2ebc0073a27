/*
 * Changes the owner of a file or folder by passing the canonical path and the new user name to
 * GeneralLinuxUtils.chown. execute refuses to run when UtilsPack.filterOS matches windows and
 * throws for a null path. It reports a missing target as success or failure depending on
 * failIfNotExists, and otherwise makes either a recursive or a single call. A positive exit value
 * or any caught exception becomes a failure result; otherwise the result names the path.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.GeneralLinuxUtils;
import com.beldevex.platform.shared.util.linux.struct.ProcessResponse;

import java.io.File;

@ActionDescriptor(name = "Change Owner of file or folder", 
		description = "This step changes the owner of the specified file or folder. "
					+ "This step will work on Linux or Unix systems only.", 
		category = {"Security", "Files / Folders"})
public class ChangeOwner extends Action
{
	//region Properties
	
	@ParameterDescriptor(description = "The path to the file or folder to change its owner.", nullable=false, out=false)
	private String fileName;
	// Initialised from the hidden constant, so an unset parameter leaves a missing target reported
	// as success.
	@ParameterDescriptor(description = "What to do if the file or folder specified doesn't exist, True to fail, False to ignore.", defaultValueAsString = "false", out=false)
	private boolean failIfNotExists = DEFAULT_FAIL_ON_NON_EXIST_BOOL;
	@ParameterDescriptor(description = "", hidden = true)
	private static final String DEFAULT_FAIL_ON_NON_EXIST_STR = "false";
	@ParameterDescriptor(description = "", hidden = true)
	private static final boolean DEFAULT_FAIL_ON_NON_EXIST_BOOL = false;
	@ParameterDescriptor(description = "The new owner user name.", nullable=false, out=false)
	private String newOwner;
	// Ignored for a plain file; only a directory target gets the call with -R.
	@ParameterDescriptor(description = "In case the resource is a Folder, indicates whether to change the owenrship recursively.", 
							out=false, defaultValueAsString = "false")
	private boolean changeRecursively = false;
	
	//endregion Properties
	private static final long serialVersionUID = -7408442571799277296L;
	
	@Override
	public Result execute()
	{
		// validate that we are not on windows -> we can not use this step
		if(UtilsPack.filterOS("windows"))
		{
			// Joining a one-element array yields just windows, which is placed in the error text.
			String osmsg = UtilsPack.join(new String[] {"windows"},", ");
			String msg = UtilsPack.join(new String[] {"Incompatible OS. This action is NOT for ", osmsg, " OSes ."});
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		
		if ( getFileName() == null )
		{
			// A null path is thrown rather than turned into a result, so it leaves this method,
			// unlike the exceptions caught below.
			throw new RuntimeException("Bad input for action. fileName is null.");
		}
		
		File file = new File(getFileName());
		
		try
		{
			if (!file.exists())
			{
				String msg = "Target resource is missing.";
				_log.error("Target resource is missing.");
				// The success flag is the inverse of failIfNotExists; with the default false, a
				// missing target yields a successful result carrying this message.
				return new BooleanResult(!getFailIfNotExists(), "Target resource is missing.");
			}
			
			ProcessResponse pr = null;
			if ( getChangeRecursively() && file.isDirectory()){
				// getCanonicalPath resolves relative segments before the path is passed on, and
				// its IOException is reported by the catch below.
				pr = GeneralLinuxUtils.chown("-R", newOwner, file.getCanonicalPath());
			}
			else {
				pr = GeneralLinuxUtils.chown(newOwner, file.getCanonicalPath());
			}
			
			// Only a positive exit value counts as failure; zero and negative values fall through
			// to success.
			if (pr.getExitValue() > 0){
				String msg = "Error:"+pr.getError();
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
		
		file = null;
		
		return createResult();
	}
	
	private Result createResult()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("User credentials applied at path ".concat(getFileName()));
		return new BooleanResult(true, "Finished successfully: " + sb.toString());
	}

	//region getters and setters
	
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

	// The field is primitive, so the getter never returns null, and this setter needs a non-null
	// argument because it unboxes it.
	public void setFailIfNotExists(Boolean failIfNotExists)
	{
		this.failIfNotExists = failIfNotExists;
	}

	public String getNewOwner()
	{
		return newOwner;
	}

	public void setNewOwner(String newOwner)
	{
		this.newOwner = newOwner;
	}

	public void setChangeRecursively(boolean changeRecursively)
	{
		this.changeRecursively = changeRecursively;
	}

	public Boolean getChangeRecursively()
	{
		return changeRecursively;
	}
	
	//endregion getters and setters


}
