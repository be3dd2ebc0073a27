/* Stand-in for JNIWrapper's com.jniwrapper.win32.automation.AutomationException (Win32 pack, not served):
 * unchecked, a COM automation call of the Windows host stand-in failed; carries the EXCEPINFO. */
package com.jniwrapper.win32.automation;

public class AutomationException extends RuntimeException {
    private final ExceptionInformation info;

    /** The EXCEPINFO of the failure. */
    public static class ExceptionInformation {
        private final String source;
        private final String description;

        public ExceptionInformation(String source, String description) {
            this.source = source;
            this.description = description;
        }

        public String getBstrDescription() {
            return description;
        }
    }

    public AutomationException(String source, String description, Throwable cause) {
        super(description, cause);
        this.info = new ExceptionInformation(source, description);
    }

    public ExceptionInformation getExceptionInformation() {
        return info;
    }
}
