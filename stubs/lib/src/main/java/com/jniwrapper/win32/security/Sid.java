/* Stand-in for JNIWrapper's com.jniwrapper.win32.security.Sid (Win32 pack, not served): a security identifier of
 * the Windows host stand-in, held as its S-1-... text with the account it names. */
package com.jniwrapper.win32.security;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.host.WindowsHost;

public class Sid extends Parameter {
    private String sid = "";
    private String accountName = "";
    private String domainName = "";

    public Sid() {
    }

    public Sid(String sid, String accountName, String domainName) {
        set(sid, accountName, domainName);
    }

    /** Filled in by the stand-in's functions (CreateWellKnownSid, GetTokenInformation, lookups). */
    public void set(String sid, String accountName, String domainName) {
        this.sid = sid == null ? "" : sid;
        this.accountName = accountName == null ? "" : accountName;
        this.domainName = domainName == null ? "" : domainName;
    }

    public String getSidString() {
        return sid;
    }

    public static boolean isValidSid(Sid sid) {
        // Only the S-1- prefix is checked here; Windows' IsValidSid checks revision and
        // subauthority count.
        return sid != null && sid.sid.startsWith("S-1-");
    }

    /** Writes the account and domain this SID names into the given buffers. */
    public void lookupAccountSid(AnsiString account, AnsiString domain) {
        account.setValue(accountName);
        domain.setValue(domainName.isEmpty() ? WindowsHost.computerName() : domainName);
    }

    @Override
    public int getLength() {
        return 28;
    }

    @Override
    public String toString() {
        return sid;
    }
}
