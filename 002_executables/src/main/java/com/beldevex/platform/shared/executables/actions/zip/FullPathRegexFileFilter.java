/*
 * Regex file filter that tests a path relative to excludeRootPath instead of the bare name: each
 * accept builds the absolute path, strips the prefix when present and passes the rest to
 * RegexFileFilter, which needs the whole string to match. With root "/src/", "/src/a/tmp" becomes
 * "a/tmp", so "tmp" fails and ".*tmp" matches.
 */
package com.beldevex.platform.shared.executables.actions.zip;

import java.io.File;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class FullPathRegexFileFilter extends RegexFileFilter
{
	private String excludeRootPath = null;
	
	public FullPathRegexFileFilter(
			String pattern,
			IOCase caseSensitivity,
			String excludeRootPath)
	{
		super(pattern, caseSensitivity);
		this.excludeRootPath = excludeRootPath;
	}

	@Override
	public boolean accept(File file) 
	{
		
		String fullPath = file.getAbsolutePath();
		
		// A null root, or a path outside it, is matched in full.
		if ((excludeRootPath != null) && (fullPath.startsWith(excludeRootPath)))
		{
			fullPath = fullPath.substring(excludeRootPath.length());
		}
		
		return super.accept(file.getParentFile(), fullPath);
	}

	@Override
	public boolean accept(File dir, String name)
	{
		String fullPath = dir.getAbsolutePath() + File.separator + name;
		
		if ((excludeRootPath != null) && (fullPath.startsWith(excludeRootPath)))
		{
			fullPath = fullPath.substring(excludeRootPath.length());
		}
		
		return super.accept(dir, fullPath);
	}	
}
