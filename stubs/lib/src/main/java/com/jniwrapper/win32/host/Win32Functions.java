/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): the Win32 functions
 * project code looks up by name (kernel32, advapi32, user32), answered in Java on the host's state. invoke()
 * returns the last error (0 on success) and fills the Parameter objects it is given, as the real calls would. */
package com.jniwrapper.win32.host;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.IntegerParameter;
import com.jniwrapper.NoSuchFunctionException;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.StringParameter;
import com.jniwrapper.Structure;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.LastError;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.process.Process;
import com.jniwrapper.win32.security.Sid;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.system.LocalMemoryBlock;
import com.jniwrapper.win32.system.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Emulates a fixed set of kernel32, advapi32 and user32 functions in Java. get picks a Body from
 * one of three name tables and wraps it in an Emulated Function, whose invoke hands the return
 * holder and arguments straight to that Body. Most bodies report failure as FALSE in the holder
 * plus a last-error code, while the registry calls put their code in the holder instead. Lasting
 * effects go to the shared host state through WindowsHost read and write. GetFileSecurityW records
 * each descriptor object it fills in DESCRIPTORS, and IsValidSecurityDescriptor and AccessCheck
 * look it up there, so those two only succeed after that call.
 */
public final class Win32Functions {
    static final long ERROR_FILE_NOT_FOUND = 2;
    static final long ERROR_ACCESS_DENIED = 5;
    static final long ERROR_INVALID_HANDLE = 6;
    static final long ERROR_INVALID_PARAMETER = 87;
    static final long ERROR_INSUFFICIENT_BUFFER = 122;
    static final long ERROR_BADDB = 1009;
    static final long ERROR_LOGON_FAILURE = 1326;

    /** The body of one emulated function: fills ret and args, returns the last error. */
    interface Body {
        long call(Parameter ret, Parameter[] args);
    }

    /** A Function answered by the stand-in. */
    static final class Emulated extends Function {
        private final Body body;

        Emulated(String name, Body body) {
            super(name);
            this.body = body;
        }

        @Override
        public long invoke(Parameter returnValue, Parameter... args) {
            return body.call(returnValue, args == null ? new Parameter[0] : args);
        }
    }

    private static final Map<String, Body> KERNEL32 = new HashMap<String, Body>();
    private static final Map<String, Body> ADVAPI32 = new HashMap<String, Body>();
    private static final Map<String, Body> USER32 = new HashMap<String, Body>();
    /** Security descriptors filled by GetFileSecurityW, with the file each describes. */
    private static final Map<Object, String> DESCRIPTORS = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    static {
        KERNEL32.put("GetVersionExA", Win32Functions::getVersionEx);
        KERNEL32.put("GetNativeSystemInfo", Win32Functions::getNativeSystemInfo);
        KERNEL32.put("IsWow64Process", Win32Functions::isWow64Process);
        // Both redirection calls only set TRUE and ignore their arguments, unlike Windows, which
        // turns file-system redirection off or back on for the calling thread and stores the old
        // value in the argument.
        KERNEL32.put("Wow64DisableWow64FsRedirection", (ret, args) -> setBool(ret, true));
        KERNEL32.put("Wow64RevertWow64FsRedirection", (ret, args) -> setBool(ret, true));
        KERNEL32.put("TerminateProcess", Win32Functions::terminateProcess);
        KERNEL32.put("FormatMessageW", Win32Functions::formatMessage);
        ADVAPI32.put("LogonUserW", Win32Functions::logonUser);
        ADVAPI32.put("CreateWellKnownSid", Win32Functions::createWellKnownSid);
        ADVAPI32.put("CheckTokenMembership", Win32Functions::checkTokenMembership);
        ADVAPI32.put("GetFileSecurityW", Win32Functions::getFileSecurity);
        ADVAPI32.put("IsValidSecurityDescriptor", (ret, args) ->
                setBool(ret, DESCRIPTORS.containsKey(referent(args[0]))));
        ADVAPI32.put("MapGenericMask", Win32Functions::mapGenericMask);
        ADVAPI32.put("AccessCheck", Win32Functions::accessCheck);
        ADVAPI32.put("InitiateSystemShutdownExW", Win32Functions::initiateSystemShutdown);
        ADVAPI32.put("ChangeServiceConfig2W", Win32Functions::changeServiceConfig2);
        ADVAPI32.put("QueryServiceConfig2W", Win32Functions::queryServiceConfig2);
        ADVAPI32.put("RegSaveKeyExW", Win32Functions::regSaveKeyEx);
        ADVAPI32.put("RegRestoreKeyW", Win32Functions::regRestoreKey);
        USER32.put("GetSystemMetrics", Win32Functions::getSystemMetrics);
    }

    private Win32Functions() {
    }

    /** The function of a library ("kernel32", "advapi32", "user32"); NoSuchFunctionException for other names. */
    public static Function get(String library, String name) {
        Map<String, Body> table = "kernel32".equals(library) ? KERNEL32 : "advapi32".equals(library) ? ADVAPI32
                : "user32".equals(library) ? USER32 : Collections.<String, Body>emptyMap();
        Body body = table.get(name);
        if (body == null) {
            throw new NoSuchFunctionException("The specified procedure could not be found: " + library + "!" + name);
        }
        return new Emulated(name, body);
    }

    // ---- parameter helpers ----

    static Parameter referent(Parameter p) {
        return p instanceof Pointer ? ((Pointer) p).getReferencedObject() : p;
    }

    static String string(Parameter p) {
        Parameter r = referent(p);
        return r instanceof StringParameter ? ((StringParameter) r).getValue() : null;
    }

    static long number(Parameter p) {
        Parameter r = referent(p);
        if (r instanceof IntegerParameter) {
            return ((IntegerParameter) r).getValue();
        }
        if (r instanceof Bool) {
            return ((Bool) r).getValue() ? 1 : 0;
        }
        if (r instanceof Handle) {
            return ((Handle) r).getValue();
        }
        return 0;
    }

    static void setNumber(Parameter p, long value) {
        Parameter r = referent(p);
        if (r instanceof IntegerParameter) {
            ((IntegerParameter) r).setValue(value);
        } else if (r instanceof Bool) {
            ((Bool) r).setValue(value != 0);
        } else if (r instanceof Handle) {
            ((Handle) r).setValue(value);
        }
    }

    /** Sets a BOOL return holder; the call itself succeeds (last error 0). */
    static long setBool(Parameter ret, boolean value) {
        setNumber(ret, value ? 1 : 0);
        return 0;
    }

    /** A failed BOOL call: FALSE in the holder, the error as last error. */
    static long fail(Parameter ret, long error) {
        setNumber(ret, 0);
        return error;
    }

    private static void setString(Parameter p, String value) {
        Parameter r = referent(p);
        if (r instanceof StringParameter) {
            ((StringParameter) r).setValue(value == null ? "" : value);
        }
    }

    private static Parameter member(Structure s, int i) {
        Parameter[] m = s.getMembers();
        return i < m.length ? m[i] : null;
    }

    // ---- kernel32 ----

    /** OSVERSIONINFOEX, filled by member position. */
    private static long getVersionEx(Parameter ret, Parameter[] args) {
        Parameter r = referent(args[0]);
        if (!(r instanceof Structure)) {
            return fail(ret, ERROR_INVALID_PARAMETER);
        }
        Structure s = (Structure) r;
        OsInfo os = OsInfo.get();
        setNumber(member(s, 1), os.major);
        setNumber(member(s, 2), os.minor);
        setNumber(member(s, 3), os.build);
        setNumber(member(s, 4), os.platformId);
        setString(member(s, 5), os.csdVersion);
        setNumber(member(s, 6), os.servicePackMajor);
        setNumber(member(s, 7), os.servicePackMinor);
        setNumber(member(s, 8), os.suiteMask);
        setNumber(member(s, 9), os.productType);
        return setBool(ret, true);
    }

    /**
     * Only the processor architecture of SYSTEM_INFO is set here; Windows fills every field of the
     * structure.
     */
    private static long getNativeSystemInfo(Parameter ret, Parameter[] args) {
        Parameter r = referent(args[0]);
        if (r instanceof SystemInfo) {
            ((SystemInfo) r).setProcessorArchitecture(OsInfo.get().processorArchitecture);
        }
        return 0;
    }

    private static long isWow64Process(Parameter ret, Parameter[] args) {
        if (!(args[0] instanceof Process) || ((Process) args[0]).isNull()) {
            return fail(ret, ERROR_INVALID_HANDLE);
        }
        setNumber(args[1], OsInfo.get().wow64 ? 1 : 0);
        return setBool(ret, true);
    }

    private static long terminateProcess(Parameter ret, Parameter[] args) {
        if (!(args[0] instanceof Process)) {
            return fail(ret, ERROR_INVALID_HANDLE);
        }
        try {
            ((Process) args[0]).terminate((int) number(args[1]));
        } catch (LastErrorException e) {
            return fail(ret, e.getErrorCode());
        }
        return setBool(ret, true);
    }

    /** FORMAT_MESSAGE_FROM_SYSTEM: the text of the message id, with its line end, into the buffer; returns its length. */
    private static long formatMessage(Parameter ret, Parameter[] args) {
        // The flags, source, language and buffer size arguments are ignored, and the call always
        // succeeds. Windows honours them and returns 0 on failure.
        String text = LastError.getMessage(number(args[2])) + "\r\n";
        setString(args[4], text);
        setNumber(ret, text.length());
        return 0;
    }

    // ---- advapi32: accounts and tokens ----

    private static long logonUser(Parameter ret, Parameter[] args) {
        // The logon type and provider arguments (args[3] and args[4]) are not read, though Windows
        // acts on them.
        String user = string(args[0]);
        String domain = string(args[1]);
        String password = string(args[2]);
        String key = WindowsHost.read(s -> Accounts.logon(s, domain, user, password));
        if (key == null) {
            return fail(ret, ERROR_LOGON_FAILURE);
        }
        String name = WindowsHost.read(s -> Accounts.name(s, key));
        setNumber(args[5], WindowsHost.newHandle(new Token(key, name)));
        return setBool(ret, true);
    }

    private static long createWellKnownSid(Parameter ret, Parameter[] args) {
        Parameter r = referent(args[2]);
        if (!(r instanceof Sid)) {
            return fail(ret, ERROR_INVALID_PARAMETER);
        }
        Sid sid = (Sid) r;
        // Only these five well-known types are known here, and any other gives
        // ERROR_INVALID_PARAMETER, whereas Windows supports many more. The domain SID and size
        // arguments are ignored, so a short buffer never yields ERROR_INSUFFICIENT_BUFFER as it
        // does on Windows.
        switch ((int) number(args[0])) {
            case 1:
                sid.set(Accounts.SID_EVERYONE, "Everyone", "");
                break;
            case 17:
                sid.set(Accounts.SID_AUTHENTICATED_USERS, "Authenticated Users", "NT AUTHORITY");
                break;
            case 22:
                sid.set("S-1-5-18", "SYSTEM", "NT AUTHORITY");
                break;
            case 26:
                sid.set(Accounts.SID_ADMINISTRATORS, WindowsHost.ADMINISTRATORS, "BUILTIN");
                break;
            case 27:
                sid.set(Accounts.SID_USERS, WindowsHost.USERS, "BUILTIN");
                break;
            default:
                return fail(ret, ERROR_INVALID_PARAMETER);
        }
        return setBool(ret, true);
    }

    private static long checkTokenMembership(Parameter ret, Parameter[] args) {
        Token t = Token.of(number(args[0]));
        Parameter r = referent(args[1]);
        if (t == null || !(r instanceof Sid)) {
            return fail(ret, ERROR_INVALID_HANDLE);
        }
        String sid = ((Sid) r).getSidString();
        boolean member = t.accountKey != null && WindowsHost.read(s -> Accounts.isMember(s, t.accountKey, sid));
        setNumber(args[2], member ? 1 : 0);
        return setBool(ret, true);
    }

    // ---- advapi32: file security ----

    private static final long SECURITY_DESCRIPTOR_SIZE = 0x90;
    private static final long FILE_GENERIC_READ = 0x120089L;
    private static final long FILE_GENERIC_WRITE = 0x120116L;
    private static final long FILE_GENERIC_EXECUTE = 0x1200A0L;
    private static final long FILE_ALL_ACCESS = 0x1F01FFL;

    /** Probe (no buffer): the size needed and 122; then it ties the descriptor object to the file. */
    private static long getFileSecurity(Parameter ret, Parameter[] args) {
        String path = string(args[0]);
        if (path == null || !new File(path).exists()) {
            return fail(ret, ERROR_FILE_NOT_FOUND);
        }
        // The requested-information flags are ignored and no descriptor bytes are written. The
        // buffer object only becomes a key in DESCRIPTORS, while Windows writes a self-relative
        // descriptor into it.
        Parameter buffer = referent(args[2]);
        setNumber(args[4], SECURITY_DESCRIPTOR_SIZE);
        if (buffer == null || number(args[3]) < SECURITY_DESCRIPTOR_SIZE) {
            return fail(ret, ERROR_INSUFFICIENT_BUFFER);
        }
        DESCRIPTORS.put(buffer, new File(path).getAbsolutePath());
        return setBool(ret, true);
    }

    private static long mapGeneric(long mask) {
        long res = mask & 0x0FFFFFFFL;
        if ((mask & 0x80000000L) != 0) {
            res |= FILE_GENERIC_READ;
        }
        if ((mask & 0x40000000L) != 0) {
            res |= FILE_GENERIC_WRITE;
        }
        if ((mask & 0x20000000L) != 0) {
            res |= FILE_GENERIC_EXECUTE;
        }
        if ((mask & 0x10000000L) != 0) {
            res |= FILE_ALL_ACCESS;
        }
        return res;
    }

    /** Turns the generic bits of the mask into file rights, in place (a void function: ret is untouched). */
    private static long mapGenericMask(Parameter ret, Parameter[] args) {
        setNumber(args[0], mapGeneric(number(args[0])));
        return 0;
    }

    /** Grants what the token's account may do on the descriptor's file (see Accounts.fileRights). */
    private static long accessCheck(Parameter ret, Parameter[] args) {
        String path = DESCRIPTORS.get(referent(args[0]));
        Token t = Token.of(number(args[1]));
        if (path == null) {
            return fail(ret, ERROR_INVALID_PARAMETER);
        }
        if (t == null) {
            return fail(ret, ERROR_INVALID_HANDLE);
        }
        String rights = t.accountKey == null ? "" : WindowsHost.read(s -> Accounts.fileRights(s, t.accountKey, new File(path)));
        long allowed = 0;
        if (rights.contains("R")) {
            allowed |= FILE_GENERIC_READ;
        }
        if (rights.contains("W")) {
            allowed |= FILE_GENERIC_WRITE;
        }
        if (rights.contains("X")) {
            allowed |= FILE_GENERIC_EXECUTE;
        }
        // The caller's GenericMapping argument is not used; mapGeneric always applies the fixed
        // file mapping.
        long desired = mapGeneric(number(args[2]));
        boolean granted = (desired & ~allowed) == 0;
        setNumber(args[6], granted ? desired : 0);
        setNumber(args[7], granted ? 1 : 0);
        return setBool(ret, true);
    }

    // ---- advapi32: shutdown ----

    /** Records the restart request in the host state (shutdown.count, shutdown.last); the machine is not touched. */
    private static long initiateSystemShutdown(Parameter ret, Parameter[] args) {
        String message = string(args[1]);
        WindowsHost.write(s -> {
            int count = Integer.parseInt(s.getProperty("shutdown.count", "0")) + 1;
            s.setProperty("shutdown.count", Integer.toString(count));
            s.setProperty("shutdown.last", "message=" + message + ";timeout=" + number(args[2]) + ";force="
                    + number(args[3]) + ";reboot=" + number(args[4]) + ";reason=0x" + Long.toHexString(number(args[5])));
            return null;
        });
        return setBool(ret, true);
    }

    // ---- advapi32: service configuration ----

    private static final int SERVICE_CONFIG_DESCRIPTION = 1;
    private static final int SERVICE_CONFIG_FAILURE_ACTIONS = 2;

    private static String serviceOf(Parameter handle) {
        Object target = WindowsHost.handleTarget(number(handle));
        return target instanceof Service ? ((Service) target).getName() : null;
    }

    /** Level 1 sets the description, level 2 the failure actions (NULL message/command keep theirs). */
    private static long changeServiceConfig2(Parameter ret, Parameter[] args) {
        String name = serviceOf(args[0]);
        Parameter info = referent(args[2]);
        if (name == null) {
            return fail(ret, ERROR_INVALID_HANDLE);
        }
        if (!(info instanceof Structure)) {
            return fail(ret, ERROR_INVALID_PARAMETER);
        }
        Structure s = (Structure) info;
        // Only the description and failure-actions levels are accepted; any other level gives
        // ERROR_INVALID_PARAMETER, though Windows has more.
        int level = (int) number(args[1]);
        if (level == SERVICE_CONFIG_DESCRIPTION) {
            String description = string(member(s, 0));
            WindowsHost.write(st -> {
                Services.set(st, name, "description", description);
                return null;
            });
            return setBool(ret, true);
        }
        if (level != SERVICE_CONFIG_FAILURE_ACTIONS) {
            return fail(ret, ERROR_INVALID_PARAMETER);
        }
        long reset = number(member(s, 0));
        String reboot = string(member(s, 1));
        String command = string(member(s, 2));
        long count = number(member(s, 3));
        Parameter arr = referent(member(s, 4));
        StringBuilder actions = new StringBuilder();
        if (arr instanceof PrimitiveArray) {
            PrimitiveArray a = (PrimitiveArray) arr;
            for (int i = 0; i < Math.min(count, a.getElementCount()); i++) {
                Parameter e = a.getElement(i);
                long type = e instanceof Structure ? number(member((Structure) e, 0)) : 0;
                long delay = e instanceof Structure ? number(member((Structure) e, 1)) : 0;
                actions.append(actions.length() == 0 ? "" : ",").append(type).append(':').append(delay);
            }
        }
        WindowsHost.write(st -> {
            Services.set(st, name, "failure.resetPeriod", Long.toString(reset));
            if (reboot != null) {
                Services.set(st, name, "failure.rebootMessage", reboot);
            }
            if (command != null) {
                Services.set(st, name, "failure.command", command);
            }
            Services.set(st, name, "failure.actions", actions.toString());
            return null;
        });
        return setBool(ret, true);
    }

    /** Probe with a small buffer: the size needed and 122; then the buffer holds the record for castTo. */
    private static long queryServiceConfig2(Parameter ret, Parameter[] args) {
        String name = serviceOf(args[0]);
        if (name == null) {
            return fail(ret, ERROR_INVALID_HANDLE);
        }
        int level = (int) number(args[1]);
        Map<String, String> f = WindowsHost.read(st -> {
            Map<String, String> m = new HashMap<String, String>();
            for (String k : new String[]{"description", "failure.resetPeriod", "failure.rebootMessage",
                    "failure.command", "failure.actions"}) {
                String v = Services.get(st, name, k);
                if (v != null) {
                    m.put(k, v);
                }
            }
            return m;
        });
        String[] actions = f.getOrDefault("failure.actions", "").isEmpty() ? new String[0]
                : f.get("failure.actions").split(",");
        String reboot = f.get("failure.rebootMessage");
        String command = f.get("failure.command");
        long needed;
        LocalMemoryBlock.Filler filler;
        if (level == SERVICE_CONFIG_DESCRIPTION) {
            String d = f.get("description");
            needed = 8 + (d == null ? 0 : 2L * (d.length() + 1));
            filler = target -> {
                if (target instanceof Structure) {
                    setString(member((Structure) target, 0), d);
                }
            };
        } else if (level == SERVICE_CONFIG_FAILURE_ACTIONS) {
            needed = 40 + 8L * actions.length + (reboot == null ? 0 : 2L * (reboot.length() + 1))
                    + (command == null ? 0 : 2L * (command.length() + 1));
            long reset = Long.parseLong(f.getOrDefault("failure.resetPeriod", "0"));
            filler = target -> {
                if (!(target instanceof Structure)) {
                    return;
                }
                Structure s = (Structure) target;
                setNumber(member(s, 0), reset);
                setString(member(s, 1), reboot);
                setString(member(s, 2), command);
                setNumber(member(s, 3), actions.length);
                Parameter arr = referent(member(s, 4));
                if (arr instanceof PrimitiveArray) {
                    PrimitiveArray a = (PrimitiveArray) arr;
                    a.setElementCount(actions.length);
                    for (int i = 0; i < actions.length; i++) {
                        Parameter e = a.getElement(i);
                        String[] td = actions[i].split(":");
                        if (e instanceof Structure) {
                            setNumber(member((Structure) e, 0), Long.parseLong(td[0]));
                            setNumber(member((Structure) e, 1), Long.parseLong(td[1]));
                        }
                    }
                }
            };
        } else {
            return fail(ret, ERROR_INVALID_PARAMETER);
        }
        setNumber(args[4], needed);
        if (!(args[2] instanceof LocalMemoryBlock) || number(args[3]) < needed) {
            return fail(ret, ERROR_INSUFFICIENT_BUFFER);
        }
        ((LocalMemoryBlock) args[2]).setFiller(filler);
        return setBool(ret, true);
    }

    // ---- advapi32: registry save and restore ----

    /** The root hives by predefined key handle, from 0x80000000; RegSaveKeyExW does not take HKEY_CLASSES_ROOT. */
    private static final String[] HIVES = {null, "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", null,
            "HKEY_CURRENT_CONFIG"};

    private static String hive(Parameter key) {
        long i = (number(key) & 0xFFFFFFFFL) - 0x80000000L;
        return i >= 0 && i < HIVES.length ? HIVES[(int) i] : null;
    }

    /** The registry calls return their error code (LONG); the last error stays 0. */
    private static long status(Parameter ret, long error) {
        setNumber(ret, error);
        return 0;
    }

    /** Writes the hive to the file; one format flag, REG_NO_COMPRESSION (4) only on a hive file's root (HKCU). */
    private static long regSaveKeyEx(Parameter ret, Parameter[] args) {
        String hive = hive(args[0]);
        long flags = number(args[3]);
        if (hive == null) {
            return status(ret, ERROR_INVALID_HANDLE);
        }
        if (flags != 1 && flags != 2 && !(flags == 4 && "HKEY_CURRENT_USER".equals(hive))) {
            return status(ret, ERROR_INVALID_PARAMETER);
        }
        Properties saved = WindowsHost.read(s -> Registry.saveHive(s, hive));
        // The file is Java properties text, not a registry hive file. An existing file is
        // overwritten, while Windows fails if the file already exists.
        try (OutputStream out = Files.newOutputStream(new File(string(args[1])).toPath())) {
            saved.store(out, hive);
        } catch (IOException e) {
            return status(ret, ERROR_ACCESS_DENIED);
        }
        return status(ret, 0);
    }

    /** Replaces the hive with the file's keys and values; a file RegSaveKeyExW did not write gives ERROR_BADDB. */
    private static long regRestoreKey(Parameter ret, Parameter[] args) {
        String hive = hive(args[0]);
        if (hive == null) {
            return status(ret, ERROR_INVALID_HANDLE);
        }
        Properties saved = new Properties();
        // The flags argument is ignored, and only a file in the properties format written by
        // regSaveKeyEx loads.
        try (InputStream in = Files.newInputStream(new File(string(args[1])).toPath())) {
            saved.load(in);
        } catch (IOException e) {
            return status(ret, ERROR_FILE_NOT_FOUND);
        } catch (IllegalArgumentException e) {
            return status(ret, ERROR_BADDB);
        }
        return status(ret, WindowsHost.write(s -> Registry.restoreHive(s, hive, saved)) ? 0 : ERROR_BADDB);
    }

    // ---- user32 ----

    private static long getSystemMetrics(Parameter ret, Parameter[] args) {
        int index = (int) number(args[0]);
        long value;
        // Every index other than 89 gives 0 here, while Windows returns real values, such as
        // screen sizes, for many of them.
        switch (index) {
            case 89:
                value = OsInfo.get().serverR2 ? 1 : 0;
                break;
            default:
                value = 0;
        }
        setNumber(ret, value);
        return 0;
    }
}
