package com.beldevex.platform.shared.utils.general;

import java.util.HexFormat;

public class GeneralUtils {

    /** Hex text to bytes; an optional "0x" and spaces, commas, '-' or ':' between the digits are ignored. */
    public static byte[] getByteArrayFromHexString(String hex) {
        // hex must not be null.
        String digits = hex.trim();
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
        }
        // For example, " 0x0A:1b-2C " becomes "0A1b2C", which gives 3 bytes. Upper and lower case
        // are both accepted.
        digits = digits.replaceAll("[\\s,:-]", "");
        // An odd number of digits or a non-hex character throws IllegalArgumentException.
        return HexFormat.of().parseHex(digits);
    }

    /** Bytes as contiguous uppercase hex, the form getByteArrayFromHexString reads back. */
    public static String getByteArrayAsHexString(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /** Puts double quotes around s when it holds whitespace and is not quoted already. */
    public static String wrapWithQuotsIfNeeded(String s) {
        // length > 1 keeps a lone '"' from counting as already quoted. Null comes back as null.
        if (s == null || (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1)) {
            return s;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return wrapWithQuots(s);
            }
        }
        return s;
    }

    /** Always puts double quotes around s. */
    public static String wrapWithQuots(String s) {
        return "\"" + s + "\"";
    }
}
