/*
 * Runs a fixed template for server type assignment actions, while subclasses supply the inputs
 * check, the request and the conversion of replies into a Result. execute is final, so the order
 * never changes: validate, create, send, then processError or processResponse. Any Exception along
 * the way, including a failed send or an unknown error type, becomes an internal error result.
 * That result names the exception class and message.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment;

import com.beldevex.platform.shared.assignment.ServerTypeAssignmentErrorMessage;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentRequest;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentResponse;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.results.ResultUtils;

public abstract class AbstractServerTypeAssignmentAction extends Action
{

	@Override
	public final Result execute()
	{
		try 
		{
			_log.info("Validating inputs...");
			// A non-null result from validateInputs stops here and is returned unchanged; null
			// means carry on.
			Result validationResult = validateInputs();
			if (validationResult != null) 
			{
				return validationResult;
			}
			
			_log.info("Creating request...");
			ServerTypeAssignmentRequest serverTypeAssignmentRequest = createRequest();
			
			_log.info("Sending request...");
			ServerTypeAssignmentResponse response = ServerTypeAssignmentRequestSender.send(serverTypeAssignmentRequest);
			
			// An error message takes precedence; processResponse runs only when it is null.
			if (response.getErrorMessage() != null) 
			{
				_log.error("Received error message: " + response.getErrorMessage());
				return processError(response.getErrorMessage());
			}
			
			_log.info("Processing response...");
			return processResponse(response);
			
		} 
		catch (Exception e) 
		{
			_log.error("Exception caught during server type assignment action execution.", e);
			// For a failed send this reads "RuntimeException: Failed to send request.", because
			// the sender wraps the cause in that exception.
			return ResultUtils.createInternalErrorResult(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}
	

	private Result processError(ServerTypeAssignmentErrorMessage errorMessage)
	{
		// Each known error type maps to its subclass factory. Any other type throws a
		// RuntimeException, which is still inside execute's try and so becomes an internal error
		// result.
		switch (errorMessage.getType()) {
		
		case UNEXPECTED:
			return createUnexpectedErrorResult(errorMessage.getMessage());
			
		case AUTHENTICATION:
			return createAuthenticationErrorResult(errorMessage.getMessage());
			
		case VALIDATION:
			return createValidationErrorResult(errorMessage.getMessage());
			
		default:
			throw new RuntimeException("Unhandled error message type: " + errorMessage.getType());
		}
	}

	
	protected abstract Result validateInputs();
	protected abstract ServerTypeAssignmentRequest createRequest();
	protected abstract Result processResponse(ServerTypeAssignmentResponse response);
	
	protected abstract Result createUnexpectedErrorResult(String errorMessage);
	protected abstract Result createAuthenticationErrorResult(String errorMessage);
	protected abstract Result createValidationErrorResult(String errorMessage);
}
