package com.beldevex.platform.shared.storage.sync.messages;

import java.io.Serializable;

/**
 * The answer of an agent's files transfer service: whether the transfer worked, and if not why.
 */
public class FileStorageResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * When this is false, description and e carry the reason.
     */
    private final boolean status;
    private final String description;
    /**
     * The Throwable is serialized along with the response.
     */
    private final Throwable e;

    public FileStorageResponse(boolean status, String description, Throwable e) {
        this.status = status;
        this.description = description;
        this.e = e;
    }

    public boolean isStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /** The exception the transfer failed with, if any. */
    public Throwable getE() {
        return e;
    }
}
