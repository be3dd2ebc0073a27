package com.beldevex.platform.shared.communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's link to its execution network. Every request goes, Java-serialized over a socket, to
 * the super node (the execution server) whose address the system properties
 * {@value #HOST_PROPERTY} (default {@value #DEFAULT_HOST}) and {@value #PORT_PROPERTY} (default
 * {@value #DEFAULT_PORT}) give; a request for another agent is passed on by the super node.
 * One connection carries one {@link Message} and its {@link Reply}.
 */
public class CommunicationNetwork {
    private static final Logger _log = LoggerFactory.getLogger(CommunicationNetwork.class);

    public static final String HOST_PROPERTY = "beldevex.supernode.host";
    public static final String PORT_PROPERTY = "beldevex.supernode.port";
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 47011;

    /** The target of a message meant for the super node itself. */
    public static final String SUPER_NODE = "SUPER_NODE";
    /** Super node services: look-ups of the agent network. */
    public static final String OFFICE_ID_BY_IP_SERVICE = "OFFICE_ID_BY_IP";
    public static final String OFFICE_ID_EXISTS_SERVICE = "OFFICE_ID_EXISTS";

    /**
     * Bounds only the connect; the reply wait is set per call by timeoutMs.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    /**
     * Returns the office id (node id) of the agent with the given IP, or null when no agent has it
     * or the super node can't be reached.
     */
    public static String getOfficeIDByIP(String ip) {
        try {
            // Timeout 0 waits for ever. A failure gives null, just as an unknown IP does.
            return (String) send(new Message(null, SUPER_NODE, OFFICE_ID_BY_IP_SERVICE, ip), 0);
        } catch (CommunicationException e) {
            _log.error("Cannot look up the office id of IP [" + ip + "]", e);
            return null;
        }
    }

    /**
     * Returns whether an agent with the given office id is known to the super node; false also
     * when the super node can't be reached.
     */
    public static boolean checkOfficeIDExist(String officeId) {
        try {
            // A null or non-Boolean body counts as false, as does any failure.
            return Boolean.TRUE.equals(send(new Message(null, SUPER_NODE, OFFICE_ID_EXISTS_SERVICE, officeId), 0));
        } catch (CommunicationException e) {
            _log.error("Cannot check office id [" + officeId + "]", e);
            return false;
        }
    }

    /**
     * Sends the request to a service of the agent with the given office id and waits for its reply.
     */
    public static Object sendRequest(String officeId, String serviceId, Serializable request) throws CommunicationException {
        // 0 means no read timeout: blocks until the reply comes.
        return sendRequest(officeId, serviceId, request, 0);
    }

    /**
     * Sends the request to a service of the agent with the given office id and waits at most
     * timeoutMs for its reply (0 waits for ever).
     */
    public static Object sendRequest(String officeId, String serviceId, Serializable request, long timeoutMs) throws CommunicationException {
        // The sender is null; the super node passes the message on to officeId.
        return send(new Message(null, officeId, serviceId, request), timeoutMs);
    }

    /**
     * Sends the request of the given execution network device to the super node and waits for its
     * reply. This is a blocking call.
     */
    public static Object sendRequestToSuperNode(String deviceId, String serviceId, SynchronousRequest request) throws CommunicationException {
        // Always blocking (timeout 0).
        return send(new Message(deviceId, SUPER_NODE, serviceId, request), 0);
    }

    /**
     * Sends one message to the super node and returns the body of its reply.
     */
    public static Object send(Message message, long timeoutMs) throws CommunicationException {
        // Read on every call, so changed properties apply to the next send; a port that is not a
        // number falls back to the default.
        String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        // The guard avoids building the string when debug is off.
        if (_log.isDebugEnabled()) {
            _log.debug("Sending [" + message.getServiceId() + "] to [" + message.getTarget() + "] through super node " + host + ":" + port);
        }
        // One socket per message; try-with-resources closes it and its streams on every path.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            // 0 disables the timeout. Clamped to int: 5,000,000,000 ms becomes 2,147,483,647; a
            // negative value becomes 0, waiting for ever.
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(0, timeoutMs)));
            // Output stream first and flushed: an ObjectInputStream constructor blocks until the
            // peer's stream header arrives, so creating the input first on both ends would hang.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(message);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            Reply reply = (Reply) in.readObject();
            // A set error wins over any body.
            if (reply.getError() != null) {
                throw new CommunicationException(reply.getError());
            }
            return reply.getBody();
        } catch (SocketTimeoutException e) {
            throw new CommunicationException("No reply from [" + message.getTarget() + "] within " + timeoutMs + " ms", e);
        } catch (IOException | ClassNotFoundException e) {
            throw new CommunicationException("Cannot reach the super node at " + host + ":" + port + ": " + e, e);
        }
    }

    /**
     * What goes over the wire to the super node: who sends, to which node and service, and the
     * request itself.
     */
    public static class Message implements Serializable {
        /**
         * Everything inside request must be Serializable as well, or writeObject fails.
         */
        private static final long serialVersionUID = 1L;

        private final String sender;
        private final String target;
        private final String serviceId;
        private final Serializable request;

        public Message(String sender, String target, String serviceId, Serializable request) {
            this.sender = sender;
            this.target = target;
            this.serviceId = serviceId;
            this.request = request;
        }

        /** The execution network device id of the sender; may be null. */
        public String getSender() {
            return sender;
        }

        /** {@link CommunicationNetwork#SUPER_NODE} or the office id of an agent. */
        public String getTarget() {
            return target;
        }

        public String getServiceId() {
            return serviceId;
        }

        public Serializable getRequest() {
            return request;
        }
    }

    /**
     * The super node's answer to a {@link Message}: the reply body, or the error that kept the
     * request from being served.
     */
    public static class Reply implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Serializable body;
        private final String error;

        public Reply(Serializable body, String error) {
            this.body = body;
            this.error = error;
        }

        public Serializable getBody() {
            return body;
        }

        public String getError() {
            return error;
        }
    }
}
