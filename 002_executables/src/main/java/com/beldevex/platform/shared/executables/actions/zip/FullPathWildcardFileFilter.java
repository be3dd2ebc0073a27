/*
 * Wildcard counterpart of the full-path regex filter: each accept builds the absolute path,
 * removes excludeRootPath when the path starts with it and hands the remainder to
 * WildcardFileFilter as the name. With root "/data/app/", "/data/app/a/tmp" becomes "a/tmp";
 * "/data/app" lacks the trailing separator and stays whole. A null root leaves every path
 * absolute.
 */
package com.beldevex.platform.shared.executables.actions.zip;

import java.io.File;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FullPathWildcardFileFilter extends WildcardFileFilter
{

	private final String excludeRootPath;

	public FullPathWildcardFileFilter(String wildcard, IOCase caseSensitivity, String excludeRootPath) {
		super(wildcard, caseSensitivity);
		this.excludeRootPath = excludeRootPath;
	}

	@Override
	public boolean accept(File file)
	{	
		String fullPath = file.getAbsolutePath();
		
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
