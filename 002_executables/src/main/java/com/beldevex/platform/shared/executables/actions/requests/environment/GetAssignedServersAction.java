/*
 * Reads which servers are assigned to a server type in an application environment, using the
 * superclass template with a GET request. Credentials are attached only when a user name is given.
 * processResponse expects a get response and copies its assigned IPs, names and node IDs into
 * three output arrays. It then reports success for any reply without an error. Error replies are
 * wrapped in a common failure message naming the server type, environment and application.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.assignment.AssignmentChange;
import com.beldevex.platform.shared.assignment.GetServerTypeAssignmentResponse;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentRequest;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentResponse;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.results.ResultUtils;

import java.util.ArrayList;

@ActionDescriptor(name = "Application Environment - Get Assigned Servers", description = "Retrieve assigned servers of a server type in a Beldevex ASAP application environment.", category = "Servers in Environment")
public class GetAssignedServersAction extends AbstractServerTypeAssignmentAction
{

	@ParameterDescriptor(name = "Application Name", description = "The application name.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 3)
	private String applicationName;
	
	@ParameterDescriptor(name = "Environment Name", description = "The environment name.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 4)
	private String environmentName;

	@ParameterDescriptor(name = "Server Type Name", description = "The server type name.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 5)
	private String serverTypeName;

	/**
	 * When null, the request carries no credentials; when set, it is sent with asapPassword.
	 */
	@ParameterDescriptor(name = "ASAP User Name", description = "The Beldevex ASAP user should be permitted to edit the environment. If no username is specified then the executing user's permissions will be used.", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "Executing User", order = 1)
	private String asapUsername;
	
	/**
	 * Read only with a user name; null is sent as the empty string.
	 */
	@ParameterDescriptor(name = "ASAP Password", description = "The Beldevex ASAP user's password.", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "", order = 2)
	private Password asapPassword;
	
	/**
	 * The three output arrays start as null and are all filled by updateOutput from one reply.
	 */
	@ParameterDescriptor(name = "Server IPs", description = "An array of IP addresses identifying the servers.", hidden = false, nullable = true, in = false, out = true, defaultValueAsString = "", order = 1)
	private String[] serverIps;

	@ParameterDescriptor(name = "Server Names", description = "An array of host names identifying the servers.", hidden = false, nullable = true, in = false, out = true, defaultValueAsString = "", order = 2)
	private String[] serverNames;
	
	@ParameterDescriptor(name = "Server Node Ids", description = "An array of node ids uniquely identifying the servers.", hidden = false, nullable = true, in = false, out = true, defaultValueAsString = "", order = 3)
	private String[] serverNodeIds;
	
	
	@Override
	protected Result validateInputs()
	{
		// No checks are made, so execute goes straight on to build the request.
		return null;
	}
	
	@Override
	protected ServerTypeAssignmentRequest createRequest()
	{
		// The request carries no server identifiers; GET only names the server type location.
		ServerTypeAssignmentRequest serverTypeAssignmentRequest = new ServerTypeAssignmentRequest(applicationName, environmentName, serverTypeName, AssignmentChange.GET);
		
		if (asapUsername != null) 
		{
			serverTypeAssignmentRequest.setAsapUsername(asapUsername);
			serverTypeAssignmentRequest.setAsapPassword(asapPassword != null ? asapPassword.getPassword() : "");
		}
		
		return serverTypeAssignmentRequest;
	}
	
	@Override
	protected Result processResponse(ServerTypeAssignmentResponse response)
	{
		// Assumes a get response; any other type throws ClassCastException, which execute reports
		// as an internal error.
		GetServerTypeAssignmentResponse getResponse = (GetServerTypeAssignmentResponse) response;
		updateOutput(getResponse);
		// Success is returned even when all three arrays come back empty.
		return createSuccessResult();
	}
	
	
	/**
	 * Each list is copied into a new array of its own size, so an empty list gives an empty array,
	 * not null. The arrays line up index by index only if the reply's lists do.
	 */
	private void updateOutput(GetServerTypeAssignmentResponse getResponse) 
	{
		ArrayList<String> assignedServerIps = getResponse.getAssignedServerIps();
		serverIps = assignedServerIps.toArray(new String[assignedServerIps.size()]);
		ArrayList<String> assignedServerNames = getResponse.getAssignedServerNames();
		serverNames = assignedServerNames.toArray(new String[assignedServerNames.size()]);
		ArrayList<String> assignedServerNodeIds = getResponse.getAssignedServerNodeIds();
		serverNodeIds = assignedServerNodeIds.toArray(new String[assignedServerNodeIds.size()]);
	}
	

	private BooleanResult createSuccessResult()
	{
		return new BooleanResult(true, String.format("Successfully retrieved assigned servers for server type [%s] in environment [%s] of application [%s].", serverTypeName, environmentName, applicationName));
	}
	
	/**
	 * Common first part of every error result below.
	 */
	private String createGeneralErrorMessage()
	{
		return String.format("Failed to retrieve assigned servers for server type [%s] in environment [%s] of application [%s].", serverTypeName, environmentName, applicationName);
	}
	
	@Override
	protected Result createUnexpectedErrorResult(String errorMessage)
	{
		// Passes the server's message as detail after the general message.
		return ResultUtils.createInternalErrorResult(createGeneralErrorMessage(), errorMessage);
	}
	
	@Override
	protected Result createAuthenticationErrorResult(String errorMessage)
	{
		// Passes the user name instead of the server's message; it is null when none was given.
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
	{ 	return environmentName; }

	public void setEnvironmentName(String environmentName) 
	{	this.environmentName = environmentName; }

	public String getServerTypeName() 
	{	return serverTypeName; }

	public void setServerTypeName(String serviceName) 
	{	this.serverTypeName = serviceName; }

	public String[] getServerIps() 
	{	return serverIps; }

	public void setServerIps(String[] serverIps) 
	{	this.serverIps = serverIps; }

	public String[] getServerNames() 
	{ 	return serverNames; }

	public void setServerNames(String[] serverNames) 
	{	this.serverNames = serverNames; }

	public String[] getServerNodeIds() 
	{	return serverNodeIds; }

	public void setServerNodeIds(String[] serverNodeIds) 
	{	this.serverNodeIds = serverNodeIds; }

	public String getAsapUsername() 
	{	return asapUsername; }

	public void setAsapUsername(String asapUsername) 
	{	this.asapUsername = asapUsername; }

	public Password getAsapPassword() 
	{	return asapPassword; }

	public void setAsapPassword(Password asapPassword) 
	{	this.asapPassword = asapPassword; }

}
