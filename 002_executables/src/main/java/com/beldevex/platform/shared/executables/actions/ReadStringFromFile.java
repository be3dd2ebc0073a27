/*
 * Reads a whole text file of at most 100 KB into one string and returns success or failure as a
 * BooleanResult. execute validates the optional encoding, checks that the file exists and its
 * size, strips any Unicode byte order mark, and then decodes the rest with the given charset or
 * the platform default. On Unix-like systems the text is also trimmed of surrounding whitespace.
 * resultString is cleared before reading, so it is empty after any failure.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.streams.UnicodeBOMInputStream;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

@ActionDescriptor(
		name = "Read String from Text File",
		description = "This step reads a given text file. It can be used to read file contents into "
				+ "a String Parameter. The file size should not exceed 100kb.",
		category = { "Files / Folders", "Text" })
public class ReadStringFromFile extends Action {
    @ParameterDescriptor(description = "The file name to read.", in = true, out = false, nullable = false,order=1)
    String filename;

    @ParameterDescriptor(description = "The Encoding of the specified file. For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. You can find more at http://www.iana.org/assignments/character-sets ",
            nullable = true,
            out = false,
            order=2)
    private String fileEncoding = null;

    @ParameterDescriptor(description = "The result string.", in = false, out = true)
    String resultString;

    private static final long serialVersionUID = -2264844208713108445L;

    public Result execute() {

        if (filename == null) {
            throw new NullPointerException("FileName is null");
        }

        // An empty or null encoding skips this check and falls back to the platform default
        // charset below.
        if (fileEncoding != null && !fileEncoding.isEmpty()) {
        	if (!Charset.isSupported(fileEncoding)) {
        		String msg = "File encoding '" + fileEncoding + "' not supported.";
        		_log.error(msg);
        		return new BooleanResult(false, msg);
        	}
        }

        File file = new File(filename);
        // Cleared first so a missing, oversized or unreadable file never leaves the previous run's
        // text as output.
        resultString = "";
        if (file.exists()) {
            //   check size of the file
            if (file.length() > 100 * 1024) {
                return new BooleanResult(false, "File [" + filename + "] is too big. Maximum file size is 100kb.");
            }

            try {
            	
            	BufferedReader in;
            	FileInputStream fis = new FileInputStream(file);
            	
            	// A byte order mark is skipped before the reader is built, so it never appears as
            	// a leading character in resultString, whatever encoding is chosen.
            	UnicodeBOMInputStream ubis = new UnicodeBOMInputStream(fis);
            	if ( !UnicodeBOMInputStream.BOM.NONE.equals(ubis.getBOM()))
            		ubis.skipBOM();
            	
            	if (fileEncoding != null && !fileEncoding.isEmpty()) {
                	in = new BufferedReader(new InputStreamReader(ubis, fileEncoding));
                } else {
                	in = new BufferedReader(new InputStreamReader(ubis));
                }
            	
                // The buffer is sized by the file's byte length, which is at least the number of
                // chars for single-byte and UTF-8 text, and the text is taken from a single read
                // call.
                char[] buff = new char[(int)file.length()];
                int size = in.read(buff);
                in.close();
                resultString = new String(buff, 0, size);
                // On Unix-like systems trim removes leading and trailing whitespace, including a
                // final newline, so "abc\n" becomes "abc"; elsewhere the text is kept as read.
                if (OSUtils.isUnix())
                	resultString = resultString.trim();
            } catch (Exception e) {
                _log.error("Exception caught", e);
                return new BooleanResult(false, "Could not read file " + filename, e);
            }
        } else {
            return new BooleanResult(false, "File [" + filename + "] was not found");
        }
        return new BooleanResult(true, "Successfully read the file " + filename);
    }

	public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }


    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

}
