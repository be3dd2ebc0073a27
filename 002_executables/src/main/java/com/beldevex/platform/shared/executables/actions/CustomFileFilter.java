package com.beldevex.platform.shared.executables.actions;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The filter is a full Java regex that must match the whole name. For example, ".*\\.log" accepts
 * "a.log" but not "a.log.bak".
 */
class CustomFileFilter implements FilenameFilter { 

	String filter = ""; 

	public CustomFileFilter( String filter ) { 
		// note that the filter parameter is a simple 
		// regexpression which is matched against 
		// the filename, not the full directoryname 
		this.filter = filter; 
	} 

	public boolean accept( File dir, String name ) { 

		return name.matches( filter ); 
	} 
}
