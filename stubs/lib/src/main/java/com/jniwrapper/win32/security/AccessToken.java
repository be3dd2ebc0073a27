/* Stand-in for JNIWrapper's com.jniwrapper.win32.security.AccessToken (Win32 pack, not served): an access token
 * of the Windows host stand-in, i.e. a handle to the stand-in account it was made for. */
package com.jniwrapper.win32.security;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.host.Accounts;
import com.jniwrapper.win32.host.Token;
import com.jniwrapper.win32.host.WindowsHost;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.process.Process;

public class AccessToken extends Handle {

    /** What GetTokenInformation is asked for (TOKEN_USER only is answered). */
    public enum TokenInformationClass {
        TOKEN_USER, TOKEN_GROUPS, TOKEN_PRIVILEGES, TOKEN_OWNER
    }

    public AccessToken() {
    }

    /**
     * Opens the token of a process: this process runs as the stand-in's current user, any other as its owner.
     * False for a process that is gone.
     */
    public static boolean openProcessToken(Process process, int desiredAccess, AccessToken token) {
        // desiredAccess is ignored here; Windows' OpenProcessToken checks it against the token's
        // security.
        if (process == null || process.isNull()) {
            return false;
        }
        Token t;
        if (process instanceof CurrentProcess) {
            String user = WindowsHost.currentUser();
            t = Token.forUser(user);
        } else {
            String owner = process.getOwner();
            if (owner == null) {
                return false;
            }
            t = Token.forUser(owner);
        }
        token.setValue(WindowsHost.newHandle(t));
        return true;
    }

    /** Enables a privilege: granted when the token's account holds it (administrators hold the usual ones). */
    public boolean enablePrivelege(String privilegeName) {
        Token t = Token.of(getValue());
        if (t == null || t.accountKey == null) {
            return false;
        }
        return WindowsHost.read(s -> Accounts.mayEnable(s, t.accountKey, privilegeName));
    }

    /**
     * TOKEN_USER: with too small a buffer it sets the needed size and returns false; then it puts the user's SID
     * in the SID_AND_ATTRIBUTES the buffer structure holds.
     */
    public static boolean getTokenInformation(AccessToken token, TokenInformationClass infoClass, Pointer buffer,
                                              UInt32 bufferLength, Pointer returnLength) {
        Token t = Token.of(token.getValue());
        if (t == null || infoClass != TokenInformationClass.TOKEN_USER) {
            return false;
        }
        SidAndAttributes header = new SidAndAttributes();
        Sid sidValue = new Sid();
        long needed = header.getLength() + sidValue.getLength();
        setInt(returnLength, needed);
        SidAndAttributes target = buffer == null || buffer.isNull() ? null : find(buffer.getReferencedObject());
        if (target == null || bufferLength.getValue() < needed) {
            return false;
        }
        String sid = t.accountKey == null ? Accounts.MACHINE_SID + "-" + (Math.abs(t.userName.hashCode()) % 100000 + 2000)
                : WindowsHost.read(s -> Accounts.sid(s, t.accountKey));
        Parameter p = target.getpSid().getReferencedObject();
        Sid out = p instanceof Sid ? (Sid) p : new Sid();
        out.set(sid, t.userName, null);
        target.getpSid().setReferencedObject(out);
        return true;
    }

    private static void setInt(Pointer p, long value) {
        if (p != null && p.getReferencedObject() instanceof IntegerParameter) {
            ((IntegerParameter) p.getReferencedObject()).setValue(value);
        }
    }

    private static SidAndAttributes find(Parameter p) {
        if (p instanceof SidAndAttributes) {
            return (SidAndAttributes) p;
        }
        if (p instanceof Structure) {
            for (Parameter m : ((Structure) p).getMembers()) {
                SidAndAttributes found = find(m);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
