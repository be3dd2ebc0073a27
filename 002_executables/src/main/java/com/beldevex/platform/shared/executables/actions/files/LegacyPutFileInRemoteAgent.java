/*
 * Pushes a local file or folder to a remote agent, all inside innerLocalPreExecution. When
 * remoteProcessExecutionNeeded is true, the source is first staged into the inherited tempFilePath
 * with executeCopyFiles; otherwise it is only checked for existence. agentIp is then resolved to
 * an agent ID, the agent is pinged, and a PUT FileTranferRequest naming the staged or original
 * path goes to the agent's FILES_TRANSFER_SERVICE. It never calls canCopy, so the overwrite flag
 * and the owner are left to the request.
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

import java.io.File;

@ActionDescriptor(name = "Put File Or Folder In Remote Agent (for legacy OS)", 
	description = "Copies a file or folder from the local agent to a path on the specified remote agent. " +
			"<BR>The destination is the new location and name of the file or folder." +
			"<BR>If the Destination path does not exist then it is created along with any missing parent folders." +
			"<BR>If the Destination path exists then the action behaves as follows:" +
			"<BR><ul>" +
				"<li>If both source and destination are files, then the destination is replaced with the source. " +
				"<li>If both source and destination are folders, then the source and destination are merged with the source taking precedence. " +
				"<li>If at any point a file is attempted to be replaced with a folder or vice versa then the action fails." +
			"</ul>", 
	category="Files / Folders")
public class LegacyPutFileInRemoteAgent extends LegacyAgentsFilesTransferAction {

	private static final long serialVersionUID = -2901485532504613950L;
	@ParameterDescriptor(description = "The path of the source file or folder on the local machine. It is advisable to use '//' as file separator.", nullable = false, out = false, order = 1)
	private String sourcePath;
	/**
	 * Either a dotted IPv4 address or an agent ID, resolved in innerLocalPreExecution.
	 */
	@ParameterDescriptor(description = "The NODE-ID of the Remote Agent", nullable = false, out = false, order = 2)
	private String agentIp;
	@ParameterDescriptor(description = "The path of the destination file or folder on the remote machine. It is advisable to use '//' as file separator.", nullable = false, out = false, order = 3)
	private String destinationPath;
	/**
	 * Boxed, with a default of true, and sent as-is in the PUT request; no local destination check
	 * uses it.
	 */
	@ParameterDescriptor(name = "Overwrite", description = "Indicates whether to overwrite file (or folder) if it is already exists in the destination path. If file (or folder) exists and the flag set to false the action will fail.", in = true, out = false, defaultValueAsString = "True")
	protected Boolean overwrite = true;
	@ParameterDescriptor(name = "Preserve Unix Mode Permissions", description = "Preserve Unix Mode Permissions of the destination", defaultValueAsString = "false", out = false)
	private boolean preserveUnixModePermissions = false;
	/**
	 * Sent with the request on both routes, including null when left empty.
	 */
	@ParameterDescriptor(name = "File Owner", description = "Sets new Unix file owner and group for the destination (Relevant only if 'Preserve Unix Mode Permissions' is set)." + 
				"<ul>Usages: " + 
				"<li>only owner (for example - 'user1')</li>" +
				"<li>only group (for example - ':group1')</li> " +
				"<li>owner & group(for example - 'user1:mygroup')</li></ul>" +
				"If left empty, attempt will be made to preserve the owner from the source file or folder.", defaultValueAsString = "Same Owner", out = false)
	String unixFileOwner = null;


	@Override
	public void innerLocalPreExecution() {
		// remoteExec decides the route for the whole method: it chooses staging here and the path
		// named in the request further down.
		boolean remoteExec = remoteProcessExecutionNeeded();

		if (remoteExec) {
			// The staged copy lives at tempFilePath, which localPostExecution deletes once the
			// action ends.
			boolean remoteCopyOk = executeCopyFiles(sourcePath,tempFilePath);
			if (!remoteCopyOk){
				setResult(new BooleanResult(false, "Cannot put file on remote agent - cannot copy source ["+sourcePath+"] to temporary directory [{installation directory}/"+tempFilePath+"]"));
				return;
			}
			_log.debug("file copied to temporary target [" + sourcePath + " to " + tempFilePath +"]");
		} else {
			// Only the direct route checks that the source exists; on the staging route, the copy
			// above is the only check.
			File file = new File(sourcePath);
			if (!file.exists()   ){
				_log.error("file ["+sourcePath+"] does not exist.");
				setResult(new BooleanResult(false, "Failed to transfer file " + sourcePath + "to agent "+ agentIp+ ". Can not access the file"));
				return;
			}
		}

		Object pingReturn = null;
		String officeID = null;
		if (agentIp.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			_log.debug("trying to get agent id by IP [" + agentIp + "].");
			officeID = CommunicationNetwork.getOfficeIDByIP(agentIp);
		}
		if (officeID == null) {
			// A failed or skipped lookup falls back to agentIp as an agent ID; an empty value is
			// refused before asking whether that ID exists.
			if (agentIp == null || agentIp.length() == 0 || !CommunicationNetwork.checkOfficeIDExist(agentIp)) {
				_log.error("could not find office id for IP [" + agentIp + "].");
				setResult(new BooleanResult(false, "Could not find office id for IP [" + agentIp + "]."));
				return;
			} else {
				officeID = agentIp;
			}
		} else {
			_log.debug("will use office id [" + officeID + "] instead of IP [" + agentIp + "].");
		}

		try {
			// Ping with a 60 * 1000 ms = 60 s timeout; a thrown exception is logged and then
			// treated like no reply.
			pingReturn = CommunicationNetwork.sendRequest(officeID, "PING", "PING", 60 * 1000L);
		} catch (Exception e) {
			_log.error("ping to agent [" + officeID + "] failed with exception.", e);
		}

		if (pingReturn == null) {
			_log.error("failed to ping agent [" + officeID + "], put file [" + sourcePath + "] is not starting.");
			setResult(new BooleanResult(false, "failed to connect remote agent: " + officeID +"."));
			return;
		}

		// Picks the staged copy when staging was used, so the request names tempFilePath rather
		// than the original source.
		String sourceFile = remoteExec ? tempFilePath : sourcePath;
		FileTranferRequest request = new FileTranferRequest(FileTranferRequest.Type.PUT, sourceFile, 
				destinationPath, overwrite, preserveUnixModePermissions, unixFileOwner);
		try {
			// The reply is cast to FileStorageResponse; a reply of another type raises
			// ClassCastException, which the catch below handles.
			FileStorageResponse response = (FileStorageResponse) CommunicationNetwork.sendRequest(officeID, "FILES_TRANSFER_SERVICE", request);
			if (response == null || !response.isStatus()) {
				Throwable e = response.getE();
				if (e != null)
					_log.error("Exception thrown from remote agent.", e);
				String generalMessage=	"Failed to transfer file [" + sourcePath + "] to agent [" + officeID + "] to location [" + destinationPath +"].";
				// The remote agent's description is appended to the general failure message.
				Result result = ResultUtils.createResult(false, generalMessage,"Error occurred on remote agent:",response.getDescription());						
				setResult(result);
			} else {
				// The success message reports the original sourcePath even when the staged copy
				// was sent.
				setResult(new BooleanResult(true, "successful file transfer to agent " + officeID + " file " + sourcePath + " to location " + destinationPath));
			}
		} catch (Exception e) {
			// Only Exception is caught here; other throwables reach the catch in
			// localPreExecution.
			_log.error("failed to execute GetFileFromRemoteAgent. ", e);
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

	/**
	 * Exposes preserveUnixModePermissions, which is passed unchanged in the PUT request.
	 */
	public boolean getPreserveUnixModePermissions() {
		return preserveUnixModePermissions;
	}

	public void setPreserveUnixModePermissions(boolean preserveUnixModePermissions) {
		this.preserveUnixModePermissions = preserveUnixModePermissions;
	}

	public String getUnixFileOwner() {
		return unixFileOwner;
	}

	public void setUnixFileOwner(String owner) {
		this.unixFileOwner = owner;
	}
}
