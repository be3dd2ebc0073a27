/*
 * Extracts a zip into destinationPath through ActionsZipUtils.extract, choosing the overload by
 * the charset option: the default route passes no charset, UTF_8 passes StandardCharsets.UTF_8.
 * The hidden temporaryDestinationPath flag goes to extract unchanged on both routes. The outcome
 * is stored with setResult, and execute returns it through getResult.
 */
package com.beldevex.platform.shared.executables.actions.zip;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ActionsZipUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@ActionDescriptor(
        name = "Extract ZIP", 
        description = "This step extracts the specified ZIP file to the destination path. The destination path is expected to exist.",
        category = "Files / Folders"
        )
public class ExtractZipAction extends Action {

    private static final long serialVersionUID = 1577569098755754277L;

    @ParameterDescriptor(
            description = "The path to the ZIP file to extract.", 
            nullable = false, 
            out = false
            )
    private String zipFilePath;

    @ParameterDescriptor(
            description = "The path to the destination where the contents of the ZIP file would be extracted to.",
            nullable = false,
            out = false
            )
    private String destinationPath;
    
    /**
     * toString returns the label rather than the constant name; for DEFAULT that is "Default", the
     * same text as the parameter's defaultValueAsString.
     */
    enum selectCharest {
    	DEFAULT("Default"), UTF_8("UTF_8");
    	private String value = "";
    	
    	private selectCharest(String value) {
			this.value = value;
		}
    	
    	public String toString()
    	{
    		return this.value;
    	}    	
    }
    
    @ParameterDescriptor(
            name="Select Charset",
            description = "The charset using to extract the zip", 
            nullable = true, 
            out = false,
            defaultValueAsString="Default"
            )
    private selectCharest selectCharest1 = selectCharest.DEFAULT;

    /**
     * Hidden and false by default; being a Boolean it can hold null, and it is handed to extract
     * as is.
     */
    @ParameterDescriptor(
            description = "", 
            hidden = true
            )
    private Boolean temporaryDestinationPath = Boolean.FALSE;

    @Override
    public Result execute() {
        try {        
            // A null charset selection is treated as the default.
            if(this.selectCharest1 == null || this.selectCharest1 == selectCharest.DEFAULT)
            {
            	ActionsZipUtils.extract(this.zipFilePath, this.destinationPath, 
                        this.temporaryDestinationPath);
            }
            else if (this.selectCharest1 == selectCharest.UTF_8)
            {
            	// The UTF_8 option passes StandardCharsets.UTF_8 to the extractor.
            	ActionsZipUtils.extract(this.zipFilePath, this.destinationPath, 
                        this.temporaryDestinationPath, StandardCharsets.UTF_8);
            }
            	
            
            // The null case and both constants are covered above, so one extract call always runs
            // before this success is stored.
            setResult(new BooleanResult(true, "Extract zip file successfully."));
        } catch (IOException e) {
        	// Only IOException is caught; other exceptions leave execute without storing a result.
        	_log.error(e.getMessage(), e);
            setResult(new BooleanResult(false, "Failed to extract zip file. "+e.getMessage(), e));
        }
        // Returns whichever result was stored above, success or failure.
        return getResult();
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

	/**
	 * @return the selectCharest1
	 */
	public selectCharest getSelectCharest1() {
		return selectCharest1;
	}

	/**
	 * @param selectCharest1 the selectCharest1 to set
	 */
	public void setSelectCharest1(selectCharest selectCharest1) {
		this.selectCharest1 = selectCharest1;
	}
}
