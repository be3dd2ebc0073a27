package com.beldevex.platform.shared.assignment;

/**
 * What a {@link ServerTypeAssignmentRequest} does with the servers of a server type: add to them,
 * replace them, remove from them, or read them.
 */
public enum AssignmentChange {
    /**
     * Java serializes enum constants by name, so renaming one breaks requests between differing
     * builds.
     */
    ADD, SET, REMOVE, GET
}
