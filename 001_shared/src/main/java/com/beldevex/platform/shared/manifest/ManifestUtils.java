package com.beldevex.platform.shared.manifest;

/**
 * Helpers for the XML that carries flow parameters.
 */
public final class ManifestUtils {

    private ManifestUtils() {
    }

    /**
     * Turns a parameter key into a valid XML element name: every character an element name can't
     * hold becomes '_', and a name that can't start with its first character gets a leading '_'.
     */
    public static String escapeXml(String key) {
        if (key == null || key.length() == 0) {
            // Null and empty keys both give "_".
            return "_";
        }
        StringBuilder name = new StringBuilder(key.length() + 1);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // "my key" gives "my_key" and "1st" gives "_1st"; "a b" and "a_b" map to the same
            // name.
            boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
            name.append(ok ? c : '_');
        }
        char first = name.charAt(0);
        if (!(Character.isLetter(first) || first == '_')) {
            name.insert(0, '_');
        }
        return name.toString();
    }
}
