package com.beldevex.platform.shared.communication;

import com.beldevex.platform.shared.flowcontrol.FlowManager;
import com.beldevex.platform.shared.flowcontrol.LocalFlowController;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentToDMRequestSender {
    private static final Logger _log = LoggerFactory.getLogger(AgentToDMRequestSender.class);
    /**
     * Sent as the service id, so the request targets no particular service on the super node.
     */
    private static final String NO_SERVICE_ID = "NO_SERVICE";
    /**
     * sends the request msg to the super node of the execution network device, and waits for the reply
     * This is a BLOCKING call! It will not return until a reply arrives.
     * @param request what to send
     * @return the reply message
     * @exception com.beldevex.platform.shared.communication.CommunicationException communication problem
     * @exception InterruptedException communication problem
     * @exception NullPointerException if the request is null
     */
    public static Serializable send( SynchronousRequest request) throws CommunicationException, InterruptedException {
        if (request == null) {
            throw new NullPointerException("Request is null.");
        }

        // The flow controller of the current flow supplies the device id, so this must run where a
        // flow controller is set up.
        LocalFlowController myFlowController = FlowManager.getMyFlowController();
        String executionNetworkDeviceId = myFlowController.getExecutionNetworkDeviceId();
        _log.info("Sending request and awaiting reply...");
        // Blocks until the super node replies; the cast fails with ClassCastException if the reply
        // is not Serializable.
        Serializable response = (Serializable) CommunicationNetwork.sendRequestToSuperNode(executionNetworkDeviceId,
                NO_SERVICE_ID, request);
        _log.info("Response received.");
        return response;
    }
}
