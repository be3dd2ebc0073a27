package com.beldevex.platform.shared.db;

import java.io.Serializable;

/**
 * The type of a database connection a flow hands to a step (the key of its parameter type).
 */
public class DbConnector implements Serializable {
    /**
     * Fixed so that instances serialized by one build can be read by another.
     */
    private static final long serialVersionUID = 1L;
}
