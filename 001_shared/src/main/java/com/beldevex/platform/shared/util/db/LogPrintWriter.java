/*
 * Turns DriverManager's println trace into log4j records: println(String) logs at info, and the
 * other overridden println variants log at debug. The file opened by the PrintWriter constructor
 * only receives output that bypasses these overrides, such as print or write calls.
 */
package com.beldevex.platform.shared.util.db;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This log print writer will use the internal LOG4J logger
 */
public class LogPrintWriter extends PrintWriter {
	protected static transient Logger _log = Logger.getLogger(LogPrintWriter.class);

	public LogPrintWriter(String fileName) throws FileNotFoundException {
		super(fileName);
	}

	@Override
	public void println(String x) {
		_log.info(x);
	}

	@Override
	public void println(Object x) {
		// An SQLException is logged twice: its toString at info, then with its stack trace at
		// debug through the Throwable branch.
		if (x instanceof SQLException) {
			_log.info(x.toString());
		}
		if (x instanceof Throwable) {
			_log.debug("", (Throwable)x);			
		} else {			
			_log.debug(x);
		}
	}

	@Override
	public void println(boolean x) {
		_log.debug(x);
	}

	@Override
	public void println(char x) {
		_log.debug(x);
	}

	@Override
	public void println(int x) {
		_log.debug(x);
	}

	@Override
	public void println(long x) {
		_log.debug(x);
	}

	@Override
	public void println(float x) {
		_log.debug(x);
	}

	@Override
	public void println(double x) {
		_log.debug(x);
	}

	@Override
	public void println(char[] x) {
		_log.debug(x);
	}

}
