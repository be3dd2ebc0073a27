package com.beldevex.platform.shared.assignment;

import java.io.Serializable;

/**
 * The answer to a {@link ServerTypeAssignmentRequest}; it carries an error message when the
 * request failed. A GET is answered by a {@link GetServerTypeAssignmentResponse}, the changes by a
 * {@link ModifyServerTypeAssignmentResponse}.
 */
public class ServerTypeAssignmentResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ServerTypeAssignmentErrorMessage errorMessage;

    public ServerTypeAssignmentResponse(ServerTypeAssignmentErrorMessage errorMessage) {
        // Null means success.
        this.errorMessage = errorMessage;
    }

    /** Null when the request succeeded. */
    public ServerTypeAssignmentErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
