/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): the service table
 * (name, display name, binary path, startup type, state, logon account, description, failure actions) as entries
 * of the host state. Services are records only: starting one runs nothing. */
package com.jniwrapper.win32.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {
    /** Open handles per service in this JVM (a service marked for deletion goes when the last one closes). */
    private static final Map<String, Integer> OPEN = new ConcurrentHashMap<String, Integer>();

    private Services() {
    }

    public static String prefix(String name) {
        return "svc." + name.toLowerCase(Locale.ROOT) + ".";
    }

    static void seed(WindowsHost.State s, String name, String display, String binary, String startup, String state) {
        String p = prefix(name);
        s.setProperty(p + "name", name);
        s.setProperty(p + "displayName", display);
        s.setProperty(p + "binaryPath", binary);
        s.setProperty(p + "startupType", startup);
        s.setProperty(p + "state", state);
        s.setProperty(p + "startAccount", "LocalSystem");
        s.setProperty(p + "interactive", "false");
    }

    public static void create(WindowsHost.State s, String name, String display, String binary, String startup) {
        seed(s, name, display, binary, startup, "STOPPED");
    }

    public static boolean exists(WindowsHost.State s, String name) {
        return name != null && s.containsKey(prefix(name) + "name");
    }

    public static List<String> names(WindowsHost.State s) {
        List<String> res = new ArrayList<String>();
        for (String k : s.keysWithPrefix("svc.")) {
            if (k.endsWith(".name")) {
                res.add(s.getProperty(k));
            }
        }
        return res;
    }

    public static String get(WindowsHost.State s, String name, String field) {
        return s.getProperty(prefix(name) + field);
    }

    public static void set(WindowsHost.State s, String name, String field, String value) {
        if (value == null) {
            s.remove(prefix(name) + field);
        } else {
            s.setProperty(prefix(name) + field, value);
        }
    }

    public static void opened(String name) {
        OPEN.merge(name.toLowerCase(Locale.ROOT), 1, Integer::sum);
    }

    /** Counts a handle closed and removes the service when it is marked for deletion, stopped and no longer open. */
    public static void closed(String name) {
        // Open handles are counted in this JVM only; the Windows service manager counts them
        // across all processes before it deletes a service marked for deletion.
        String k = name.toLowerCase(Locale.ROOT);
        Integer left = OPEN.computeIfPresent(k, (n, c) -> c <= 1 ? null : c - 1);
        if (left == null) {
            removeIfDeletable(name);
        }
    }

    public static void removeIfDeletable(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        if (OPEN.containsKey(k)) {
            return;
        }
        if (WindowsHost.read(s -> deletable(s, name))) {
            WindowsHost.write(s -> {
                if (deletable(s, name)) {
                    s.removePrefix(prefix(name));
                }
                return null;
            });
        }
    }

    private static boolean deletable(WindowsHost.State s, String name) {
        return exists(s, name) && "true".equals(get(s, name, "deleted")) && "STOPPED".equals(get(s, name, "state"));
    }
}
