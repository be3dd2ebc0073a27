/*
 * Wraps an Apache Commons HierarchicalINIConfiguration that is read from or written to one named
 * file, and keeps any byte order mark found on load so that save writes it back ahead of the
 * content. load or one of the newFile methods must run first, because every accessor throws
 * IllegalStateException while the configuration is still null. A null or empty section name stands
 * for the root section, and setValue joins a named section and its key with a dot.
 */
package com.beldevex.platform.shared.util.ini;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class INIFileWrapper {
	/**
	 * Used when no encoding is given, and passed to setEncoding by load and both newFile methods.
	 */
	public static final String DEFAULT_ENCODING = "ASCII";

	String fname;
	String encoding;
	HierarchicalINIConfiguration ini = null;
	/**
	 * Set by load from the stream (null when the file has no mark) or by newFile(ByteOrderMark);
	 * save writes its bytes before the configuration text.
	 */
	ByteOrderMark bom = null;

	public INIFileWrapper(String fname) {

		this.fname = fname;
		encoding = DEFAULT_ENCODING;
	}

	public INIFileWrapper(String fname, String encoding) {
		this.fname = fname;
		this.encoding = encoding;
	}

	public void load() throws IOException, INIFileWrapperException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BOMInputStream in = null;
		try {
			fis = new FileInputStream(fname);
			bis = new BufferedInputStream(fis);
			in = new BOMInputStream(bis, false);
			this.bom = in.getBOM();

			this.ini = new HierarchicalINIConfiguration();
			this.ini.setEncoding(encoding);
			this.ini.load(in);
		} catch (ConfigurationException e) {
			throw new INIFileWrapperException("Cannot load ini file: " + fname,
					e);
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	/**
	 * This overload leaves bom as it was, so after a load the mark read from the old file is still
	 * written by save.
	 */
	public void newFile() {
		this.ini = new HierarchicalINIConfiguration();
		this.ini.setEncoding(encoding);
	}

	public void newFile(ByteOrderMark bom) {
		this.ini = new HierarchicalINIConfiguration();
		this.ini.setEncoding(encoding);
		this.bom = bom;
	}

	public void save() throws IOException, INIFileWrapperException {
		if (this.ini == null)
			throw new IllegalStateException(
					"INIFileWrapper object not initialized");

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(this.fname);
			if (this.bom != null) {
				fout.write(this.bom.getBytes());
			}
			this.ini.save(fout);
		} catch (ConfigurationException e) {
			throw new INIFileWrapperException(e.getMessage(), e);
		} finally {
			if (fout != null)
				fout.close();
		}
	}

	public boolean hasSection(String section) {
		if (this.ini == null)
			throw new IllegalStateException(
					"INIFileWrapper object not initialized");

		// The root section always exists
		if (section == null || section.isEmpty()) {
			return true;
		}

		@SuppressWarnings("unchecked")
		Set<String> s = this.ini.getSections();
		return s.contains(section);
	}

	public boolean hasKey(String section, String key) {
		// Both a missing section and a missing key give null from getValue, so both give false
		// here.
		return this.getValue(section, key) != null;
	}

	public String getValue(String section, String key) {
		if (this.ini == null)
			throw new IllegalStateException(
					"INIFileWrapper object not initialized");

		// An empty section name means the root section
		if (section != null && section.isEmpty()) {
			section = null;
		}

		SubnodeConfiguration sec = this.ini.getSection(section);
		if (sec == null) {
			return null;
		}

		Object val = sec.getProperty(key);
		if (val instanceof String)
			return (String) val;

		// A key that appears more than once in a section comes back as a collection, and only its
		// first value is returned; for "a=1" then "a=2" this gives "1".
		if (val instanceof Collection<?>) {
			Iterator<?> iter = ((Collection<?>) val).iterator();
			Object o = iter.next();
			if (o instanceof String)
				return (String) o;
			else
				throw new ClassCastException(
						"values expected to be of class String");
		}

		return (String) sec.getProperty(key);
	}

	public void setValue(String section, String key, String value) {
		if (this.ini == null)
			throw new IllegalStateException("INIFileWrapper object not initialized");

		if (section == null || section.isEmpty()) {
			this.ini.setProperty(key, value);
		} else {
			// A section "db" with key "host" is stored under the property "db.host".
			this.ini.setProperty(section + '.' + key, value);
		}
	}

	public int getNumberOfSections() {
		if (this.ini == null)
			throw new IllegalStateException(
					"INIFileWrapper object not initialized");
		return this.ini.getSections().size();
	}

	public String getSectionNameAt(int i) {
		if (this.ini == null)
			throw new IllegalStateException(
					"INIFileWrapper object not initialized");
		Set<?> s = this.ini.getSections();
		if (s.isEmpty())
			throw new IndexOutOfBoundsException();
		// The index follows the set's iteration order. An empty set is rejected above, and any
		// other out-of-range index fails on the array access.
		return (String) (s.toArray()[i]);
	}

}
