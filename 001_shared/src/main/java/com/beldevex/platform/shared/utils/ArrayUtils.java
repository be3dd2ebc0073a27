package com.beldevex.platform.shared.utils;

public class ArrayUtils {

    /** Same length; each element's String.valueOf, a null element stays null. */
    public static String[] objectArrayToStringArray(Object[] arr) {
        // A null array gives null rather than an empty array.
        if (arr == null) {
            return null;
        }
        return org.apache.commons.lang3.ArrayUtils.toStringArray(arr, null);
    }
}
