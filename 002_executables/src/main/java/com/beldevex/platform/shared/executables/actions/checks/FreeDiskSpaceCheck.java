/*
 * Measures the usable space on the volume that holds driveName and compares it, in megabytes, with
 * expectedDiskSpace. getActualValue resolves the nearest existing path and stores the raw byte
 * count in actualDiskSpace, or -1 when no path is found. It then returns the value in megabytes,
 * and both message builders read the stored bytes.
 */
package com.beldevex.platform.shared.executables.actions.checks;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.File;

@ActionDescriptor(
        name = "Check Free Disk Space",
        description = "This step checks the amount of free disk space on the specified drive or volume name.",
        category = "System"
)
public class FreeDiskSpaceCheck extends CalculatedPreflightAction {

	@ParameterDescriptor(description = "Number of free megabytes to compare with actualDiskSpace free megabytes of disk space", nullable = false, out = false)
	private long expectedDiskSpace = 0;
	
	@ParameterDescriptor(description = "Name of partition or disk. For example: 'c:\\', '/mnt/hda1', '/tmp'.", nullable = false, out = false)
	private String driveName = "";

    @ParameterDescriptor(description = "The actual disk space as measured in the host.", in = false, out = true)
    private long actualDiskSpace;
	
    private static final long serialVersionUID = -7548138409571467271L;
    
    @Override
    public double getExpectedDiskSpace(){
    	return expectedDiskSpace;
    }
    
    public void setExpectedDiskSpace(long expectedDiskSpace) {
  		this.expectedDiskSpace = expectedDiskSpace;
  	}

	public String getDriveName() {
		return driveName;
	}

	public void setDriveName(String driveName) {
		this.driveName = driveName;
	}

    @Override
    public double getActualValue() {
        File f;
        // walk up to the nearest existing ancestor of the given path
        for (f = new File(driveName);
             (f != null) && (!f.exists());
             f = f.getParentFile());
        // On Windows, a bare "\\" root counts as not found. In that case and when no path exists,
        // -1 is stored and returned.
        if (f == null || (OSUtils.getLocalOSType().equals(OSType.WINDOWS) && f.getPath().equals("\\"))) {
            actualDiskSpace = -1;
            return -1;
        } else {
            actualDiskSpace = f.getUsableSpace();
            // For example, 5368709120 usable bytes return 5120.0 megabytes for the comparison.
            return actualDiskSpace / (1024.0 * 1024.0);
        }
    }

    @Override
    protected Result getOkResult() {
        // Integer division truncates: 1600000000 bytes shows as 1525mb. The expected value is
        // printed exactly as entered.
        return new BooleanResult(true, "Actual free space is " + (int) (actualDiskSpace / (1024*1024)) + "mb which is " + this.getOperator().getSign() + " expected " + expectedDiskSpace);
    }

    @Override
    protected Result getNotOkResult(){
        // The -1 sentinel set by getActualValue selects the drive-not-found message instead of a
        // size message.
        if (actualDiskSpace == -1) {
            return new BooleanResult(false, "Drive was not found, given path was " + driveName);
        } else {
            return new BooleanResult(false, "Actual free space is " + (int) (actualDiskSpace / (1024*1024)) + "mb which is not " + this.getOperator().getSign() + " expected " + expectedDiskSpace);
        }
    }

    @Override
    protected boolean checkInputs() {
       // Zero is accepted; only a negative expected amount fails validation.
       return !(expectedDiskSpace < 0);
    }

    @Override
    protected Result getValidationFailResult() {
        return new BooleanResult(false, "Expected free space cannot be negative.");
    }
}
