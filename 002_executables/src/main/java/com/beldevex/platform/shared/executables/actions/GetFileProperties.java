/*
 * Reads metadata of a file or folder: its last modified time as epoch milliseconds and as a
 * formatted string, and its size. execute fills the three output fields from java.io.File and
 * returns a success result, or a failure when the path does not exist.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@ActionDescriptor(name = "Get File Properties",
				  description = "This step extracts properties like last modified date and size of specified file.",
				  category = "Files / Folders")
public class GetFileProperties extends Action {
	
	//Input params
	@ParameterDescriptor(description = "Path to file or folder to extract properties from.",
						nullable = false,
						out = false)
	private String filePath;
	
	 
	//Output params
	@ParameterDescriptor(description = "Last modified date as number of milliseconds from 00:00:00 GMT, January 1, 1970.",		
						 in = false)
	private long lastModifiedDateAsLong;
	@ParameterDescriptor(description = "Last modified date as string. String format is specified by Date Format input.",
						 in = false)
	private String lastModifiedDateAsString;
	@ParameterDescriptor(description = "String format to use. Default is yyyy/MM/dd HH:mm:ss .",		
						  out = false,
						  defaultValueAsString = "yyyy/MM/dd HH:mm:ss")
	private String dateFormat = null;
	/**
	 * Set on every successful run, so a folder never keeps a size left over from an earlier file.
	 */
	@ParameterDescriptor(description = "File size in bytes. For folders is always 0.",		
			  			 in = false)
	private long fileSize = 0;
	
	private static final long serialVersionUID = -8577514932159351861L;

	@Override
	public Result execute() {
		File file = new File(filePath);
		// Returning here leaves the output fields holding the values of any earlier run.
		if (!file.exists()){
			return new  BooleanResult(false, "File " + filePath + " was not found.");
		}
		// File.lastModified returns 0 when the time cannot be read, which formats as the epoch
		// start in the default time zone.
		lastModifiedDateAsLong = file.lastModified();
		SimpleDateFormat formatter;
		
		// A null format falls back to the default pattern; an invalid pattern throws
		// IllegalArgumentException out of execute.
		if (dateFormat == null){
			formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
		else{
			formatter = new SimpleDateFormat(dateFormat);
		}
		lastModifiedDateAsString = formatter.format(new Date(lastModifiedDateAsLong));
		// Only regular files report a length; folders and other non-file entries get 0.
		if (file.isFile()){
			fileSize =  file.length();
		}
		else{
			fileSize = 0;
		}
		
		return new BooleanResult(true, "Properties of " + filePath +" were extracted successfully.");
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public String getLastModifiedDateAsString() {
		return lastModifiedDateAsString;
	}

	public long getLastModifiedDateAsLong() {
		return lastModifiedDateAsLong;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}

	public long getFileSize() {
		return fileSize;
	}

}
