/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.AdvApi32 (Win32 pack, not served): advapi32.dll of the
 * Windows host stand-in: its functions looked up by name, and the account (LSA) helpers, on the host's accounts. */
package com.jniwrapper.win32.system;

import com.jniwrapper.Function;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.host.Accounts;
import com.jniwrapper.win32.host.WindowsHost;
import com.jniwrapper.win32.host.Win32Functions;
import com.jniwrapper.win32.security.Sid;

import java.util.ArrayList;
import java.util.Collection;

public final class AdvApi32 {
    private static final AdvApi32 INSTANCE = new AdvApi32();
    private static final Object POLICY = "LSA policy";

    private AdvApi32() {
    }

    public static AdvApi32 getInstance() {
        return INSTANCE;
    }

    /** An advapi32 function; NoSuchFunctionException when the stand-in does not answer that name. */
    public Function getFunction(String name) {
        return Win32Functions.get("advapi32", name);
    }

    public static Function get(String name) {
        return INSTANCE.getFunction(name);
    }

    /** The SID of an account; LastErrorException 1332 when there is no such account. */
    public static Sid lookupAccountName(String domain, String name) {
        Sid sid = WindowsHost.read(s -> {
            String key = Accounts.find(s, domain, name);
            return key == null ? null : new Sid(Accounts.sid(s, key), Accounts.name(s, key), domain);
        });
        if (sid == null) {
            throw new LastErrorException(1332, "No mapping between account names and security IDs was done: "
                    + (domain == null ? "" : domain + "\\") + name);
        }
        return sid;
    }

    public static Handle lsaOpenPolicy() {
        return new Handle(WindowsHost.newHandle(POLICY));
    }

    private static String accountBySid(WindowsHost.State s, Sid sid) {
        for (String k : s.keysWithPrefix("acct.")) {
            if (k.endsWith(".name")) {
                String key = k.substring("acct.".length(), k.length() - ".name".length());
                if (Accounts.sid(s, key).equals(sid.getSidString())) {
                    return key;
                }
            }
        }
        throw new LastErrorException(1332);
    }

    private static void checkPolicy(Handle policy) {
        if (policy == null || WindowsHost.handleTarget(policy.getValue()) != POLICY) {
            throw new LastErrorException(6);
        }
    }

    /** Grants the account the rights (e.g. SeServiceLogonRight). */
    public static void lsaAddAccountRights(Handle policy, Sid sid, String[] rights) {
        checkPolicy(policy);
        WindowsHost.write(s -> {
            Accounts.addRights(s, accountBySid(s, sid), rights);
            return null;
        });
    }

    public static Collection<String> lsaEnumerateAccountRights(Handle policy, Sid sid) {
        checkPolicy(policy);
        return WindowsHost.read(s -> new ArrayList<String>(Accounts.rights(s, accountBySid(s, sid))));
    }
}
