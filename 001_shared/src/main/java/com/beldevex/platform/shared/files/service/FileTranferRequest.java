package com.beldevex.platform.shared.files.service;

import java.io.Serializable;

/**
 * Asks the files transfer service of another agent to send a file or folder to the requesting
 * agent ({@link Type#ASK}: the source is on the other agent, the target here) or to receive one
 * ({@link Type#PUT}: the source is here, the target on the other agent). A relative path on the
 * requesting side is taken from the requester's working directory.
 */
public class FileTranferRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        ASK, PUT
    }

    private final Type type;
    private final String source;
    private final String target;
    private final boolean overwrite;
    private final boolean preserveUnixModePermissions;
    private final String unixFileOwner;
    private final String requesterDirectory;

    /**
     * Without preserveUnixModePermissions, the transfer service does not apply unixFileOwner.
     */
    public FileTranferRequest(Type type, String source, String target, boolean overwrite, boolean preserveUnixModePermissions,
            String unixFileOwner) {
        this.type = type;
        this.source = source;
        this.target = target;
        this.overwrite = overwrite;
        this.preserveUnixModePermissions = preserveUnixModePermissions;
        this.unixFileOwner = unixFileOwner;
        // Captured on the requesting side when the request is built and sent with it, so the
        // serving agent resolves relative requester paths against the requester's directory.
        this.requesterDirectory = System.getProperty("user.dir");
    }

    public Type getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public boolean isPreserveUnixModePermissions() {
        return preserveUnixModePermissions;
    }

    /** "owner", ":group" or "owner:group"; null keeps the source's owner. */
    public String getUnixFileOwner() {
        return unixFileOwner;
    }

    /** The working directory of the requesting agent. */
    public String getRequesterDirectory() {
        return requesterDirectory;
    }

    @Override
    public String toString() {
        // Leaves out the permission flag and the owner.
        return "FileTranferRequest[" + type + " " + source + " -> " + target + " overwrite=" + overwrite + "]";
    }
}
