/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): what an access
 * token handle of this JVM stands for, the account it was made for. */
package com.jniwrapper.win32.host;

public final class Token {
    /** Key of the stand-in account, null when the user has no account in the stand-in. */
    public final String accountKey;
    /** The user name as the token reports it. */
    public final String userName;

    public Token(String accountKey, String userName) {
        this.accountKey = accountKey;
        this.userName = userName;
    }

    /** The token a handle value stands for, or null. */
    public static Token of(long handle) {
        Object t = WindowsHost.handleTarget(handle);
        return t instanceof Token ? (Token) t : null;
    }

    /** A token for a user by name (a local account, or none when the stand-in has no such account). */
    public static Token forUser(String userName) {
        String user = userName;
        if (user != null && user.indexOf('\\') >= 0) {
            user = user.substring(user.indexOf('\\') + 1);
        }
        final String u = user;
        String key = WindowsHost.read(s -> Accounts.find(s, null, u));
        return new Token(key, u);
    }
}
