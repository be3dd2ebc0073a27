/*
 * Sends a server type assignment request through AgentToDMRequestSender, casts the reply to
 * ServerTypeAssignmentResponse and logs both. Any Exception while sending is logged and rethrown
 * as a RuntimeException with the cause attached. The action template's catch then turns it into an
 * internal error result.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment;

import com.beldevex.platform.shared.assignment.ServerTypeAssignmentRequest;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentResponse;
import com.beldevex.platform.shared.communication.AgentToDMRequestSender;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerTypeAssignmentRequestSender
{

	private static final Logger _log = LoggerFactory.getLogger(ServerTypeAssignmentRequestSender.class);
	
	/**
	 * Sends a {@link ServerTypeAssignmentRequest} and returns the
	 * corresponding {@link ServerTypeAssignmentResponse}.
	 * <p>
	 * Note: The request is sent to the DM.
	 */
	public static ServerTypeAssignmentResponse send(ServerTypeAssignmentRequest request)
	{
		_log.info("Sending request: " + request);
		try {
			Serializable serializable = AgentToDMRequestSender.send(request);
			_log.info("Response received: " + serializable);
			// A reply of another type throws ClassCastException, which the catch below also wraps.
			return (ServerTypeAssignmentResponse) serializable;
			
		} catch (Exception e) {
			String message = "Failed to send request.";
			_log.error(message, e);
			throw new RuntimeException(message, e);
		}
	}
}
