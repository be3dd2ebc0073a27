package com.beldevex.platform.shared.userinput;

import com.beldevex.platform.shared.communication.CommunicationException;
import com.beldevex.platform.shared.communication.CommunicationNetwork;
import com.beldevex.platform.shared.flowcontrol.FlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user at the center: the request goes to the super node, which shows it to the user, and
 * the answer comes back in the type {@link InputRequestType} names for the request.
 */
public class UserInputManager {
    private static final Logger _log = LoggerFactory.getLogger(UserInputManager.class);

    public static final String SERVICE_ID = "USER_INPUT";

    /**
     * Sends the request and waits for the user's answer. This is a blocking call. Returns null when
     * the request could not be delivered or answered.
     */
    public static Object requestUserInput(InputRequest request) {
        // The message names this flow's execution device as its sender and the super node as its
        // receiver.
        String deviceId = FlowManager.getMyFlowController().getExecutionNetworkDeviceId();
        _log.info("Requesting user input [" + request.getType() + "]...");
        try {
            // Only CommunicationException is turned into null here; any other exception from send
            // reaches the caller.
            Object answer = CommunicationNetwork.send(
                    new CommunicationNetwork.Message(deviceId, CommunicationNetwork.SUPER_NODE, SERVICE_ID, request), 0);
            _log.info("User input received.");
            return answer;
        } catch (CommunicationException e) {
            _log.error("Failed to receive user input.", e);
            return null;
        }
    }
}
