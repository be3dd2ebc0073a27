/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): local and domain
 * accounts with their password, groups, LSA rights and SID, as entries of the host state. */
package com.jniwrapper.win32.host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Accounts {
    /** Domain part of every local account SID. */
    public static final String MACHINE_SID = "S-1-5-21-1004336348-1177238915-682003330";
    public static final String SID_ADMINISTRATORS = "S-1-5-32-544";
    public static final String SID_USERS = "S-1-5-32-545";
    public static final String SID_AUTHENTICATED_USERS = "S-1-5-11";
    public static final String SID_EVERYONE = "S-1-1-0";

    /** Privileges an administrator's token may enable; others get those in NON_ADMIN plus their rights. */
    private static final Set<String> ADMIN_PRIVILEGES = new LinkedHashSet<String>(Arrays.asList(
            "SeShutdownPrivilege", "SeDebugPrivilege", "SeSecurityPrivilege", "SeSystemProfilePrivilege",
            "SeProfileSingleProcessPrivilege", "SeImpersonatePrivilege", "SeIncreaseQuotaPrivilege",
            "SeAssignPrimaryTokenPrivilege", "SeBackupPrivilege", "SeRestorePrivilege", "SeTakeOwnershipPrivilege",
            "SeLoadDriverPrivilege", "SeSystemtimePrivilege", "SeChangeNotifyPrivilege", "SeRemoteShutdownPrivilege",
            "SeCreateGlobalPrivilege", "SeUndockPrivilege", "SeManageVolumePrivilege", "SeTimeZonePrivilege"));
    private static final Set<String> NON_ADMIN = new LinkedHashSet<String>(Arrays.asList(
            "SeShutdownPrivilege", "SeChangeNotifyPrivilege", "SeUndockPrivilege", "SeTimeZonePrivilege"));

    private Accounts() {
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    static void put(WindowsHost.State s, String name, String password, String groups) {
        String k = "acct." + key(name) + ".";
        String rid = s.getProperty(k + "rid");
        if (rid == null) {
            int next = Integer.parseInt(s.getProperty("host.nextRid", "1001"));
            rid = Integer.toString(next);
            s.setProperty("host.nextRid", Integer.toString(next + 1));
        }
        s.setProperty(k + "name", name);
        s.setProperty(k + "rid", rid);
        s.setProperty(k + "groups", groups == null ? "" : groups);
        if (password == null) {
            s.remove(k + "password");
        } else {
            s.setProperty(k + "password", password);
        }
    }

    private static boolean isLocalDomain(WindowsHost.State s, String domain) {
        return domain == null || domain.isEmpty() || ".".equals(domain)
                || domain.equalsIgnoreCase(s.getProperty("host.computerName", "WINHOST"))
                || "localhost".equalsIgnoreCase(domain) || "127.0.0.1".equals(domain);
    }

    /** The account key for user (in domain), or null when there is no such account. */
    public static String find(WindowsHost.State s, String domain, String user) {
        if (user == null) {
            return null;
        }
        String k = isLocalDomain(s, domain) ? key(user) : key(domain + "\\" + user);
        return s.containsKey("acct." + k + ".name") ? k : null;
    }

    /** The account key when the password matches (an account without a password never logs on). */
    public static String logon(WindowsHost.State s, String domain, String user, String password) {
        String k = find(s, domain, user);
        if (k == null) {
            return null;
        }
        String p = s.getProperty("acct." + k + ".password");
        return p != null && p.equals(password) ? k : null;
    }

    public static String name(WindowsHost.State s, String key) {
        return s.getProperty("acct." + key + ".name", key);
    }

    public static List<String> groups(WindowsHost.State s, String key) {
        List<String> res = new ArrayList<String>();
        for (String g : s.getProperty("acct." + key + ".groups", "").split(",")) {
            if (!g.trim().isEmpty()) {
                res.add(g.trim());
            }
        }
        return res;
    }

    public static boolean isAdmin(WindowsHost.State s, String key) {
        for (String g : groups(s, key)) {
            if (g.equalsIgnoreCase(WindowsHost.ADMINISTRATORS)) {
                return true;
            }
        }
        return false;
    }

    public static Set<String> rights(WindowsHost.State s, String key) {
        Set<String> res = new LinkedHashSet<String>();
        for (String r : s.getProperty("acct." + key + ".rights", "").split(",")) {
            if (!r.trim().isEmpty()) {
                res.add(r.trim());
            }
        }
        return res;
    }

    public static void addRights(WindowsHost.State s, String key, String[] rights) {
        Set<String> all = rights(s, key);
        all.addAll(Arrays.asList(rights));
        s.setProperty("acct." + key + ".rights", String.join(",", all));
    }

    public static String sid(WindowsHost.State s, String key) {
        return MACHINE_SID + "-" + s.getProperty("acct." + key + ".rid", "0");
    }

    /** Whether a token of the account may enable {@code privilege}. */
    public static boolean mayEnable(WindowsHost.State s, String key, String privilege) {
        if (key == null) {
            return false;
        }
        return (isAdmin(s, key) ? ADMIN_PRIVILEGES : NON_ADMIN).contains(privilege) || rights(s, key).contains(privilege);
    }

    /** Whether the account's token holds the group SID (well-known groups only). */
    public static boolean isMember(WindowsHost.State s, String key, String sid) {
        if (SID_EVERYONE.equals(sid) || SID_AUTHENTICATED_USERS.equals(sid)) {
            return true;
        }
        // BUILTIN\Users counts only when it is listed in the account's groups. On Windows every
        // authenticated user's token holds it through Authenticated Users.
        if (sid.equals(sid(s, key))) {
            return true;
        }
        for (String g : groups(s, key)) {
            if ((SID_ADMINISTRATORS.equals(sid) && g.equalsIgnoreCase(WindowsHost.ADMINISTRATORS))
                    || (SID_USERS.equals(sid) && g.equalsIgnoreCase(WindowsHost.USERS))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rights ("R", "W", "X") the account has on a file: the nearest ACL entries (for the account or one of its
     * groups) on the path or a parent; with none, administrators have all and others read and execute what exists.
     */
    public static String fileRights(WindowsHost.State s, String key, File file) {
        List<String> principals = new ArrayList<String>();
        principals.add(key);
        principals.add(name(s, key).toLowerCase(Locale.ROOT));
        for (String g : groups(s, key)) {
            principals.add(g.toLowerCase(Locale.ROOT));
        }
        principals.add("everyone");
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            boolean any = false;
            StringBuilder rights = new StringBuilder();
            for (String k : s.keysWithPrefix("acl." + f.getPath() + "|")) {
                any = true;
                // Entries here only grant rights. Windows ACLs can also deny, and a deny entry
                // would take rights away.
                if (principals.contains(k.substring(k.lastIndexOf('|') + 1))) {
                    rights.append(s.getProperty(k));
                }
            }
            if (any) {
                return rights.toString();
            }
        }
        if (isAdmin(s, key)) {
            return "RWX";
        }
        return Files.isReadable(file.toPath()) ? "RX" : "";
    }
}
