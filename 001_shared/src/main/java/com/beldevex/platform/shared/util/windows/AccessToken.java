/*
 * Logs a user on through the Windows LogonUserW function from advapi32 and keeps the resulting
 * token handle in an AccessToken that extends the jniwrapper token type. The constructor fills
 * itself through createUserToken and throws when the logon fails.
 */
package com.beldevex.platform.shared.util.windows;

import com.beldevex.platform.shared.util.windows.structs.auth.Logon32;

public class AccessToken extends com.jniwrapper.win32.security.AccessToken {

    //access mask
    public static final int TOKEN_ALL_ACCESS = 0x10000000;

    /**
     * This is the wide-character entry point, so every string argument is passed as a WideString.
     */
    private static final String FUNCTION_LOGON_USER_W = "LogonUserW";

    public AccessToken() {
    }

    public AccessToken(final String user, final String domain, final String password,
                       final Logon32 logonType, final Logon32 logonProv) {
        // A failed logon is reported by throwing, so no object without a token is returned.
        if (!createUserToken(user, domain, password, logonType, logonProv, this)) {
            throw new IllegalStateException("LogonUserW failed");
        }
    }

    /**
     * Returns the BOOL result of LogonUserW; on success, Windows writes the new handle through the
     * pointer to tokenHandle.
     */
    public static boolean createUserToken(final String username, final String domain, final String password,
                                          final Logon32 logonType, final Logon32 logonProv, final AccessToken tokenHandle) {
        com.jniwrapper.Function f = null;

        com.jniwrapper.win32.system.AdvApi32.getInstance();
        f = com.jniwrapper.win32.system.AdvApi32.get(FUNCTION_LOGON_USER_W);

        com.jniwrapper.Bool returnValue = new com.jniwrapper.Bool();

        // A null domain is passed as a null pointer rather than a string, and the logon type and
        // provider are passed by their numeric values.
        f.invoke(returnValue, new com.jniwrapper.Parameter[]{
                new com.jniwrapper.WideString(username),
                (domain == null) ? new com.jniwrapper.Pointer(null, true) : new com.jniwrapper.WideString(domain),
                new com.jniwrapper.WideString(password),
                new com.jniwrapper.UInt32(logonType.value()),
                new com.jniwrapper.UInt32(logonProv.value()),
                new com.jniwrapper.Pointer(tokenHandle)}
        );
        return returnValue.getValue();
    }

}
