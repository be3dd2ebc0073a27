/*
 * Decides whether a file name passes include and exclude wildcard lists, wherever a
 * java.io.FilenameFilter is expected. accept checks the include list first: a name that matches
 * none of a non-empty include list is rejected without looking at the excludes. A name that
 * survives is then rejected if it matches any exclude pattern.
 */
package com.beldevex.platform.shared.executables.actions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * A filename filter that accepts names matching any of the include wildcards
 * (if given) and none of the exclude wildcards.
 */
public class IncludeExcludeSimpleFilenameFilter implements FilenameFilter, Serializable
{
	private String[] includeFilters;

	private String[] excludeFilters;

	private static final long serialVersionUID = -2250008673952847988L;

    public IncludeExcludeSimpleFilenameFilter(String[] includeFilters, String[] excludeFilters)
	{
		this.includeFilters = includeFilters;
		this.excludeFilters = excludeFilters;
	}

	/**
	 * Sets just one list; the other stays null, and accept treats a null or empty list as no
	 * filter.
	 */
	public IncludeExcludeSimpleFilenameFilter(String[] filters, boolean include)
	{
		if (include)
		{
			includeFilters = filters;
		}
		else
		{
			excludeFilters = filters;
		}
	}

    @Override
    public boolean accept(File dir, String name)
	{
		// Only the name is matched; dir is ignored. With include {"*.txt"} and exclude {"tmp*"},
		// report.txt passes, tmp1.txt fails at the exclude step and a.log fails at the include
		// step.
		final File file = new File(name);
		boolean filtered = false;

		if ((getIncludeFilters() != null) && (getIncludeFilters().length > 0))
		{
			filtered = true;
			for (String includeFilter : getIncludeFilters())
			{
				// IOCase.SYSTEM makes matching case-insensitive on Windows and case-sensitive
				// elsewhere.
				WildcardFileFilter simpleFileFilter = new WildcardFileFilter(includeFilter, IOCase.SYSTEM);
				if (simpleFileFilter.accept(file))
				{
					filtered = false;
					break;
				}
			}
		}

		if (!filtered && (getExcludeFilters() != null) && (getExcludeFilters().length > 0))
		{
			for (String excludeFilter : getExcludeFilters())
			{
				WildcardFileFilter simpleFileFilter = new WildcardFileFilter(excludeFilter, IOCase.SYSTEM);
				if (simpleFileFilter.accept(file))
				{
					filtered = true;
					break;
				}
			}
		}

		return !filtered;
	}

	public String[] getIncludeFilters()
	{
		return includeFilters;
	}

	public void setIncludeFilters(String[] includeFilters)
	{
		this.includeFilters = includeFilters;
	}

	public String[] getExcludeFilters()
	{
		return excludeFilters;
	}

	public void setExcludeFilters(String[] excludeFilters)
	{
		this.excludeFilters = excludeFilters;
	}
}
