package com.beldevex.platform.shared.userinput;

/**
 * What an {@link InputRequest} asks of the user.
 */
public enum InputRequestType {
    /** Any text; the answer is a String. */
    ENTER_FREE_TEXT,
    /** Write the message to the file the first option names, in the form the second names (TXT or CSV); the answer is Object[]{Boolean ok, String error}. */
    LOG,
    /** Confirm a manual operation by choosing one of the options; the answer is the chosen option's value. */
    MANUAL_OPERATION,
    /** Choose any of the options; the answer is an Object[] of the chosen options' values. */
    MULTIPLE_SELECTION_FROM_OPTIONS,
    /** Choose one of the options; the answer is an Object[] holding the chosen option's value. */
    SINGLE_SELECTION_FROM_OPTIONS
}
