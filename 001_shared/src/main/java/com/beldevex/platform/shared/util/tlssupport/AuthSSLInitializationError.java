package com.beldevex.platform.shared.util.tlssupport;

/**
 * Signals a serious error during SSL initialization about which no reasonable code can do anything.
 */
public class AuthSSLInitializationError extends Error {

    public AuthSSLInitializationError() {
    }

    public AuthSSLInitializationError(String message) {
        super(message);
    }

}
