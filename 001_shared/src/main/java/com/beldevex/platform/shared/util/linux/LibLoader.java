package com.beldevex.platform.shared.util.linux;

import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.LibraryLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LibLoader implements LibraryLoader { // Library loader searching
													// a configurable list of
													// folders

	private List<String> preConfDirs; // A list of folders to define the search
										// path

	public LibLoader() {
		preConfDirs = new LinkedList<String>();

		// We will init our list with the default library path just like the
		// standard LibraryLoader does.
		String libPath = System.getProperty("java.library.path");
		// Seeds the search with java.library.path so default locations are tried just as the
		// standard loader does.
		String[] dirs = libPath.split(File.pathSeparator);

		preConfDirs.addAll(Arrays.asList(dirs));
	}

	/**
	 * Adds another entry to the search path
	 * 
	 * @param file
	 */
	public void add(File file) {
		preConfDirs.add(file.getAbsolutePath());
	}

	/**
	 * Adds another entry to the search path
	 * 
	 * @param file
	 */
	public void add(String file) {
		preConfDirs.add(file);
	}

	/**
	 * @return the paths constructed so far
	 */
	public List<String> getPreConfDirs() {
		// Returns the live list, so changes made by the caller alter the search path.
		return preConfDirs;
	}

	/**
	 * @param preConfDirs
	 *            the preConfDirs to set
	 */
	public void setPreConfDirs(List<String> preConfDirs) {
		this.preConfDirs = preConfDirs;
	}

	/**
	 * Searches the configured folders for the library and returns the found
	 * library file.
	 * 
	 * @param libraryName
	 *            Library name, with or without the platform library extension.
	 * @return the shortest matching path, or the library name itself if
	 *         nothing was found
	 */
	public File findLibrary(String libraryName) {

		List<String> candidates = new LinkedList<String>();

		String ext = DefaultLibraryLoader.getLibraryExtension();
		// Appends the platform extension only when missing, e.g. "foo" becomes "foo.so" on Linux.
		String toSearchFor = libraryName.endsWith(ext) ? libraryName
				: libraryName + ext;

		// Lets find all candidates for the current library in all our paths

		for (String dir : preConfDirs) {
			File dirFile = new File(dir);
			if (dirFile.exists()) {
				File[] files = dirFile.listFiles(new LibraryFileNameFilter(
						toSearchFor));
				if (files != null && files.length > 0) {
					for (File f : files) {
						candidates.add(f.getAbsolutePath());
					}
				}
			}
		}

		// Select the shortest candidate path

		String result = toSearchFor;
		int temp = Integer.MAX_VALUE;
		for (String s : candidates) {
			if (s.length() < temp) {
				result = s;
				temp = s.length();
			}
		}

		// With no candidate the bare name is returned, and loadLibrary then resolves it against
		// the working directory.
		return new File(result);

	}

	// A file filter accepting file names that start with the searched
	// library name, e.g. <LIB_NAME>.so also matches <LIB_NAME>.so.1
	class LibraryFileNameFilter implements FilenameFilter {
		String toSearchFor;

		public LibraryFileNameFilter(String toSearchFor) {
			this.toSearchFor = toSearchFor;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(toSearchFor);
		}

	}

	/**
	 * From <code>LibraryLoader</code>
	 */
	public void loadLibrary(String libraryName) {
		File file = findLibrary(libraryName);
		System.load(file.getAbsolutePath());
	}

}
