/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (com.jniwrapper.win32, not served):
 * the host's state (registry tree, service table, accounts/groups/rights, file ACLs, ODBC DSNs, OS version, shutdown
 * log) as plain "key=value" lines in host.properties under the folder named by -Dwindows.standin.dir (default
 * java.io.tmpdir/windows-standin), so one step sees what an earlier one wrote. Loads no native code. */
package com.jniwrapper.win32.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host. Every operation reads host.properties afresh (under a file lock) and a change writes it back, so
 * separate step runs (separate JVMs) share one host. Handles (open keys, services, tokens, policies) live only in
 * the JVM that opened them. Run {@link #main(String[])} to look at or seed the host from the command line.
 */
public final class WindowsHost {
    public static final String FILE_NAME = "host.properties";
    public static final String ADMINISTRATORS = "Administrators";
    public static final String USERS = "Users";

    private static final Object JVM_LOCK = new Object();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();

    static {
        JdkPlatform.prepare();
    }

    private WindowsHost() {
    }

    /** The state as read from the file; keys sorted when written. */
    public static final class State extends Properties {
        private static final long serialVersionUID = 1L;

        @Override
        public synchronized Enumeration<Object> keys() {
            return Collections.enumeration(new java.util.TreeSet<Object>(super.keySet()));
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
            TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
            for (Map.Entry<Object, Object> e : super.entrySet()) {
                sorted.put(e.getKey(), e.getValue());
            }
            return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted.entrySet()));
        }

        /** Keys (sorted) that start with {@code prefix}. */
        public List<String> keysWithPrefix(String prefix) {
            List<String> res = new ArrayList<String>();
            for (Object k : new java.util.TreeSet<Object>(super.keySet())) {
                if (k.toString().startsWith(prefix)) {
                    res.add(k.toString());
                }
            }
            return res;
        }

        public void removePrefix(String prefix) {
            for (String k : keysWithPrefix(prefix)) {
                remove(k);
            }
        }
    }

    /** Something done on the state. */
    public interface Op<T> {
        T apply(State s);
    }

    public static File dir() {
        String d = System.getProperty("windows.standin.dir");
        if (d == null || d.trim().isEmpty()) {
            d = new File(System.getProperty("java.io.tmpdir"), "windows-standin").getPath();
        }
        return new File(d);
    }

    public static File stateFile() {
        return new File(dir(), FILE_NAME);
    }

    /** Runs {@code op} on the current state without saving it. */
    public static <T> T read(Op<T> op) {
        return run(op, false);
    }

    /** Runs {@code op} on the current state and saves what it changed. */
    public static <T> T write(Op<T> op) {
        return run(op, true);
    }

    private static <T> T run(Op<T> op, boolean save) {
        synchronized (JVM_LOCK) {
            File dir = dir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("cannot create the Windows stand-in folder " + dir);
            }
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, "host.lock"), "rw");
                 FileLock lock = lockFile.getChannel().lock()) {
                State s = load();
                T res = op.apply(s);
                if (save) {
                    store(s);
                }
                return res;
            } catch (IOException e) {
                throw new IllegalStateException("cannot use the Windows stand-in state in " + dir + ": " + e, e);
            }
        }
    }

    private static State load() throws IOException {
        State s = new State();
        File f = stateFile();
        if (f.isFile()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                s.load(in);
            }
        } else {
            seed(s);
            store(s);
        }
        return s;
    }

    private static void store(State s) throws IOException {
        File f = stateFile();
        File tmp = new File(f.getPath() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
            s.store(out, "Windows host stand-in state (edit while no step runs)");
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** What a fresh host has: its computer name, the current user as an administrator, a few keys and services. */
    private static void seed(State s) {
        s.setProperty("host.computerName", defaultComputerName());
        String user = System.getProperty("user.name", "Administrator");
        s.setProperty("host.currentUser", user);
        Accounts.put(s, user, null, ADMINISTRATORS + "," + USERS);
        Registry.createKey(s, "HKEY_LOCAL_MACHINE\\SOFTWARE");
        String env = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
        Registry.createKey(s, env);
        Registry.putValue(s, env, "OS", "SZ", "Windows_NT");
        Registry.putValue(s, env, "Path", "EXPAND_SZ", "%SystemRoot%\\system32;%SystemRoot%");
        Registry.putValue(s, env, "PROCESSOR_ARCHITECTURE", "SZ", "AMD64");
        Registry.createKey(s, "HKEY_CURRENT_USER\\Environment");
        Registry.createKey(s, "HKEY_CURRENT_USER\\Software");
        Services.seed(s, "Spooler", "Print Spooler", "C:\\Windows\\System32\\spoolsv.exe", "AUTO_START", "RUNNING");
        Services.seed(s, "W32Time", "Windows Time", "C:\\Windows\\system32\\svchost.exe -k LocalService", "DEMAND_START", "STOPPED");
    }

    private static String defaultComputerName() {
        String n = System.getenv("COMPUTERNAME");
        if (n == null || n.isEmpty()) {
            n = System.getenv("HOSTNAME");
        }
        if (n == null || n.isEmpty()) {
            n = "WINHOST";
        }
        return n.toUpperCase(Locale.ROOT);
    }

    public static String computerName() {
        return read(s -> s.getProperty("host.computerName", "WINHOST"));
    }

    public static String currentUser() {
        return read(s -> s.getProperty("host.currentUser", System.getProperty("user.name")));
    }

    // ---- handles of this JVM ----

    public static long newHandle(Object target) {
        long h = NEXT_HANDLE.getAndAdd(4);
        HANDLES.put(h, target);
        return h;
    }

    public static Object handleTarget(long handle) {
        return HANDLES.get(handle);
    }

    public static Object closeHandle(long handle) {
        return HANDLES.remove(handle);
    }

    // ---- seeding from tests and the command line ----

    /** Adds or replaces a local account (name may be DOMAIN\\name) with its password and groups. */
    public static void addAccount(String name, String password, String... groups) {
        write(s -> {
            Accounts.put(s, name, password, String.join(",", groups));
            return null;
        });
    }

    public static void removeAccount(String name) {
        write(s -> {
            s.removePrefix("acct." + Accounts.key(name) + ".");
            return null;
        });
    }

    /** Gives {@code account} (a user or group) the rights "R", "W", "X" (any of them) on a file or folder. */
    public static void setAcl(String path, String account, String rights) {
        write(s -> {
            s.setProperty("acl." + new File(path).getAbsolutePath() + "|" + account.toLowerCase(Locale.ROOT),
                    rights.toUpperCase(Locale.ROOT));
            return null;
        });
    }

    /** An ODBC data source that opens the given JDBC URL. */
    public static void addDsn(String name, String jdbcUrl, String user, String password) {
        write(s -> {
            String k = "dsn." + name.toLowerCase(Locale.ROOT) + ".";
            s.setProperty(k + "name", name);
            s.setProperty(k + "url", jdbcUrl);
            if (user != null) {
                s.setProperty(k + "user", user);
            }
            if (password != null) {
                s.setProperty(k + "password", password);
            }
            return null;
        });
    }

    /** Sets one raw state entry (e.g. os.major=6). */
    public static void set(String key, String value) {
        write(s -> {
            if (value == null) {
                s.remove(key);
            } else {
                s.setProperty(key, value);
            }
            return null;
        });
    }

    public static String get(String key) {
        return read(s -> s.getProperty(key));
    }

    /**
     * usage: WindowsHost show | set KEY VALUE | account NAME PASSWORD [GROUP...] | acl PATH ACCOUNT RWX
     * | dsn NAME JDBC_URL [USER PASSWORD]
     */
    public static void main(String[] args) throws IOException {
        String cmd = args.length == 0 ? "show" : args[0];
        if ("set".equals(cmd) && args.length == 3) {
            set(args[1], args[2]);
        } else if ("account".equals(cmd) && args.length >= 3) {
            String[] groups = new String[args.length - 3];
            System.arraycopy(args, 3, groups, 0, groups.length);
            addAccount(args[1], args[2], groups.length == 0 ? new String[]{USERS} : groups);
        } else if ("acl".equals(cmd) && args.length == 4) {
            setAcl(args[1], args[2], args[3]);
        } else if ("dsn".equals(cmd) && (args.length == 3 || args.length == 5)) {
            addDsn(args[1], args[2], args.length == 5 ? args[3] : null, args.length == 5 ? args[4] : null);
        } else if (!"show".equals(cmd)) {
            System.err.println("usage: WindowsHost show | set KEY VALUE | account NAME PASSWORD [GROUP...]"
                    + " | acl PATH ACCOUNT RWX | dsn NAME JDBC_URL [USER PASSWORD]");
            System.exit(2);
        }
        read(s -> {
            try {
                s.store(System.out, stateFile().getPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
    }
}
