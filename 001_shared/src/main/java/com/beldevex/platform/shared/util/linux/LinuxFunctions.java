/*
 * Calls C library functions on Linux through native Function handles. It looks up users and
 * groups, reads and changes the process's real and effective uid and gid, checks file access,
 * verifies a password with crypt, and runs a child process under another identity. The static
 * block registers library search directories once, when the class is initialised on Linux. libc
 * and libcrypt are loaded lazily on first use through getLibc and getLibcrypt, which cache them in
 * static fields. Each wrapper asks the cached Library for a Function by its C name and invokes it
 * into a fresh struct or Int. The id setters read the id back after the call, and runProcAsUser
 * pairs them to switch ids around a child process.
 */
package com.beldevex.platform.shared.util.linux;

import com.jniwrapper.AnsiString;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.LibraryNotFoundException;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.PlatformContext;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.LastError;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.struct.FileMask;
import com.beldevex.platform.shared.util.linux.struct.Group;
import com.beldevex.platform.shared.util.linux.struct.Passwd;
import com.beldevex.platform.shared.util.linux.struct.RESGID;
import com.beldevex.platform.shared.util.linux.struct.RESUID;
import com.beldevex.platform.shared.util.linux.struct.SPasswd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import static com.beldevex.platform.shared.util.UtilsPack.logDbg;
import static com.beldevex.platform.shared.util.UtilsPack.logError;
import static com.beldevex.platform.shared.util.UtilsPack.loginfo;

public class LinuxFunctions {

    /**
     * Cached handle to the C library, null until getLibc first loads it; every wrapper except
     * check_password goes through it.
     */
    private static Library libc;
    /**
     * Cached handle to the crypt library, null until getLibcrypt first loads it; only
     * check_password uses it.
     */
    private static Library libcrypt;

    static {
        // Search paths are registered only on Linux, in the order of the addPath calls, with the
        // relative bin directory first and /lib and /usr/lib last.
        if (PlatformContext.isLinux()) {
            UtilsPack.loginfo("Linux Platform");
            DefaultLibraryLoader.getInstance().addPath("bin");
            // /lib64 is added only on a 64-bit platform and only when it exists; /usr/lib64 and
            // /lib/x86_64-linux-gnu are added whenever they exist, whatever the word size.
            if (PlatformContext.isX64()  && new File("/lib64").exists()) {
                UtilsPack.loginfo("Linux Platform - adding lib64");
                DefaultLibraryLoader.getInstance().addPath("/lib64");
            }
            if (new File("/usr/lib64").exists()) {
                DefaultLibraryLoader.getInstance().addPath("/usr/lib64");            }
            if (new File("/lib/x86_64-linux-gnu").exists()) {
                DefaultLibraryLoader.getInstance().addPath("/lib/x86_64-linux-gnu");            }
            DefaultLibraryLoader.getInstance().addPath("/lib");
            DefaultLibraryLoader.getInstance().addPath("/usr/lib");
            Library.ensureNativeCode();
            UtilsPack.loginfo("Creating instance of LinuxFunctions. user.dir = " + System.getProperty("user.dir"));
        }
    }


    /**
     * getLibcrypt is called here only after libcrypt has been assigned, so it does not re-enter
     * this method; if loading fails, the exception from loadMeALibrary skips the log line and the
     * field stays null.
     */
    private static void loadLibCrypt() {
        UtilsPack.loginfo("Loading libcrypt...");
        libcrypt = loadMeALibrary("libcrypt");
        UtilsPack.loginfo("Libcrypt " + (getLibcrypt().isLoaded() ? " loaded" : "not loaded"));
    }

    // this method builds a list of possible file names of the library to try one by one
    private static List<String> getCandidateNames(String libName) {
        LinkedList<String> candidates = new LinkedList<String>();
        candidates.add(libName);
        LinkedList<File> ff = new LinkedList<File>();
        ff.add(new File("/lib"));
        ff.add(new File("/usr/lib"));
        ff.add(new File("/usr/lib64"));
        ff.add(new File("bin"));
        ff.add(new File("lib"));
        ff.add(new File("/lib/i386-linux-gnu/"));
        ff.add(new File("/lib/x86_64-linux-gnu"));
        ff.add(new File("/lib32"));
        ff.add(new File("/lib64"));
        for (File libsdir : ff) {
            if (libsdir != null && libsdir.exists() && libsdir.isDirectory()) {
                File[] libs = libsdir.listFiles();
                if (libs != null) {
                    for (File lib : libs) {
                        String candidate = lib.getName();
                        // libName is used as a regex prefix followed by one character outside a-z.
                        // For "libc", "libc.so.6" and "libc-2.31.so" match, but "libcrypt.so.1"
                        // does not, because the next character 'r' is a lowercase letter.
                        if (candidate.indexOf(".so") > -1 && candidate.matches(libName + "[^a-z].*")) {
                            candidates.add(candidate);
                        }
                    }
                }
            }
        }
        // Every match is at least one character longer than libName, so the bare name always stays
        // first. The rest run shortest first, e.g. "libc.so" (7) before "libc.so.6" (9).
        // Collections.sort is stable, so names of equal length keep their directory order.
        Collections.sort(candidates, new Comparator<String>()
                {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.length() - o2.length();
                    }
                });
        // getting here, we have a list of possible candidates, sorted by length in ascending order
        return candidates;
    }

    // find library by its name
    private static Library loadMeALibrary(String libName) {
        List<String> candidates = getCandidateNames(libName);
        Library result = null;
        for (String candidate : candidates) {
            try {
                result = new Library(candidate);
                result.load();
                UtilsPack.loginfo("Library " + candidate + " loaded");
                break;
            } catch (LibraryNotFoundException e) {
                UtilsPack.loginfo("Could not load library by name " + candidate + " for needed library " + libName + ". Exception message: " + e.getMessage());
            } 
        }
        // result keeps the last Library constructed even when its load threw, so a null check
        // alone would miss the case where every candidate failed.
        if (result == null || !result.isLoaded()) {
            throw new LibraryNotFoundException("could not find library " + libName);
        }
        return result;
    }
    private static void loadLibC() {
        UtilsPack.loginfo("Loading libc...");
        libc = loadMeALibrary("libc");
        UtilsPack.loginfo("Libc " + (getLibc().isLoaded() ? " loaded" : "not loaded"));
    }

    /**
     * The invoke call copies the C function's returned passwd record into the struct through the
     * Pointer.
     */
    public static Passwd getpwnam(AnsiString username) {
        Passwd passwd = new Passwd();
        Function getpwnam = getLibc().getFunction("getpwnam");
        getpwnam.invoke(new Pointer(passwd), new Parameter[]{username});
        loginfo("User:" + passwd.getPw_name() + " UID:" + passwd.getPw_uid() + "Dir:" + passwd.getPw_dir());
        // A password field of "x" marks an entry whose hash lives in the shadow database. The
        // field is then overwritten with the shadow entry's sp_pwdp, so the returned struct
        // carries the hash check_password compares against.
        if (passwd.getPw_passwd().getValue().equals("x")) {
            UtilsPack.loginfo("Host using shadow passwords");
            passwd.setPw_passwd(getspnam(username).getSp_pwdp().getValue());
        }

        return passwd;
    }

    /**
     * Same pattern as getpwnam: the returned spwd record is read into a fresh SPasswd.
     */
    public static SPasswd getspnam(AnsiString username) {
        SPasswd spasswd  = new SPasswd();
        Function getspnam = getLibc().getFunction("getspnam");
        getspnam.invoke(new Pointer(spasswd), new Parameter[]{username});

        return spasswd;
    }

    /**
     * Looks up the passwd entry by numeric uid; unlike getpwnam, a shadow "x" is left as it is.
     */
    public static Passwd getpwuid(Int32 uid) {
        Passwd passwd = new Passwd();
        Function getpwuid = getLibc().getFunction("getpwuid");
        getpwuid.invoke(new Pointer(passwd), new Parameter[]{uid});

        return passwd;
    }

    /**
     * Looks up a group entry by name into a fresh Group struct.
     */
    public static Group getgrnam(AnsiString groupname) {
        Group res = new Group();
        Function getgrnam = getLibc().getFunction("getgrnam");
        getgrnam.invoke(new Pointer(res), new Parameter[]{groupname});

        return res;
    }

    /**
     * Looks up a group entry by numeric gid into a fresh Group struct.
     */
    public static Group getgrgid(Int32 gid) {
        Group res = new Group();
        Function getgrgid = getLibc().getFunction("getgrgid");
        getgrgid.invoke(new Pointer(res), new Parameter[]{gid});

        return res;
    }

    /**
     * The effective uid and gid of the whole JVM are changed while the child runs, and the child
     * inherits them; the old values are restored before this returns or throws.
     */
    public static int runProcAsUser(LongInt uid, LongInt gid, String command, String[] args, String[] env,
                                     String stdErr, String stdout) throws IOException, InterruptedException {
        // Both current effective ids are captured before any switch, because the finally block
        // restores exactly these values.
        LongInt old_uid = getCurrentProcessEUid().getEffective_uid();
        LongInt old_gid = getCurrentProcessEGid().getEffective_gid();

        loginfo("Child proc. previous UID:" + old_uid + " & GID:" + old_gid);

        // The gid is switched first, while the effective uid may still be root; once an
        // unprivileged effective uid is in place, setegid would be refused.
        setEGid(gid);
        // The booleans returned by the setters are not used here; the child runs with whatever ids
        // are in effect after these calls.
        setEUid(uid);
        try {

        Process proc = null;
        int exitvalue = 0;
        // The command goes first, followed by args in order. For example, command "ls" with args
        // {"-l", "/tmp"} gives {"ls", "-l", "/tmp"}, and an empty args gives just {command}.
        String[] execargs = new String[1 + args.length];
        execargs[0] = command;
        for (int i = 1,j = 0; i <= args.length; j++,i++) {
            execargs[i] = args[j];
        }
        // Runtime.exec with a null env gives the child a copy of this process's environment.
        proc = Runtime.getRuntime().exec(execargs, env);

        String currentLine = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        // Each line read gets its line break back, so the stdout file keeps the child's lines;
        // stderr below is handled the same way.
        while ((currentLine = out.readLine()) != null) {
            sb.append(currentLine).append('\n');
        }

        // The stdout file is written before stderr is read, and the builder is then cleared so it
        // can collect stderr.
        UtilsPack.setContents(new File(stdout), sb.toString());
        sb.delete(0, sb.length());
        BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        while ((currentLine = err.readLine()) != null) {
            sb.append(currentLine).append('\n');
        }
        // Waits only after both pipes are drained, so a child that fills the stdout pipe buffer
        // is not left blocked on its write.
        exitvalue = proc.waitFor();
        // The stderr file is written only after the child has exited, so a failure writing it
        // still leaves the exit value unreturned.
        UtilsPack.setContents(new File(stdErr), sb.toString());
        return exitvalue;
        } finally {
            // The uid is restored before the gid, the reverse of the switch, so the old, possibly
            // root, effective uid is back in place when setegid runs.
            setEUid(old_uid);
            setEGid(old_gid);
        }
    }

    /**
     * Returns true without calling seteuid when the effective uid already equals uid. Otherwise
     * success is judged by whether geteuid changed, not by the call's return value. For example,
     * from 0 to 1000, a successful call makes geteuid return 1000, so the result is true; a
     * refused call leaves it at 0, so the result is false.
     */
    public static boolean setEUid(LongInt uid) {
        Function setuid = getLibc().getFunction("seteuid");
        String msg = "";
        LongInt current_uid = getCurrentProcessEUid().getEffective_uid();
        if (current_uid.getValue() == uid.getValue()) {
            msg = "Currrent process has the same effective uid as requested.";
            return true;
        }
        loginfo("Current UID: " + current_uid.getValue());


        LongInt old_uid = current_uid;
        Int res = new Int(-1L);
        // The uid is passed as a C int; res keeps -1 unless the call writes its return value.
        setuid.invoke(res, new Parameter[]{new Int(uid)});
        if (res.getValue() == 0L) {
            msg = "Permissions updated, validating...";
            loginfo(msg);
        } else {
            msg = "Permissions not updated";
            logError(msg);
        }
        current_uid = getCurrentProcessEUid().getEffective_uid();
        if (current_uid.getValue() != old_uid.getValue()) {
            msg = "Permissions granted. Current effective uid is " + current_uid.getValue();
            loginfo(msg);
            return true;
        }
        msg = "Permissions not granted. Current effective uid is " + current_uid.getValue();
        loginfo(msg);
        return false;
    }

    /**
     * Calls setresuid or setresgid (call) with the real and effective id and leaves the saved id as it is, so a
     * process whose saved id is root can switch back. True when the call succeeded.
     */
    public static boolean setRESId(String call, LongInt real, LongInt effective) {
        Int res = new Int(-1L);
        // The call name is looked up as given, so it must name a libc function taking three ids.
        // The -1 third argument is the value setresuid and setresgid treat as "leave unchanged".
        // Unlike the other setters, nothing is read back afterwards.
        getLibc().getFunction(call).invoke(res, new Parameter[]{new Int(real), new Int(effective), new Int(-1L)});
        return res.getValue() == 0L;
    }

    /**
     * Sets both the real and the effective uid to uid through setreuid.
     */
    public static boolean setREUid(LongInt uid) {

        Function setuid = getLibc().getFunction("setreuid");
        String msg = "";
        // Only the real uid is compared and re-read, so a process whose real uid already matches
        // returns true even if its effective uid differs.
        LongInt current_reuid = getCurrentProcessREUid().getReal_uid();
        if (current_reuid.getValue() == uid.getValue()) {
            msg = "Currrent process has the same real uid as requested.";
            return true;
        }
        loginfo("Current real UID: " + current_reuid.getValue());


        LongInt old_uid = current_reuid;
        Int res = new Int(-1L);
        setuid.invoke(res, new Parameter[]{new Int(uid), new Int(uid)});
        if (res.getValue() == 0L) {
            msg = "Permissions updated, validating...";
            loginfo(msg);
        } else {
            msg = "Permissions not updated";
            logError(msg);
        }
        current_reuid = getCurrentProcessREUid().getReal_uid();
        if (current_reuid.getValue() != old_uid.getValue()) {
            msg = "Permissions granted. Current real uid is " + current_reuid.getValue();
            loginfo(msg);
            return true;
        }
        msg = "Permissions not granted. Current real uid is " + current_reuid.getValue();
        loginfo(msg);
        return false;
    }

    /**
     * Mirrors setEUid for the effective gid: no call when it already matches, and true only when
     * getegid changes.
     */
    public static boolean setEGid(LongInt gid) {
        Function setgid = getLibc().getFunction("setegid");
        String msg = "";
        LongInt current_gid = getCurrentProcessEGid().getEffective_gid();
        if (current_gid.getValue() == gid.getValue()) {
            msg = "Currrent process has the same effective gid as requested.";
            return true;
        }
        loginfo("Current GID: " + current_gid.getValue());

        LongInt old_gid = current_gid;
        Int res = new Int(-1L);
        setgid.invoke(res, new Parameter[]{new Int(gid)});
        if (res.getValue() == 0L) {
            msg = "Permissions updated, validating...";
            loginfo(msg);
        } else {
            msg = "Permissions not updated";
            logError(msg);
        }

        current_gid = getCurrentProcessEGid().getEffective_gid();

        if (current_gid.getValue() != old_gid.getValue()) {
            msg = "Permissions granted. Current effective gid is " + current_gid.getValue();
            loginfo(msg);
            return true;
        }
        msg = "Permissions not granted. Current effective gid is " + current_gid.getValue();
        loginfo(msg);
        return false;
    }

    /**
     * Sets both the real and the effective gid to gid through setregid.
     */
    public static boolean setREGid(LongInt gid) {
        Function setregid = getLibc().getFunction("setregid");
        String msg = "";
        // Only the real gid is compared and checked afterwards, as in setREUid.
        LongInt current_regid = getCurrentProcessREGid().getReal_gid();
        if (current_regid.getValue() == gid.getValue()) {
            msg = "Currrent process has the same real gid as requested.";
            return true;
        }
        loginfo("Current real GID: " + current_regid.getValue());

        LongInt old_gid = current_regid;
        Int res = new Int(-1L);
        setregid.invoke(res, new Parameter[]{new Int(gid), new Int(gid)});
        if (res.getValue() == 0L) {
            msg = "Permissions updated, validating...";
            loginfo(msg);
        } else {
            msg = "Permissions not updated";
            logError(msg);
        }

        current_regid = getCurrentProcessREGid().getReal_gid();

        if (current_regid.getValue() != old_gid.getValue()) {
            msg = "Permissions granted. Current real gid is " + current_regid.getValue();
            loginfo(msg);
            return true;
        }
        msg = "Permissions not granted. Current real gid is " + current_regid.getValue();
        loginfo(msg);
        return false;
    }

    /**
     * The function's return value is written into the struct's effective_uid field; the real and
     * saved fields are left at their defaults.
     */
    public static RESUID getCurrentProcessEUid() {
        Function getuid = getLibc().getFunction("geteuid");
        RESUID resuid = new RESUID();
        getuid.invoke(resuid.getEffective_uid());
        return resuid;
    }

    /**
     * Fills only the effective_uid of the caller's struct, leaving its other fields as they were.
     */
    public static RESUID getCurrentProcessEUid(RESUID resuid) {
        Function getuid = getLibc().getFunction("geteuid");
        getuid.invoke(resuid.getEffective_uid());
        return resuid;
    }

    /**
     * getresuid writes all three ids through the pointers into the struct's fields. A nonzero
     * value from invoke is turned into a message by LastError and logged, and the struct is
     * returned either way.
     */
    public static RESUID getCurrentProcessRESUid() {
        Function getresuid = getLibc().getFunction("getresuid");
        RESUID resuid = new RESUID();
        long lastErrorCode = getresuid.invoke(new Pointer(resuid.getReal_uid()),
                new Pointer(resuid.getEffective_uid()), new Pointer(resuid.getSaved_uid()));

        if (lastErrorCode != 0L) {
            UtilsPack.loginfo(LastError.getMessage(lastErrorCode));
        }

        return resuid;
    }

    /**
     * Same as getCurrentProcessRESUid, but for the real, effective and saved gids.
     */
    public static RESGID getCurrentProcessRESGid() {
        Function getresgid = getLibc().getFunction("getresgid");

        RESGID resgid = new RESGID();
        long lastErrorCode = getresgid.invoke(new Pointer(resgid.getReal_gid()),
                new Pointer(resgid.getEffective_gid()), new Pointer(resgid.getSaved_gid()));
        if (lastErrorCode != 0L) {
            UtilsPack.loginfo(LastError.getMessage(lastErrorCode));
        }

        return resgid;
    }

    /**
     * Only effective_gid is filled; the real and saved fields stay at their defaults.
     */
    public static RESGID getCurrentProcessEGid() {
        Function getgid = getLibc().getFunction("getegid");
        RESGID resgid = new RESGID();
        getgid.invoke(resgid.getEffective_gid());
        return resgid;
    }

    public static RESGID getCurrentProcessEGid(RESGID resgid) {
        Function getgid = getLibc().getFunction("getegid");
        getgid.invoke(resgid.getEffective_gid());
        return resgid;
    }

    /**
     * getuid fills only real_uid, which is what setREUid compares against.
     */
    public static RESUID getCurrentProcessREUid() {
        Function getuid = getLibc().getFunction("getuid");
        RESUID resuid = new RESUID();
        getuid.invoke(resuid.getReal_uid());
        return resuid;
    }

    public static RESUID getCurrentProcessREUid(RESUID resuid) {
        Function getuid = getLibc().getFunction("getuid");
        getuid.invoke(resuid.getReal_uid());
        return resuid;
    }

    /**
     * getgid fills only real_gid, which is what setREGid compares against.
     */
    public static RESGID getCurrentProcessREGid() {
        Function getgid = getLibc().getFunction("getgid");
        RESGID resgid = new RESGID();
        getgid.invoke(resgid.getReal_gid());
        return resgid;
    }

    public static RESGID getCurrentProcessREGid(RESGID resgid) {
        Function getgid = getLibc().getFunction("getgid");
        getgid.invoke(resgid.getReal_gid());
        return resgid;
    }

    public static AnsiString getGroupName(Int id) {
        Function getegid = getLibc().getFunction("getegid");
        return new AnsiString();
    }

    // TODO: implement
    public static Int getGroupId(AnsiString name) {
        Function getegid = getLibc().getFunction("getegid");
        return new Int(0L);
    }

    //NOTE: check res for not equal 0 and get error code via: com.jniwrapper.win32.LastError.getErrorCode();

    public static boolean checkAccess(AnsiString path, FileMask mode) {
        loginfo("Checking current process access to /etc/passwd");
        StringBuilder sb = new StringBuilder();
        sb.append("checkAccess(): with current process uid:").append(getCurrentProcessEUid().getEffective_uid()).append(' ');
        sb.append("gid:").append(getCurrentProcessEGid());

        Function access = getLibc().getFunction("access");
        Int res = new Int(-1L);

        // access checks path against the mode bits using the process's real uid and gid, not the
        // effective ones, so a seteuid switch alone does not change its answer. A result of 0
        // means permitted.
        access.invoke(res, new Parameter[]{path, new Int(mode.value())});
        sb.delete(0, sb.length());
        sb.append("File ");
        // The switch only picks the wording of the log line; the returned boolean is the same res
        // == 0 test for every mode.
        switch (mode) {
            case  F_OK:
                sb.append((res.getValue() == 0L ? "exists" : "is missing"));
                break;
            case  R_OK:
                sb.append((res.getValue() == 0L ? "is readable" : "is not readable"));
                break;
            case  W_OK:
                sb.append((res.getValue() == 0L ? "is writable" : "is not writable"));
                break;
            case  X_OK:
                sb.append((res.getValue() == 0L ? "is executable" : "is not executable"));
                break;
        }

        loginfo(sb.toString());

        return (res.getValue() == 0L);
    }

    /**
     * passwd, such as the pw_passwd that getpwnam fills, is passed as crypt's salt argument. crypt
     * takes the method and salt from that stored hash, so hashing the right password reproduces it
     * exactly. The result is true only when the two AnsiStrings are equal.
     */
    public static boolean check_password(AnsiString unencrypted, AnsiString passwd) {

        Function crypt = getLibcrypt().getFunction("crypt");

        AnsiString encrypted = new AnsiString();
        crypt.invoke(encrypted, new Parameter[]{new Pointer(unencrypted), new Pointer(passwd)});
        String msg = "check_password(): Crypt returned";
        logDbg(msg);
        return encrypted.equals(passwd);
    }

    /**
     * Loads libc on first use. If loading throws, the field stays null and the next call tries
     * again.
     */
    private static Library getLibc() {
        if (libc == null) {
            loadLibC();
        }
        return libc;
    }

    /**
     * Loads libcrypt on first use. If loading throws, the field stays null and the next call tries
     * again.
     */
    private static Library getLibcrypt() {
        if (libcrypt == null) {
            loadLibCrypt();
        }
        return libcrypt;
    }
}
