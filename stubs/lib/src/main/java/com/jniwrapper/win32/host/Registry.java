/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): the registry tree
 * as entries of the host state. Key paths ("HKEY_LOCAL_MACHINE\SOFTWARE\Vendor") and value names are matched
 * case-insensitively and keep the case they were created with; a value keeps the Java type it was stored with. */
package com.jniwrapper.win32.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class Registry {
    private static final String KEY = "reg.k.";
    private static final String VAL = "reg.v.";

    private Registry() {
    }

    /** One stored value: its name as created, type name (SZ, DWORD, ...) and data. */
    public static final class Value {
        public final String name;
        public final String type;
        public final Object data;

        Value(String name, String type, Object data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    static String canon(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private static boolean isHive(String path) {
        return path.indexOf('\\') < 0;
    }

    public static boolean keyExists(WindowsHost.State s, String path) {
        return isHive(path) || s.containsKey(KEY + canon(path));
    }

    /** The path as it was created (the given path when the key is missing). */
    public static String keyName(WindowsHost.State s, String path) {
        return isHive(path) ? path : s.getProperty(KEY + canon(path), path);
    }

    /** Creates the key and any missing parent; existing parts keep their case. */
    public static void createKey(WindowsHost.State s, String path) {
        String[] parts = path.split("\\\\");
        String cur = parts[0];
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            cur = keyName(s, cur) + "\\" + parts[i];
            if (!keyExists(s, cur)) {
                s.setProperty(KEY + canon(cur), cur);
            }
        }
    }

    /** Removes the key, its subkeys and their values. */
    public static void deleteTree(WindowsHost.State s, String path) {
        String c = canon(path);
        s.remove(KEY + c);
        s.removePrefix(KEY + c + "\\");
        s.removePrefix(VAL + c + "|");
        s.removePrefix(VAL + c + "\\");
    }

    public static List<Value> values(WindowsHost.State s, String path) {
        List<Value> res = new ArrayList<Value>();
        for (String k : s.keysWithPrefix(VAL + canon(path) + "|")) {
            res.add(decode(s.getProperty(k)));
        }
        return res;
    }

    public static Value value(WindowsHost.State s, String path, String name) {
        String v = s.getProperty(VAL + canon(path) + "|" + canon(name));
        return v == null ? null : decode(v);
    }

    /** Stores a value under its name, replacing one of the same name (whose case it keeps). */
    public static void putValue(WindowsHost.State s, String path, String name, String type, Object data) {
        Value old = value(s, path, name);
        String stored = old == null ? name : old.name;
        s.setProperty(VAL + canon(path) + "|" + canon(name), encode(stored, type, data));
    }

    public static boolean removeValue(WindowsHost.State s, String path, String name) {
        return s.remove(VAL + canon(path) + "|" + canon(name)) != null;
    }

    /** The hive's keys and values, their paths relative to the hive: what RegSaveKeyExW writes to its file. */
    public static Properties saveHive(WindowsHost.State s, String hive) {
        Properties saved = new Properties();
        String c = canon(hive);
        for (String p : new String[]{KEY, VAL}) {
            for (String k : s.keysWithPrefix(p + c)) {
                String rest = k.substring(p.length() + c.length());
                if (rest.startsWith("\\") || rest.startsWith("|")) {
                    String v = s.getProperty(k);
                    saved.setProperty(p + rest, p.equals(KEY) ? v.substring(hive.length()) : v);
                }
            }
        }
        return saved;
    }

    /** Replaces the hive's keys and values with saved ones (RegRestoreKeyW); false when they are not a saved hive. */
    public static boolean restoreHive(WindowsHost.State s, String hive, Properties saved) {
        for (String k : saved.stringPropertyNames()) {
            if (!k.startsWith(KEY + "\\") && !k.startsWith(VAL + "\\") && !k.startsWith(VAL + "|")) {
                return false;
            }
        }
        deleteTree(s, hive);
        for (String k : saved.stringPropertyNames()) {
            String p = k.substring(0, KEY.length());
            String v = saved.getProperty(k);
            s.setProperty(p + canon(hive) + k.substring(p.length()), p.equals(KEY) ? hive + v : v);
        }
        return true;
    }

    // "TYPE|javaType|<length of name>:<name><data>"
    private static String encode(String name, String type, Object data) {
        String jtype;
        String text;
        if (data == null) {
            jtype = "null";
            text = "";
        } else if (data instanceof String[]) {
            jtype = "String[]";
            text = String.join("\u0000", (String[]) data);
        } else if (data instanceof byte[]) {
            jtype = "byte[]";
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) data) {
                sb.append(String.format("%02x", b & 0xff));
            }
            text = sb.toString();
        } else if (data instanceof Integer || data instanceof Long || data instanceof Short || data instanceof Byte) {
            jtype = data.getClass().getSimpleName();
            text = data.toString();
        } else {
            jtype = "String";
            text = data.toString();
        }
        return type + "|" + jtype + "|" + name.length() + ":" + name + text;
    }

    private static Value decode(String enc) {
        int a = enc.indexOf('|');
        int b = enc.indexOf('|', a + 1);
        int c = enc.indexOf(':', b + 1);
        String type = enc.substring(0, a);
        String jtype = enc.substring(a + 1, b);
        int len = Integer.parseInt(enc.substring(b + 1, c));
        String name = enc.substring(c + 1, c + 1 + len);
        String text = enc.substring(c + 1 + len);
        Object data;
        switch (jtype) {
            case "null":
                data = null;
                break;
            case "String[]":
                data = text.isEmpty() ? new String[0] : text.split("\u0000", -1);
                break;
            case "byte[]":
                byte[] bytes = new byte[text.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
                }
                data = bytes;
                break;
            case "Integer":
                data = Integer.valueOf(text);
                break;
            case "Long":
                data = Long.valueOf(text);
                break;
            case "Short":
                data = Short.valueOf(text);
                break;
            case "Byte":
                data = Byte.valueOf(text);
                break;
            default:
                data = text;
        }
        return new Value(name, type, data);
    }
}
