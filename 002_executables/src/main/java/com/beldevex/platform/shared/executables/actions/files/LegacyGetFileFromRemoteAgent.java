/*
 * Pulls a file or folder from a remote agent onto this machine, all inside innerLocalPreExecution.
 * It rejects wildcard sources, checks the destination with canCopy, turns agentIp into an agent
 * ID, pings that agent, and then sends an ASK FileTranferRequest to the agent's
 * FILES_TRANSFER_SERVICE. When remoteProcessExecutionNeeded is true, the file is received into the
 * inherited tempFilePath, given the requested Unix owner, and copied to the destination with
 * executeCopyFiles; otherwise it is received straight into the destination. Every exit records its
 * outcome through setResult, which execute later returns.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.communication.CommunicationNetwork;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.files.service.FileTranferRequest;
import com.beldevex.platform.shared.storage.sync.messages.FileStorageResponse;
import com.beldevex.platform.shared.util.results.ResultUtils;
import com.beldevex.platform.shared.utils.OSUtils;

import org.apache.commons.lang.StringUtils;

@ActionDescriptor(name = "Get File Or Folder From Remote Agent (for legacy OS)", 
	description = "Copies a file or folder from a path on the specified remote agent to the local agent. " +
			"<BR>The destination is the new location and name of the file or folder." +
			"<BR>If the Destination path does not exist then it is created along with any missing parent folders." +
			"<BR>If the Destination path exists then the action behaves as follows:" +
			"<BR><ul>" +
				"<li>If both source and destination are files, then the destination is replaced with the source. " +
				"<li>If both source and destination are folders, then the source and destination are merged with the source taking precedence. " +
				"<li>If at any point a file is attempted to be replaced with a folder or vice versa then the action fails." +
			"</ul>", 
	category="Files / Folders")
public class LegacyGetFileFromRemoteAgent extends LegacyAgentsFilesTransferAction {

	private static final long serialVersionUID = 7440079458638841851L;
	/**
	 * May hold either a dotted IPv4 address or an agent ID; innerLocalPreExecution works out
	 * which.
	 */
	@ParameterDescriptor(name = "Remote Agent NODE-ID", description = "The NODE-ID of the Remote Agent", nullable = false, out = false, order = 1)
	private String agentIp;
	@ParameterDescriptor(description = "The path of the source file or folder on the Remote machine. It is advisable to use '//' as file separator.", nullable = false, out = false, order = 2)
	private String sourcePath;
	@ParameterDescriptor(description = "The path of the destination file or folder on the local machine. It is advisable to use '//' as file separator.", nullable = false, out = false, order = 3)
	private String destinationPath;
	/**
	 * Boxed, with a default of true; it is passed to canCopy and into the transfer request.
	 */
	@ParameterDescriptor(name = "Overwrite", description = "Indicates whether to overwrite file (or folder) if it is already exists in the destination path. If file (or folder) exists and the flag set to false the action will fail.", in = true, out = false, defaultValueAsString = "True")
	protected Boolean overwrite = true;

	@ParameterDescriptor(name = "Preserve Unix Mode Permissions", description = "Preserve Unix Mode Permissions of the destination", defaultValueAsString = "false", out = false)
	private boolean preserveUnixModePermissions = false;
	/**
	 * When the transfer is staged in a remote process, this owner is applied locally to the staged
	 * copy rather than sent with the request.
	 */
	@ParameterDescriptor(name = "File Owner", description = "Sets new Unix file owner and group for the destination (Relevant only if 'Preserve Unix Mode Permissions' is set)." + 
					"<ul>Usages: " +
					"<li>only owner (for example - 'user1')</li>" +
					"<li>only group (for example - ':group1')</li> " +
					"<li>owner & group(for example - 'user1:mygroup')</li></ul>" +
					"If left empty, attempt will be made to preserve the owner from the source file or folder.", defaultValueAsString = "Same Owner", out = false)
	String unixFileOwner = null;


	@Override
	protected void innerLocalPreExecution() {
		if(sourcePath.contains("?") || sourcePath.contains("*")) {
			String message = new StringBuilder().append("Source path [")
					   .append(sourcePath).append("] may not contain '?' or '*' ")
					   .append("characters - wildcards are not supported.").toString();  
			_log.error(message);
			setResult(new BooleanResult(false, message));
			return;
		}
		// With overwrite true this check always passes; otherwise an existing destination stops
		// the action here.
		if (! canCopy(destinationPath, overwrite)) {
			String msg ="File: '"+ destinationPath +"' already exists and can not be overwritten.";
			_log.error(msg);
			setResult(new BooleanResult(false, msg));
			return;
		}
		Object pingReturn = null;
		String officeID = null;
		if (agentIp.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			_log.debug("trying to get agent id by IP [" + agentIp + "].");
			officeID = CommunicationNetwork.getOfficeIDByIP(agentIp);
		}
		// Reached when the IP lookup found nothing or agentIp was not an IP; the raw value is then
		// accepted only if it exists as an agent ID.
		if (officeID == null) {
			if (!CommunicationNetwork.checkOfficeIDExist(agentIp)) {
				_log.error("could not find Agent id for IP [" + agentIp + "].");
				setResult(new BooleanResult(false, "could not find Agent id for IP [" + agentIp + "]."));
				return;
			} else {
				officeID = agentIp;
			}
		} else {
			_log.debug("will use Agent id [" + officeID + "] instead of IP [" + agentIp + "].");
		}

		try {
			// Liveness check with a 60 * 1000 ms = 60 s timeout; an exception is logged and then
			// handled like a null reply below.
			pingReturn = CommunicationNetwork.sendRequest(officeID, "PING", "PING", 60 * 1000L);
		} catch (Exception e) {
			_log.error("ping to agent [" + officeID + "] failed with exception.", e);
		}

		if (pingReturn == null) {
			_log.error("failed to ping agent [" + officeID + "], get file [" + sourcePath + "] is not starting.");
			setResult(new BooleanResult(false, "failed to connect remote agent: " + officeID +"."));
			return;
		}

		// When remoteExec is true, the owner is withheld from the request because it is applied
		// afterwards to the staged copy by changeFileOwner.
		boolean remoteExec = remoteProcessExecutionNeeded();
		// a remote process first receives the file into the temporary path and copies it to the destination afterwards
		FileTranferRequest request = new FileTranferRequest(FileTranferRequest.Type.ASK, sourcePath, 
				remoteExec ? tempFilePath : destinationPath, 
						overwrite, preserveUnixModePermissions, remoteExec ? null : unixFileOwner);
		try {
			// The reply is cast to FileStorageResponse; a reply of another type would raise
			// ClassCastException, which the catch below handles as an Exception.
			FileStorageResponse response = (FileStorageResponse) CommunicationNetwork.sendRequest(officeID, "FILES_TRANSFER_SERVICE", request);
			if (response == null || !response.isStatus()) {
				Throwable e = response.getE();
				if (e != null)
					_log.error("Exception thrown from remote agent.", e);
				String generalMessage=	"Failed to transfer file [" + sourcePath + "] from agent [" + agentIp + "] to location [" + destinationPath +"].";
				// The remote agent's description is folded into the failure result after the
				// general message.
				Result result = ResultUtils.createResult(false, generalMessage,"Error occurred on remote agent:",response.getDescription());						
				setResult(result);
			} else {
				// The owner change happens only for a staged copy, a non-blank owner and a Unix
				// local OS, and it must succeed before the copy to the destination.
				if (remoteExec && !StringUtils.isBlank(unixFileOwner) && OSUtils.isUnix()) {
					boolean didOwnerChanged = changeFileOwner(unixFileOwner, tempFilePath);
					if (!didOwnerChanged) {
						setResult(new BooleanResult(false, "Cannot get file [] from remote agent [] .<br>Reason: failed to change the owner of temporary file [" + tempFilePath + "] to [" + unixFileOwner + "]"));
						return;
					}
				}

				// Short-circuits to true when no staging was used. Otherwise the staged copy is
				// copied to the destination, and the base class deletes tempFilePath in
				// post-execution.
				boolean remoteCopyOk = !remoteExec || executeCopyFiles(tempFilePath, destinationPath);
				if (!remoteCopyOk) setResult(new BooleanResult(false, "Cannot copy transferred file from temporary path ["+tempFilePath+"] to destination target ["+destinationPath+"]"));
				else setResult(new BooleanResult(true, "Successful file transfer from agent " + officeID + " file " + sourcePath + " to location "+destinationPath));
			}
		} catch (Exception e) {
			_log.error("failed to execute GetFileFromRemoteAgent. ", e);
			// Only Exception is caught here; other throwables reach the catch in
			// localPreExecution.
			setResult(new BooleanResult(false, e.getMessage(), e));
		}

	}

	public String getAgentIp() {
		return agentIp;
	}

	public void setAgentIp(String agentIp) {
		this.agentIp = agentIp;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}
	public Boolean getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(Boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getUnixFileOwner() {
		return unixFileOwner;
	}

	public void setUnixFileOwner(String owner) {
		this.unixFileOwner = owner;
	}
}
