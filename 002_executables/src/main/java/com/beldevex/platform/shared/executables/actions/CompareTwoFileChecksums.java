/*
 * Computes checksums of two files and compares them, with the outcome depending on whether a match
 * was expected. execute runs a separate GetFileChecksum for each path. If either run reports
 * failure, the two descriptions are joined into a failed result and no output field is set.
 * Otherwise both checksums and the raw equality are stored in the output fields before the result
 * is chosen. The result is a success when equality agrees with shouldTheChecksumsMatch and a
 * failure when it does not.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(name = "Compare Two File Checksums", description = "This step checks the checksum of two files and compares them.", category = {
        "Comparison", "Files / Folders" })
public class CompareTwoFileChecksums extends Action {
    @ParameterDescriptor(description = "First file path.", nullable = false, out = false)
    private String firstFilePath;
    @ParameterDescriptor(description = "Second file path.", nullable = false, out = false)
    private String secondFilePath;
    @ParameterDescriptor(description = "Indicates whether the checksums should match, this effects the result of the step.", nullable = true, defaultValueAsString = "True", out = false)
    private Boolean shouldTheChecksumsMatch = Boolean.TRUE;

    @ParameterDescriptor(description = "First file checksum.", nullable = true, in = false, out = true)
    private String firstFileChecksum;
    @ParameterDescriptor(description = "Second file checksum.", nullable = true, in = false, out = true)
    private String secondFileChecksum;
    @ParameterDescriptor(description = "The result of the comparison.", nullable = true, in = false, out = true)
    private Boolean resultOfComparison;

    private static final long serialVersionUID = -717457539034586379L;

    public Result execute() {
        GetFileChecksum getFileChecksum1 = new GetFileChecksum();
        getFileChecksum1.setFilePath(getFirstFilePath());
        // The second checksum is computed even when the first run fails, so a combined failure
        // message always carries both descriptions.
        Result result1 = getFileChecksum1.execute();

        GetFileChecksum getFileChecksum2 = new GetFileChecksum();
        getFileChecksum2.setFilePath(getSecondFilePath());
        Result result2 = getFileChecksum2.execute();

        // On this early return the three output fields keep their earlier values, null for a fresh
        // instance.
        if (!result1.isResult() || !result2.isResult()) {
            return combineTwoResults(result1, result2);
        }
        setFirstFileChecksum(getFileChecksum1.getFileChecksum());
        setSecondFileChecksum(getFileChecksum2.getFileChecksum());
        // Records plain equality, whatever was expected; the returned flag also takes
        // shouldTheChecksumsMatch into account.
        setResultOfComparison(getFirstFileChecksum().equals(getSecondFileChecksum()));
        // Identical and expected to match gives true, identical and not expected gives false,
        // different and not expected gives true, and different and expected gives false. Each
        // message lists both paths with their checksums.
        if (getFirstFileChecksum().equals(getSecondFileChecksum())) {
            if (getShouldTheChecksumsMatch()) {
                return new BooleanResult(true, String.format("Successfully compared two file checksums, the checksums are identical, [%s = %s , %s = %s].", getFirstFilePath(), getFirstFileChecksum(), getSecondFilePath(), getSecondFileChecksum()));
            } else {
                return new BooleanResult(false, String.format("Compared two file checksums, the checksums are identical, [%s = %s , %s = %s].", getFirstFilePath(), getFirstFileChecksum(), getSecondFilePath(), getSecondFileChecksum()));
            }
        }
        if (!getShouldTheChecksumsMatch()) {
            return new BooleanResult(true, String.format("Successfully compared two file checksums, the checksums are not identical, [%s = %s , %s = %s].", getFirstFilePath(), getFirstFileChecksum(), getSecondFilePath(), getSecondFileChecksum()));
        } else {
            return new BooleanResult(false, String.format("Compared two file checksums, the checksums are not identical, [%s = %s , %s = %s].", getFirstFilePath(), getFirstFileChecksum(), getSecondFilePath(), getSecondFileChecksum()));
        }
    }

    // The flag is the AND of both results, and the descriptions are joined with one space, e.g.
    // "X" and "Y" give "X Y". Reached from execute only after a failure, so the flag is false
    // there.
    private Result combineTwoResults(Result result1, Result result2) {
        return new BooleanResult(result1.isResult() && result2.isResult(), result1.getDescription() + " " + result2.getDescription());
    }

    public String getFirstFilePath() {
        return firstFilePath;
    }

    public void setFirstFilePath(String firstFilePath) {
        this.firstFilePath = firstFilePath;
    }

    public String getSecondFilePath() {
        return secondFilePath;
    }

    public void setSecondFilePath(String secondFilePath) {
        this.secondFilePath = secondFilePath;
    }

    public Boolean getShouldTheChecksumsMatch() {
        return shouldTheChecksumsMatch;
    }

    public void setShouldTheChecksumsMatch(Boolean shouldTheChecksumsMatch) {
        this.shouldTheChecksumsMatch = shouldTheChecksumsMatch;
    }

    public String getFirstFileChecksum() {
        return firstFileChecksum;
    }

    public void setFirstFileChecksum(String firstFileChecksum) {
        this.firstFileChecksum = firstFileChecksum;
    }

    public String getSecondFileChecksum() {
        return secondFileChecksum;
    }

    public void setSecondFileChecksum(String secondFileChecksum) {
        this.secondFileChecksum = secondFileChecksum;
    }

    public Boolean getResultOfComparison() {
        return resultOfComparison;
    }

    public void setResultOfComparison(Boolean resultOfComparison) {
        this.resultOfComparison = resultOfComparison;
    }
}
