/*
 * Assigns a set of servers to a server type in an application environment through the superclass
 * template. createRequest chooses SET when overwriteExistingServers is true and ADD when it is
 * false. It attaches credentials only when a user name is given and passes the identifiers as a
 * de-duplicated set. processResponse reports success only when every identifier matched a server.
 * Otherwise it stores the unmatched ones in unidentifiedServers and returns a false BooleanResult.
 * Error replies are wrapped in a common failure message naming the server type, environment and
 * application.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.assignment.AssignmentChange;
import com.beldevex.platform.shared.assignment.ModifyServerTypeAssignmentResponse;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentRequest;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentResponse;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.OverwriteExistingServersDescriptor;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.UnidentifiedServersDescriptor;
import com.beldevex.platform.shared.util.results.ResultUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@ActionDescriptor(name = "Application Environment - Assign Servers", description = "Assign servers to a server type in a Beldevex ASAP application environment.", category = "Servers in Environment")
public class AssignServersAction extends AbstractServerTypeAssignmentAction
{

	/**
	 * When null, the request carries no credentials; when set, it is sent together with
	 * asapPassword.
	 */
	@ParameterDescriptor(name = "ASAP User Name", description = "The Beldevex ASAP user should be permitted to edit the environment. If no username is specified then the executing user's permissions will be used.", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "Executing User", order = 1)
	private String asapUsername;
	
	/**
	 * Read only when asapUsername is set; a null password is sent as the empty string.
	 */
	@ParameterDescriptor(name = "ASAP Password", description = "The Beldevex ASAP user's password.", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "", order = 2)
	private Password asapPassword;
	
	@ParameterDescriptor(name = "Application Name", description = "The application name.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 3)
	private String applicationName;
	
	@ParameterDescriptor(name = "Environment Name", description = "The environment name.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 4)
	private String environmentName;

	@ParameterDescriptor(name = "Server Type Name", description = "The server type name.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 5)
	private String serverTypeName;
	
	/**
	 * Copied into a HashSet in createRequest, so duplicates collapse and order is lost. A null
	 * array throws NullPointerException there, which execute reports as an internal error.
	 */
	@ParameterDescriptor(name = "Server Identifiers", description = "An array of host names, IP addresses or node IDs identifying the servers.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 6)
	private String[] serverIdentifiers;
	
	/**
	 * Unboxed in createRequest: true selects SET, false selects ADD, and null throws
	 * NullPointerException, which execute turns into an internal error result.
	 */
	@ParameterDescriptor(name = "Overwrite Existing Servers", description = "Indicates whether or not to overwrite the existing servers which are assigned to the server type. Bear in mind that assigning servers that are already assigned when this flag is set clears any existing dependencies.", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "False", order = 7)
	private Boolean overwriteExistingServers = OverwriteExistingServersDescriptor.DEFAULT_VALUE;
	
	/**
	 * Output only; processResponse overwrites it when some identifiers went unmatched, otherwise
	 * it keeps the descriptor default.
	 */
	@ParameterDescriptor(name = "Unidentified Servers", description = "An array of the given server identifiers that did not match any server in Beldevex ASAP.", hidden = false, nullable = true, in = false, out = true, defaultValueAsString = "", order = 0)
	private String[] unidentifiedServers = UnidentifiedServersDescriptor.DEFAULT_VALUE;
	
	
	@Override
	protected Result validateInputs()
	{
		// No checks are made, so execute goes straight on to build the request.
		return null;
	}
	
	@Override
	protected ServerTypeAssignmentRequest createRequest()
	{
		ServerTypeAssignmentRequest serverTypeAssignmentRequest = new ServerTypeAssignmentRequest(applicationName, environmentName, serverTypeName, overwriteExistingServers ? AssignmentChange.SET : AssignmentChange.ADD);
		
		// With no user name, no user name or password is set on the request.
		if (asapUsername != null) 
		{
			serverTypeAssignmentRequest.setAsapUsername(asapUsername);
			serverTypeAssignmentRequest.setAsapPassword(asapPassword != null ? asapPassword.getPassword() : "");
		}
		
		HashSet<String> serverIdentifiersSet = new HashSet<>();
		Collections.addAll(serverIdentifiersSet, serverIdentifiers);
		serverTypeAssignmentRequest.setServerIdentifiers(serverIdentifiersSet);
		
		return serverTypeAssignmentRequest;
	}
	
	@Override
	protected Result processResponse(ServerTypeAssignmentResponse response)
	{
		// Assumes the reply is a modify response; any other type throws ClassCastException, caught
		// by execute.
		ModifyServerTypeAssignmentResponse modifyResponse = (ModifyServerTypeAssignmentResponse) response;
		Set<String> unidentifiedServersSet = modifyResponse.getUnidentifiedServers();
		if (unidentifiedServersSet.isEmpty()) 
		{
			return createSuccessResult();
		}
		else
		{
			//There were servers that couldn't be identified.
			unidentifiedServers = unidentifiedServersSet.toArray(new String[unidentifiedServersSet.size()]);
			// Partial matching still returns false, even though the message says the remaining
			// servers were assigned.
			return new BooleanResult(false, String.format("Some of the given identifiers did not match any server in Beldevex ASAP.<br/> " +
										"The rest were assigned to server type [%s] in environment [%s] of application [%s].", serverTypeName, environmentName, applicationName));
		}
	}
	
	private BooleanResult createSuccessResult()
	{
		return new BooleanResult(true, String.format("Successfully assigned servers to server type [%s] in environment [%s] of application [%s].", serverTypeName, environmentName, applicationName));
	}
	
	/**
	 * Common first part of all three error results below.
	 */
	private String createGeneralErrorMessage()
	{
		return String.format("Failed to assign servers to server type [%s] in environment [%s] of application [%s].", serverTypeName, environmentName, applicationName);
	}
	
	@Override
	protected Result createUnexpectedErrorResult(String errorMessage)
	{
		// The server's message travels as the second argument, next to the general message.
		return ResultUtils.createInternalErrorResult(createGeneralErrorMessage(), errorMessage);
	}
	
	@Override
	protected Result createAuthenticationErrorResult(String errorMessage)
	{
		// The server's message is not passed; the result carries the user name instead, which is
		// null when none was given.
		return ResultUtils.createAuthenticationErrorResult(createGeneralErrorMessage(), asapUsername);
	}
	
	@Override
	protected Result createValidationErrorResult(String errorMessage)
	{
		// Same shape as the unexpected case, with the server's message as detail.
		return ResultUtils.createValidationErrorResult(createGeneralErrorMessage(), errorMessage);
	}
	
	
	public String getApplicationName() 
	{	return applicationName; }

	public void setApplicationName(String applicationName) 
	{	this.applicationName = applicationName; }

	public String getEnvironmentName() 
	{	return environmentName; }

	public void setEnvironmentName(String environmentName) 
	{	this.environmentName = environmentName; }

	public String getServerTypeName() 
	{	return serverTypeName; }

	public void setServerTypeName(String serverTypeName) 
	{	this.serverTypeName = serverTypeName; }

	public String getAsapUsername() 
	{	return asapUsername; }

	public void setAsapUsername(String asapUsername) 
	{	this.asapUsername = asapUsername; }

	public Password getAsapPassword() 
	{	return asapPassword; }

	public void setAsapPassword(Password asapPassword) 
	{	this.asapPassword = asapPassword; }

	public String[] getServerIdentifiers() 
	{	return serverIdentifiers; }

	public void setServerIdentifiers(String[] serverIdentifiers) 
	{	this.serverIdentifiers = serverIdentifiers; }

	public String[] getUnidentifiedServers() 
	{	return unidentifiedServers; }

	public void setUnidentifiedServers(String[] unidentifiedServers) 
	{	this.unidentifiedServers = unidentifiedServers; }

	public Boolean getOverwriteExistingServers() 
	{	return overwriteExistingServers; }

	/**
	 * Null is accepted here but cannot be unboxed later in createRequest.
	 */
	public void setOverwriteExistingServers(Boolean overwriteExistingServers)
	{	this.overwriteExistingServers = overwriteExistingServers; }

}
