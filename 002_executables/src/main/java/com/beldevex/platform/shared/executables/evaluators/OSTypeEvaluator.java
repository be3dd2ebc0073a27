/*
 * Detects the local OS type through OSUtils and compares it with an expected OSType, storing a
 * BooleanResult. It also publishes the detected type and the raw os.name property as output
 * parameters. An expected value of ANY matches any OS. A null expected value fails with an
 * explanatory message.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Evaluator;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

@ActionDescriptor(name = "Check OS Type",
        description = "This action checks for the running OS Type and matches it to the expected OS Type value.",
        category = "OS")
public class OSTypeEvaluator extends Evaluator {

    private static final long serialVersionUID = -8669011462092328892L;

    @ParameterDescriptor(description = "OS Type value to compare against running OS.", out = false, in = true, nullable = false)
    private OSType expectedOSType;

    /**
     * Output parameter, assigned on each evaluate call before any comparison.
     */
    @ParameterDescriptor(description = "The actual OS Type.", out = true, in = false, nullable = false)
    private OSType actualOSType;

    /**
     * Raw JVM "os.name" system property, kept apart from the OSType classification.
     */
    @ParameterDescriptor(description = "String representation of OS Type.", out = true, in = false, nullable = false)
    private String actualOSTypeAsString;

    public void evaluate() {
        actualOSType = OSUtils.getLocalOSType();
        actualOSTypeAsString = System.getProperty("os.name");

        if (expectedOSType != null) {
            // ANY is tested first, so it passes whatever OS is detected; otherwise the detected
            // type must equal the expected one.
            if (expectedOSType.equals(OSType.ANY) || actualOSType.equals(expectedOSType)) {
                setResult(new BooleanResult(true,
                        "Local OS Type [" + actualOSType.toString() + "] is as expected [" + expectedOSType.toString() + "]."));
            } else {
                setResult(new BooleanResult(false,
                        "Local OS Type [" + actualOSType.toString() + "] is not as expected [" + expectedOSType.toString() + "]."));
            }
        } else {
            // Both outputs are still filled in here, because they are assigned before the null
            // check.
            setResult(new BooleanResult(false,
                    "Local OS Type is [" + actualOSType.toString() + "], no expected OS Type specified."));
        }

    }

    public OSType getExpectedOSType() {
        return expectedOSType;
    }

    public void setExpectedOSType(OSType expectedOSType) {
        this.expectedOSType = expectedOSType;
    }

    public OSType getActualOSType() {
        return actualOSType;
    }

    public void setActualOSType(OSType actualOSType) {
        this.actualOSType = actualOSType;
    }

    public String getActualOSTypeAsString() {
        return actualOSTypeAsString;
    }

    public void setActualOSTypeAsString(String actualOSTypeAsString) {
        this.actualOSTypeAsString = actualOSTypeAsString;
    }

}
