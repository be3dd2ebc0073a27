package com.beldevex.platform.shared.api;

import java.io.Serializable;

/**
 * A secret step input. {@link #getPassword()} gives the plain text; {@link #toString()} masks it so
 * it never ends up in a log or a printed output.
 */
public class Password implements Serializable {
    private static final long serialVersionUID = 1L;

    private String password;

    public Password(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Fixed mask regardless of length; an empty or null password prints the same.
        return "****";
    }
}
