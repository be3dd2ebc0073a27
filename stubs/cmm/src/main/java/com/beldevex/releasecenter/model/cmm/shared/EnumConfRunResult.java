/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared;

public enum EnumConfRunResult {
    SUCCESS(0), FAIL(1);

    private final int value;

    EnumConfRunResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
