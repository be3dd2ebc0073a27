/*
 * Writes the elements of an input array to a text file, one element per line, as a platform action
 * that reports through a BooleanResult. execute checks the filename and the optional charset
 * first. It then creates the file and any missing parent folders when that is allowed, and opens a
 * buffered writer that either appends to the file or overwrites it. It writes each element
 * followed by the system line separator. Most failures come back as a false result with a message,
 * but a null filename throws instead.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

@ActionDescriptor(name = "Arrays - Write Array to Text File ", description = "This step writes a given array to a given file.", category = {
		"Files / Folders", "Text" })
public class WriteArrayToFile extends Action {
	@ParameterDescriptor(description="The file name to write to.", in=true,out=false,nullable=false,order=1)
	String filename;
	
	@ParameterDescriptor(description="The array to write.", in=true,out=false,nullable=false,order=2)
	Object[] array;
	
	// Passed to FileOutputStream as its append flag: false truncates the existing content before
	// writing, and true adds after it.
	@ParameterDescriptor(description="Set to true to append to file and false to rewrite the file.", defaultValueAsString = "false",in=true,out=false,order=3)
	Boolean append = false;

    // When false, a missing file ends the run with a false result before anything is created or
    // written.
    @ParameterDescriptor(description = "Indicates whether to create the file if it does not exist.", defaultValueAsString = "false",in=true,out=false,order=4)
    boolean createFileIfNotExists = false;

    // Null or empty means the writer uses the platform default charset. Any other value must name
    // a charset the JVM supports.
    @ParameterDescriptor(description = "The Encoding of the specified file. For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. You can find more at http://www.iana.org/assignments/character-sets ", out = false, nullable = true, order = 5)
    private String fileEncoding = null;
	
	private static final long serialVersionUID = 382607124089038910L;

	public Result execute() {
		if (filename == null)
			throw new NullPointerException("FileName is null");
		
		// The encoding is checked before the file is touched, so an unsupported name fails without
		// creating or truncating anything.
		if (fileEncoding != null && !fileEncoding.isEmpty()) {
			if (!Charset.isSupported(fileEncoding)) {
				String msg = "File encoding '" + fileEncoding + "' not supported.";
				_log.error(msg);
				return new BooleanResult(false, msg);
			}
		}	
		
        File file = new File(filename);

        if (!file.exists()) {
            if (!createFileIfNotExists)
                return new BooleanResult(false, "The specified file does not exist and the Create File If Not Exists is set to false : " + file.getAbsolutePath());
            // getParentFile is null for a bare name such as "out.txt", which resolves against the
            // working directory, so there are no folders to create.
            if (file.getParentFile() != null && !file.getParentFile().exists())
                file.getParentFile().mkdirs();
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                return new BooleanResult(false, "Failed to create the file: " + file.getAbsolutePath());
            }
        }
		
        try {
        	BufferedWriter writer = null;
            
        	// The charset name is given to OutputStreamWriter only when one was supplied.
        	// Otherwise the default-charset constructor is used.
        	if (fileEncoding != null && !fileEncoding.isEmpty()) {
        		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), fileEncoding));
            } else {
            	writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append)));
            }
            // With a null array nothing is written. If append is false the file is left empty by
            // the truncating open, and if append is true its contents stay as they were.
            if (array==null) writer.write("");
            else {
            	String lineSeparator = System.getProperty("line.separator");
            	// A null element still gets a separator and yields an empty line. For example,
            	// {"a", null, 3} with "\n" as the separator writes "a\n\n3\n".
            	for(Object o:array) {
            		if (o!=null)
            			writer.write(String.valueOf(o));
            		writer.write(lineSeparator);
            	}
            }
			writer.close();
		} catch (Exception e){
			_log.error("Exception caught",e);
			return new BooleanResult(false, "Could not write to file " + filename, e);
		}

		return new BooleanResult(true, "Successfully wrote the file " + filename);
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Object[] getArray() {
		return array;
	}

	public void setArray(Object[] array) {
		this.array = array;
	}

	public Boolean getAppend() {
		return append;
	}

	public void setAppend(Boolean append) {
		this.append = append;
	}
		
}
