package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;

/**
 * This step deletes a file on the file system.
 */
@Deprecated
@ActionDescriptor(
        name = "Delete File (deprecated)",
        description = "This step deletes a file on the file system."
)
public class DeleteFile extends Action
{
    @ParameterDescriptor(description = "The path to the file to delete.", nullable = false, out = false, order = 1)
    private String filePath;

    @ParameterDescriptor(description = "Indicates whether to fail if the path doesn't exist, True to fail, False to ignore.", defaultValueAsString = "False", out = false, order = 2)
    private boolean failIfNotExist = false;

    /*
     * (non-Javadoc)
     * @see com.beldevex.platform.shared.datamodel.Action#execute()
     */
    @Override
    public Result execute()
    {
        try
        {
            // A null filePath makes the File constructor throw, which is reported through the
            // generic exception branch.
            File file = new File(filePath);

            // A missing file succeeds unless failIfNotExist is set, and the error is logged only
            // in the failing case.
            if (! file.exists())
            {
                String msg = "File is missing.";

                if (failIfNotExist)
                {
                     _log.error("File is missing.");
                }

                // The result is the negation of the flag: missing is a success when failures are
                // not requested.
                return new BooleanResult(! failIfNotExist, "File is missing.");

            }
            // File.delete returns false instead of throwing when it cannot remove the file, so a
            // false result is reported as a failure.
            if (! file.delete())
            {
                String msg = "Failed to delete file.";
                _log.error("Failed to delete file.");

                return new BooleanResult(false, "Failed to delete file.");
            }

        }
        catch (Exception ex)
        {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }

        // Reached only after the file existed and was deleted.
        return createResult();
    }

    /**
     * Creates a user-friendly message describing the outcome and return it as a
     * new BooleanResult.
     *
     * @return Boolean result, message is used for the info log.
     */
    private Result createResult()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Finished successfully: ");
        sb.append("File deleted: ").append(filePath);

       	_log.info(sb.toString());
        return new BooleanResult(true, sb.toString());
    }


    /*
     * Setter Methods Source
     */

    /**
     * @return  The path to the file to delete.
     */
    public String getFilePath()
    {
        return filePath;
    }

    /**
     * @param filePath The path to the file to delete.
     */
    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * @return Whether to fail if the path doesn't exist, True to fail, False to
     * ignore.
     */
    public Boolean getFailIfNotExist()
    {
        return failIfNotExist;
    }

    /**
     * @param failIfNotExist Whether to fail if the path doesn't exist, True to
     * fail, False to ignore.
     */
    public void setFailIfNotExist(Boolean failIfNotExist)
    {
        this.failIfNotExist = failIfNotExist;
    }

	// It's needed so the action could be serialized.

    private static final long serialVersionUID = 6326293839168605936L;
}
