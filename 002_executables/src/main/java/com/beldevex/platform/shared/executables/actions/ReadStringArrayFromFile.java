/*
 * Reads a text file line by line into a String array, one element per line, and returns success or
 * failure as a BooleanResult. execute checks the file name and the optional encoding before
 * touching the file, then decodes it with either the given charset or the platform default. The
 * resultArray output is replaced with an empty array before reading, so any failure after that
 * point leaves it empty instead of holding the previous run's lines.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

@ActionDescriptor(
		name = "Arrays - Read String Array from Text File ",
		description = "This step reads a given text file and puts every line to a new array element.",
		category = { "Files / Folders", "Text" })
public class ReadStringArrayFromFile extends Action {
    @ParameterDescriptor(description = "The file name to read.", in = true, out = false, nullable = false,order=1)
    String filename;

    // Null or empty means the platform default charset; any other value must be a name that
    // Charset.isSupported accepts.
    @ParameterDescriptor(description = "The Encoding of the specified file. For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. You can find more at http://www.iana.org/assignments/character-sets ",
            nullable = true,
            out = false,
            order=2)
    private String fileEncoding = null;

    @ParameterDescriptor(description = "The result array.", in = false, out = true)
    String[] resultArray;

    private static final long serialVersionUID = -8277804125758590986L;

    public Result execute() {

        // A missing file name raises an exception instead of producing a failed result, unlike
        // every other failure in this method.
        if (filename == null) {
            throw new NullPointerException("FileName is null");
        }

        // The charset is validated up front, so an unknown name fails with a clear message before
        // the file is opened.
        if (fileEncoding != null && !fileEncoding.isEmpty() && ! Charset.isSupported(fileEncoding)) {
        	String msg = "File encoding '" + fileEncoding + "' not supported.";
        	_log.error(msg);
        	return new BooleanResult(false, msg);
        }

        File file = new File(filename);
        resultArray = new String[0];
        if (file.exists()) {
            // Lines are collected in a list first because their number is unknown until the whole
            // file has been read.
            List<String> strings = new LinkedList<>();
            try {
            	
            	BufferedReader reader;
                if (fileEncoding != null && !fileEncoding.isEmpty()) {
                	reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                			fileEncoding));
                } else {
                	reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                }

                try {
                    String s = reader.readLine();
                    // readLine strips the line terminators, so a file "a\nb\n" yields exactly two
                    // elements, "a" and "b", with no trailing empty element.
                    while (s != null) {
                        strings.add(s);
                        s = reader.readLine();
                    }
                } finally {
                    // Closed in finally so that a read error partway through still releases the
                    // file handle before the outer catch builds the failure result.
                    reader.close();
                }

                // The zero-length array is passed only for its type; toArray allocates a new
                // String array sized to the list, and an empty file gives a zero-length array with
                // success.
                resultArray = strings.toArray(resultArray);
            } catch (Exception e) {
                _log.error("Exception caught", e);
                return new BooleanResult(false, "Could not read file " + filename, e);
            }
        } else {
            // A missing file fails the action, while resultArray stays the empty array set above.
            return new BooleanResult(false, "file was not found");
        }
        return new BooleanResult(true, "Successfully read the file " + filename);
    }


    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String[] getResultArray() {
        return resultArray;
    }

    public void setResultArray(String[] resultArray) {
        this.resultArray = resultArray;
    }

}
