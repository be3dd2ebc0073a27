package com.beldevex.platform.shared.util.db;

import com.beldevex.platform.shared.streams.UnicodeBOMInputStream;
import com.beldevex.platform.shared.streams.UnicodeBOMInputStream.BOM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLScriptUtil {

	protected static transient Logger _log = LoggerFactory.getLogger(SQLScriptUtil.class);
	/**
	 *
	 * @param SQLFile = path to the SQL path
	 * @return - the string reader from the file Content. Function support BOM and UNICODE formatting
	 * @throws NullPointerException, IOException, FileNotFoundException, UnsupportedEncodingException
	 *
	 */
	public static Reader getASCIIStringFromFile(String SQLFile)
			throws NullPointerException, IOException, FileNotFoundException, UnsupportedEncodingException {
		Reader fileReader = null;

		// A file with a UTF-8 or UTF-16 byte order mark is read into memory; a file without one is
		// returned as a plain FileReader.
		FileInputStream fis = new FileInputStream(SQLFile);
		//Check the input stream has BOM, if yes it happened to be UTF will ne 3 bytes and if it is UTF-16 it is 2 bytes, 
		//if not BOM NONE is retuned
		UnicodeBOMInputStream ubis = new UnicodeBOMInputStream(fis);
		BOM bom = BOM.NONE;
		if (!BOM.NONE.equals(ubis.getBOM())) {
			//Check the BOM
			if (BOM.UTF_16_BE.equals(ubis.getBOM())) {
				//need to skip the bom
				ubis.skipBOM();
				bom = BOM.UTF_16_BE; 
			} else if (BOM.UTF_16_LE.equals(ubis.getBOM())) {
				ubis.skipBOM();
				bom = BOM.UTF_16_LE; 
			} else if (BOM.UTF_8.equals(ubis.getBOM())) {
				ubis.skipBOM();
				bom = BOM.UTF_8; 
			} 
			//Now we can read
			_log.debug("File" + SQLFile + " is in " + bom.toString() + " format ");
			// UTF-8 is decoded as UTF-8; otherwise the platform default charset is used, which is why
			// UTF-16 files come out with zero characters between the real ones and are fixed up below.
			BufferedReader in = new BufferedReader(bom == BOM.UTF_8 ? new InputStreamReader(ubis, "UTF-8") : new InputStreamReader(ubis));
			// Read file into a String
			File file = new File(SQLFile);
			// The buffer is sized by the file's byte count, which is enough because the
			// single-byte decoding gives at most one char per byte; a single read may still return
			// less, and an empty body gives -1, which makes the String constructor throw.
			char[] buff = new char[(int) file.length()];
			int size = in.read(buff);
			in.close();
			String resultString = new String(buff, 0, size);
			// if this is unicode 16, we need to drop every second char since it should be zero
			if ((bom==BOM.UTF_16_LE) || (bom==BOM.UTF_16_BE)) {
				StringBuilder ansisb = new StringBuilder(resultString.length());
				// Each pair of chars is one UTF-16 unit, and the high byte must be zero: "A" in LE
				// appears as 'A', '\0'. Any non-zero high byte rejects the file, so only
				// ASCII-range UTF-16 is accepted, and an odd char count makes charAt(i+1) go out
				// of range.
				for (int i=0; i < resultString.length(); i += 2 ) {
					if (bom == UnicodeBOMInputStream.BOM.UTF_16_LE) {
						char ch = resultString.charAt(i); 
						ansisb.append(ch);
						ch = resultString.charAt(i+1);
						if (ch != 0) {
							throw new UnsupportedEncodingException(String.format("Beldevex action does not support UniCode SQL Script which contains non-English characters. Please convert the script file [%s] to UTF-8 format", SQLFile));
						} 
					} else if (bom == UnicodeBOMInputStream.BOM.UTF_16_BE) {
						char ch = resultString.charAt(i); 
						if (ch != 0) {
							throw new UnsupportedEncodingException(String.format("Beldevex action does not support UniCode SQL Script which contains none English character. Please convert the script file [%s] to UTF-8 format", SQLFile));
						} 
						ch = resultString.charAt(i+1);
						ansisb.append(ch);
					}
				}
				resultString=ansisb.toString().trim();
				// Create StringReader from String
			}
			fileReader = new StringReader(resultString);

		} else {
			_log.debug("File" + SQLFile + " is in ASCII format ");
			fis.close();
			// Create FileReader from filePath
			fileReader = new FileReader(SQLFile);
		}
		return fileReader;

	}
}
