/*
 * Authentication schemes, each carrying its scheme name as text; NONE carries an empty name.
 */
package com.beldevex.platform.shared.enums;

public enum AuthMethod {
    NONE(""),
    NTLM("NTLM"),
    DIGEST("Digest"),
    BASIC("Basic");

    public String methodName;

    private AuthMethod(String methodName) {
        this.methodName = methodName;
    }
}
