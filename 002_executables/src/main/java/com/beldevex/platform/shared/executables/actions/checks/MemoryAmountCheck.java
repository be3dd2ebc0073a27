/*
 * Reads total physical memory through a vendor-specific OperatingSystemMXBean interface and
 * compares it, in megabytes, with expectedMemoryAmount. Both interfaces are loaded and called by
 * reflection, so neither vendor class is needed at compile time. AIX uses the IBM interface and
 * every other OS uses the com.sun.management one. The raw byte count is stored in
 * actualMemoryAmount for the result messages.
 */
package com.beldevex.platform.shared.executables.actions.checks;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@ActionDescriptor(
        name = "Check the Amount of Physical Memory",
        description = "This action checks total physical memory amount.",
        category = "System"
)
public class MemoryAmountCheck extends CalculatedPreflightAction {

    @ParameterDescriptor(description = "Amount of total physical memory in megabytes to compare with actual megabytes of RAM.", in = true, out = false, nullable = false)
    private long expectedMemoryAmount = 0;
    
    @ParameterDescriptor(description = "Amount of actual total physical memory in megabytes.", in = false, out = true)
    private long actualMemoryAmount = 0;

    private static final long serialVersionUID = 8556222679923481846L;

    @Override
    public double getActualValue() throws Exception {
        if (OSUtils.getLocalOSType() == OSType.AIX) {
            // If the interface class or method is missing, the reflective exception propagates to
            // CalculatedPreflightAction.execute, which returns the generic failure result.
            return tryHandleIBMMBean();
        }
        return tryHandleSunMBean();
    }

    private double tryHandleIBMMBean() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
        Class ibmJre = Class.forName("com.ibm.lang.management.OperatingSystemMXBean");
        Method getProcessPhysicalMemorySize = ibmJre.getMethod("getTotalPhysicalMemory");
        // The method is invoked on the platform bean; if that bean does not implement the
        // interface, invoke throws IllegalArgumentException, and execute catches it.
        Long result = (Long) getProcessPhysicalMemorySize.invoke(ManagementFactory.getOperatingSystemMXBean());
        actualMemoryAmount = result;
        // For example, 8589934592 bytes return 8192.0 megabytes.
        return actualMemoryAmount / (1024.0 * 1024.0);
    }

    private double tryHandleSunMBean() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class sunJre = Class.forName("com.sun.management.OperatingSystemMXBean");
        Method getTotalPhysicalMemorySize = sunJre.getMethod("getTotalPhysicalMemorySize");
        // The boxed Long is unboxed into the field that both result messages later read.
        Long result = (Long) getTotalPhysicalMemorySize.invoke(ManagementFactory.getOperatingSystemMXBean());
        actualMemoryAmount = result;
        return actualMemoryAmount / (1024.0 * 1024.0);
    }

    @Override
    protected Result getOkResult() {
        // Long division before the cast truncates, so 8590000000 bytes shows as 8192mb.
        return new BooleanResult(true, "Actual physical memory amount is " + (int) (actualMemoryAmount / (1024*1024)) + "mb which is " + this.getOperator().getSign() + " expected " + expectedMemoryAmount);
    }

    @Override
    protected Result getNotOkResult() {
        return new BooleanResult(false, "Actual physical memory amount is " + (int) (actualMemoryAmount / (1024*1024)) + "mb which is not " + this.getOperator().getSign() + " expected " + expectedMemoryAmount);
    }

    /**
     * Supplies the expected memory in megabytes as the right-hand side of the comparison.
     */
    @Override
    public double getExpectedDiskSpace() {
        return expectedMemoryAmount;
    }

    @Override
    protected boolean checkInputs() {
        // Zero is accepted; only a negative expected amount fails validation.
        return !(expectedMemoryAmount < 0);
    }

    @Override
    protected Result getValidationFailResult() {
        return new BooleanResult(false, "Expected physical memory amount cannot be negative.");
    }
}
