/*
 * Serializable synchronous request naming which servers a server type of one application
 * environment gets, loses or reports. The target names and the kind of change are final and fixed
 * at construction. The optional user name, password and server identifiers can be set afterwards.
 */
package com.beldevex.platform.shared.assignment;

import com.beldevex.platform.shared.communication.SynchronousRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * Changes or reads the servers assigned to a server type of an application environment. The
 * servers are named by host name, IP address or node id. Without a user name the request runs with
 * the permissions of the executing user.
 */
public class ServerTypeAssignmentRequest extends SynchronousRequest {
    private static final long serialVersionUID = 1L;

    private final String application;
    private final String environment;
    private final String serverType;
    private final AssignmentChange change;
    private String asapUsername;
    private String asapPassword;
    /**
     * Starts as an empty mutable set, so identifiers can be added straight through the getter. The
     * setter replaces the whole set and stores whatever it is given, null included.
     */
    private Set<String> serverIdentifiers = new HashSet<String>();

    public ServerTypeAssignmentRequest(String application, String environment, String serverType, AssignmentChange change) {
        this.application = application;
        this.environment = environment;
        this.serverType = serverType;
        this.change = change;
    }

    public String getApplication() {
        return application;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getServerType() {
        return serverType;
    }

    public AssignmentChange getChange() {
        return change;
    }

    public String getAsapUsername() {
        return asapUsername;
    }

    public void setAsapUsername(String asapUsername) {
        this.asapUsername = asapUsername;
    }

    public String getAsapPassword() {
        return asapPassword;
    }

    public void setAsapPassword(String asapPassword) {
        this.asapPassword = asapPassword;
    }

    public Set<String> getServerIdentifiers() {
        return serverIdentifiers;
    }

    /**
     * The set is stored as passed, so later changes the caller makes to it also show up in this
     * request.
     */
    public void setServerIdentifiers(Set<String> serverIdentifiers) {
        this.serverIdentifiers = serverIdentifiers;
    }

    /**
     * The password is left out of this text, so logging the request does not reveal it. A null set
     * prints as "null", an empty one as "[]".
     */
    @Override
    public String toString() {
        return "ServerTypeAssignmentRequest[" + change + " application=" + application + " environment=" + environment
                + " serverType=" + serverType + " user=" + asapUsername + " servers=" + serverIdentifiers + "]";
    }
}
