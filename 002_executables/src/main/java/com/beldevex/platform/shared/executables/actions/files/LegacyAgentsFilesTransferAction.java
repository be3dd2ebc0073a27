/*
 * Shared base for the legacy agent file transfer actions, where all the work happens in
 * pre-execution. localPreExecution sets a fresh tempFilePath and then calls the subclass's
 * innerLocalPreExecution, which records its outcome with setResult. execute only returns that
 * stored result, and localPostExecution deletes whatever sits at tempFilePath. Each protected
 * helper builds a nested action (copy, existence check or owner change), gives it this action's
 * credentials, runs it through ActionExecutionState.Execute.exec and reduces its outcome to a
 * boolean.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.ActionExecutionState;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.ChangeOwner;
import com.beldevex.platform.shared.executables.evaluators.FileExistanceEvaluator;
import com.beldevex.platform.shared.files.service.FileTransferCommunicationService;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;

public abstract class LegacyAgentsFilesTransferAction extends Action {

	/**
	 * Relative staging path, reassigned on every localPreExecution and shared with subclasses;
	 * java.io.File resolves it against the working directory when it is cleaned up.
	 */
	protected String tempFilePath;

	/**
	 * Does no work of its own: it returns the result stored earlier, either by
	 * innerLocalPreExecution or by the failure branch of localPreExecution.
	 */
	public final Result execute() {
		return getResult();
	}

	@Override
	public final void localPreExecution() throws ParametersException {
		try {
			// The action ID plus the current millisecond keeps runs of the same action apart; for
			// example, ID 7 at clock reading 1234 gives
			// files_temp/NimiActions/AgentFileTransfer_7_1234.
			tempFilePath = "files_temp/NimiActions/AgentFileTransfer_" + getActionID() + "_" + System.currentTimeMillis();
			innerLocalPreExecution();
		} catch (Throwable t) {
			_log.error("Exception caught during AgentsFilesTransferAction.localPreExecution() : " + t, t);
			Result r = new BooleanResult(false, "Error occurred during action execution: " + t.getMessage(), t);
			setResult(r);
		}
	}

	/**
	 * Runs after tempFilePath is set; implementations report success or failure only through
	 * setResult.
	 */
	protected abstract void innerLocalPreExecution();
	
	/**
	 * Returns true only when the nested copy both ran and reported a true result; a failed run, a
	 * false result or any throwable gives false after logging.
	 */
	protected boolean executeCopyFiles(String sourcePath, String targetPath) {
		_log.info("the action should run on a remote process. copy files to temporary dir in a remote process and then execute the Nimi transfer on local process");
		com.beldevex.platform.shared.executables.actions.CopyFileOrFolder copyFileOrFolder = new com.beldevex.platform.shared.executables.actions.CopyFileOrFolder();
		try {
			copyFileOrFolder.initialize();
			copyFileOrFolder.setCredentialsUsername(getCredentialsUsername());
			copyFileOrFolder.setCredentialsPassword(getCredentialsPassword());
			copyFileOrFolder.setSourcePath(sourcePath);
			copyFileOrFolder.setTargetPath(targetPath);
			boolean copyFileExecResult = ActionExecutionState.Execute.exec(copyFileOrFolder); 
			if (!copyFileExecResult || !copyFileOrFolder.getResult().isResult()) {
				if (copyFileOrFolder.getResult().getException() != null){
					_log.warn("copy files action result: "+copyFileOrFolder.getResult().getDescription(), copyFileOrFolder.getResult().getException());
				}
				else{
					_log.info("copy files action result: "+copyFileOrFolder.getResult().getDescription());
				}
				return false;
			}
		} catch (Throwable t) {
			_log.error("cannot copy files. source [" + sourcePath + "] target [" + targetPath + "]", t);
			return false;
		}
		_log.debug("file " + sourcePath + " copied to path - [installation dir]/" + targetPath);
		return true;
	}
	
	
	
	
	/**
	 * A true overwrite skips every check. Otherwise a local run asks
	 * FileTransferCommunicationService, and a remote run asks a FileExistanceEvaluator set to
	 * expect the path absent and returns its result; a reported exception or a thrown error counts
	 * as cannot copy.
	 */
	protected boolean canCopy(String destinationPath, boolean overwrite) {
		if (overwrite) return true;
		if (!remoteProcessExecutionNeeded()) return FileTransferCommunicationService.canCopy(destinationPath, overwrite);
		FileExistanceEvaluator fileExistanceEvaluator = new FileExistanceEvaluator();
		try {
			fileExistanceEvaluator.initialize();
			fileExistanceEvaluator.setCredentialsUsername(getCredentialsUsername());
			fileExistanceEvaluator.setCredentialsPassword(getCredentialsPassword());
			fileExistanceEvaluator.setShouldExist(false);
			fileExistanceEvaluator.setFileOrFolderPath(destinationPath);
			boolean execResult = ActionExecutionState.Execute.exec(fileExistanceEvaluator); 
			if (execResult) {
				if (fileExistanceEvaluator.getResult().getException() != null) {
					_log.error("exception occurred while trying to evaluate whether file exists  ", fileExistanceEvaluator.getResult().getException());
					return false;
				}
				_log.info("existence result: " + fileExistanceEvaluator.getResult().getDescription());
				return fileExistanceEvaluator.getResult().isResult();
			}
			_log.warn("cannot evaluate whether file [" + destinationPath + "] exist");
		} catch(Throwable t) {
			_log.error("cannot evaluate whether file [" + destinationPath + "] exist", t);
			return false;
		}
		
		_log.debug("file "+destinationPath+" exists");
				   
		return true;
	}
	
	/**
	 * The owner change is recursive and fails when the file is missing; a failed run, an exception
	 * in the result or a throwable all give false, and otherwise the nested result decides.
	 */
	protected boolean changeFileOwner(String newOwner, String fileToChange) {
		try
		{
			ChangeOwner changeOwnerAction = new ChangeOwner();
			changeOwnerAction.initialize();
			changeOwnerAction.setCredentialsUsername(getCredentialsUsername());
			changeOwnerAction.setCredentialsPassword(getCredentialsPassword());

			changeOwnerAction.setNewOwner(newOwner);
			changeOwnerAction.setChangeRecursively(true);
			changeOwnerAction.setFailIfNotExists(true);
			changeOwnerAction.setFileName(fileToChange);
			
			boolean execResult = ActionExecutionState.Execute.exec(changeOwnerAction);
			
			if (!execResult)
			{
				_log.warn("cannot change file owner. file [" + fileToChange + "]. owner [" + newOwner + "]");
				return false;
			}
			if (changeOwnerAction.getResult().getException() != null)
			{
				_log.error("exception occurred while trying to change file's owner.", changeOwnerAction.getResult().getException());
				return false;
			}
			_log.info("change owner result: " + changeOwnerAction.getResult().getDescription());
			return changeOwnerAction.getResult().isResult();
		} catch (Throwable t)
		{
			_log.error("cannot change file owner. file [" + fileToChange + "]. owner [" + newOwner + "]", t);
			return false;
		}
	}

	/**
	 * Removes the staging path, either a folder with its contents or a single file; errors are
	 * only logged, so cleanup never alters the stored result.
	 */
	@Override
	public final void localPostExecution() throws ParametersException {
		try {
			File f = new File(tempFilePath);
			if (f.exists()) {
				if(f.isDirectory())
					FileUtils.deleteFolder(f);
				else
					FileUtils.deleteFile(f);
				
				_log.info("file " + f.getAbsolutePath() + " was deleted");
			}
		} catch (Throwable t) {
			_log.warn("cannot delete temporary file " + tempFilePath, t);
		}
	}
}
