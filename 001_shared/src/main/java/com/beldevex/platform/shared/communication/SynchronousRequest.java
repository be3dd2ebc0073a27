package com.beldevex.platform.shared.communication;

import java.io.Serializable;

/**
 * A request that an agent sends to the super node of its execution network and whose reply it
 * waits for (see {@link AgentToDMRequestSender}).
 */
public abstract class SynchronousRequest implements Serializable {
    /**
     * Subclasses cross the wire inside a Message, so their fields must be Serializable.
     */
    private static final long serialVersionUID = 1L;
}
