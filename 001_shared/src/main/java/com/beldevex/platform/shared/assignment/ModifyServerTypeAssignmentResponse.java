package com.beldevex.platform.shared.assignment;

import java.util.Set;
import java.util.TreeSet;

/**
 * The answer to an assignment change: the given identifiers that matched no server (the others
 * were applied).
 */
public class ModifyServerTypeAssignmentResponse extends ServerTypeAssignmentResponse {
    private static final long serialVersionUID = 1L;

    private final Set<String> unidentifiedServers;

    public ModifyServerTypeAssignmentResponse(Set<String> unidentifiedServers) {
        super(null);
        // Sorted copy with duplicates dropped; a null set, or a null element under natural
        // ordering, throws NullPointerException.
        this.unidentifiedServers = new TreeSet<String>(unidentifiedServers);
    }

    public Set<String> getUnidentifiedServers() {
        return unidentifiedServers;
    }
}
