/*
 * Checks a file for plain text or a regular expression and reports success when the text's
 * presence matches textShouldExist. execute validates the path, then repeats the search, sleeping
 * up to three seconds between tries, until a hit or the timeout runs out. Regular expressions go
 * through parseRegex over the whole content; plain text goes through parseText, which tries one
 * charset and then "Unicode" via the sliding-window reader isTextInFile. The found field carries
 * the last attempt's outcome into createResult, which builds the boolean and message, and errors
 * inside the loop end as a false result instead of propagating.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.MessageUtils;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Action receives a file path and an expected text. It will return
 * {@code true} if the text was found as expected (or was not found when it is
 * expected to be absent) and {@code false} otherwise.<br>
 * In case of an exception the {@code result} value will be {@code false}
 * to signal a failure.
 */
@ActionDescriptor(name = "Find Text in File", description = "This step finds a word or a string in the specified text file. <br/>"
        + "IMPORTANT: <br/>For regular expression searches the supported files are limited to 10 MBytes.<br/>"
        + "Case Sensitive option only valid when Regular Expression set to False.", category = {
        "Files / Folders", "Text" })
public class FindTextInFile extends Action {
	// Trimmed at the start of execute, before every use.
	@ParameterDescriptor(description = "The path to the file to search in.", nullable = false, out = false, order = 1)
	private String filePath;
	@ParameterDescriptor(description = "The text to find in the file. In order to search using Regular Expressions set the Is Regular Expression input to True. Refer to http://www.regular-expressions.info/ for more details.", out = false, nullable = false, order = 2)
	private String textToFind;
	// Sets which outcome counts as success: createResult returns true exactly when found equals
	// this value.
	@ParameterDescriptor(description = "Indicates whether to expect the text to be found or not to be found, True to be found, False to not be found.", defaultValueAsString = "True", out = false, order = 3)
	private boolean textShouldExist = true;
	// Read only by the plain-text path; parseRegex never sees it.
	@ParameterDescriptor(name = "Case Sensitive", description = "Indicates whether to consider character case, True case-sensitive, False case-insensitive. This option only valid when Regular Expression set to False.", defaultValueAsString = "False", out = false, order = 4)
	private boolean isCaseSensitive = false;
	@ParameterDescriptor(name = "Regular Expression", description = "Indicates whether to search using Regular Expressions, if true the Text To Find input will be considered as a Regular Expression and Case Sensitive option will not work, please control the case sensitive in the Regular Expression.", defaultValueAsString = "False", out = false, order = 5)
	private boolean isRegularExpression = false;
	// Null or empty selects the JVM default charset; a name Java does not recognise makes
	// InputStreamReader throw, and execute reports that as a failure.
	@ParameterDescriptor(name = "File Character Set", description = "The file's character set if it is known, for example: Unicode or Windows-1255. If this input is left blank, the step will start with the system's default character set and if the text is not found another try will be done with Unicode.", out = false, order = 6)
	private String fileCharachterSet;
	// In seconds; 0 gives a single attempt with no waiting.
	@ParameterDescriptor(name = "Timeout", description = "Timeout to wait before fail (action will retry until success or timeout), the units are in seconds.", defaultValueAsString = "0",out = false, order = 7)
	private int timeout = 0;
	
	// Written by each search attempt in execute and read by createResult, so it is the only link
	// between the retry loop and the reported outcome.
	@ParameterDescriptor(description = "This is internal variable. This is used to flag if found or not", hidden = true)
	private boolean found = false;

	private static final long serialVersionUID = 3055900265909930516L;
	// Pause between attempts, cut down to the time left before the deadline.
	private static final long ITERATION_INTERVAL = 3000;  //milli-seconds
	
	

	@Override
	public Result execute() {
        // perform the PARSE
        filePath = filePath.trim();	
        boolean fail = false;
		boolean fileTooBig = false;
        try {
	        if (_log.isDebugEnabled()) _log.debug(UtilsPack.join("Path: ", filePath));
	        // Converts seconds to a deadline, e.g. timeout 10 gives 10000 ms; with timeout 0 the
	        // remaining time is 0 and the do-while body runs once.
	        long timeRemaining = timeout*1000;
	        long timeoutEndMillis = (System.currentTimeMillis()) + timeRemaining;
			do{
		        boolean fileReady = false;
				File file = new File(filePath);
		        
				// Reset each pass so only the last attempt's size check decides whether the size
				// message is returned.
				fileTooBig = false;
				
				// These three checks return at once and are not retried, even when a timeout is
				// set.
				if (!file.exists()) {
					return new BooleanResult(false,String.format("[%s] does not exist. Please check your input.", filePath));
				}
				
				if (!file.isFile()) {
					return new BooleanResult(false,String.format("[%s] is not a file. Please check your input.", filePath));
				}
				
				if (!file.canRead()) {
					return new BooleanResult(false,String.format("[%s] can not read. Please check your input.", filePath));
				}
				
				if (file.exists() && file.isFile() && file.canRead()) {
					fileReady = true;
				}
		        if (fileReady){
		        	// 1024*1024*10 is 10,485,760 bytes, and only regex searches are capped; an
		        	// oversized file skips the search on this pass, so the loop waits out the
		        	// timeout and the size message is returned.
		        	if ((isRegularExpression) && (file.length() > 1024*1024*10)) fileTooBig = true;
		        }
				if (fileReady){
					if (!fileTooBig) {
						if (isRegularExpression)
							found = parseRegex(filePath, textToFind);
						else {
							found = parseText(file, textToFind, isCaseSensitive, fileCharachterSet);
						}
					}
		        }
		        if(!found){
			        // Measured against a fixed deadline, so time spent searching also counts
			        // against the timeout.
			        timeRemaining = timeoutEndMillis - System.currentTimeMillis();
		        	if(timeRemaining>0){
		        		// Example with a 10 s timeout: 10000 ms left sleeps 3000; 1200 ms left
		        		// sleeps 1200, and the loop condition still sees 1200 > 0, so one more
		        		// attempt runs at the deadline.
		        		Thread.sleep((ITERATION_INTERVAL > timeRemaining)? timeRemaining: ITERATION_INTERVAL);
		        	}
		        }
	        }while(!found && timeRemaining>0);
		} catch (Exception ex) {
			// Catches pattern errors rethrown by parseRegex, IO and charset errors from parseText
			// and interruption of the sleep, turning each into a false result.
			String msg =  MessageUtils.getExceptionOccuredMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), ex);
			_log.error(msg, ex);
			return new BooleanResult(false, msg);
		}
        // The size message takes precedence over the found/not-found outcome.
        if (fileTooBig) return new BooleanResult(false, MessageUtils.getRegularExpressionFileSizeMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), new File(filePath)));
        return createResult();
	}


	/**
	 * Builds the result according to whether the text was found, whether it
	 * was expected to exist and whether a regular expression was used.
	 *
	 * @return Result describing the outcome of the search.
	 */
	private Result createResult() {
		String msg = "";
		String posprefix = "Finished successfully ";
		String negprefix = "Finished unsuccessfully ";
		
		// Example: found false with textShouldExist false gives true and a "Finished successfully"
		// message; the regex flag changes only the wording.
		if (!found) {
			if (textShouldExist) {
				if (!isRegularExpression) {
					msg = UtilsPack.join(negprefix, "The text [" + textToFind + "] wasn't found at [" + filePath+ "].");
					return new BooleanResult(false, msg);
				} else {
					msg = UtilsPack.join(negprefix, "Match for [" + textToFind + "] wasn't found at [" + filePath+ "].");
					return new BooleanResult(false, msg);
				}
			} else {
				if (!isRegularExpression) {
					msg = UtilsPack.join(posprefix, "The text [" + textToFind + "] wasn't found at [" + filePath+ "].");
					return new BooleanResult(true, msg);
				} else {
					msg = UtilsPack.join(posprefix, "Match for [" + textToFind + "] wasn't found at [" + filePath + "].");
					return new BooleanResult(true, msg);
				}
			}
		} else {
			if (textShouldExist) {
				if (!isRegularExpression) {
					msg = UtilsPack.join(posprefix, "The text [" + textToFind + "] was found at [" + filePath+ "].");
					return new BooleanResult(true, msg);
				} else {
					msg = UtilsPack.join(posprefix, "Match for [" + textToFind + "] was found at [" + filePath + "].");
					return new BooleanResult(true, msg);
				}
			} else {
				if (!isRegularExpression) {
					msg = UtilsPack.join(negprefix, "The text [" + textToFind + "] was found at [" + filePath+ "].");
					return new BooleanResult(false, msg);
				} else {
					msg = UtilsPack.join(negprefix, "Match for [" + textToFind + "] was found at [" + filePath + "].");
					return new BooleanResult(false, msg);
				}
			}
		}
	}


	// A read or match error is logged and reported as "not found", not thrown. A pattern that
	// does not compile is logged and thrown, so the action fails whatever textShouldExist says.
	private boolean parseRegex(String fileName, String textToFind) {
		boolean found = false;
		String filecontent = null;

		Matcher matcher;
		
		try {
			// The whole file is held in memory as one string, which the 10 MB cap in execute
			// bounds.
			filecontent = UtilsPack.getFileContent(fileName);
		} catch (Exception ex) {
			String msg = UtilsPack.join("Exception while getting file contents", fileName);
			_log.error(msg, ex);
			return false;
		}
		 
	  
	      try {
	  	    	Pattern pattern = Pattern.compile(textToFind);
		    	matcher = pattern.matcher(filecontent);
	      } catch (Exception ex) {
				String msg = UtilsPack.join("Exception while preparing pattern matcher", fileName);
				_log.error(msg, ex);
				throw ex;
		  }
	      try {
		    	found = false;
		    	// find() accepts a match anywhere in the content and the loop stops at the first
		    	// one, so at most one find() result is used.
		    	while (matcher.find()) {
		    		found = true;
		    		break;
		    	}
		  } catch (Exception ex) {
				String msg = UtilsPack.join("Exception while matching regex to file contents", fileName);
				_log.error(msg, ex);
				return false;
		  }
	      // Drops the reference to the content string before returning.
	      filecontent = null;
		return found;
		
	}
	
	private boolean parseText(File file, String textToFind, boolean caseSensitive, String charset) throws IOException {
		_log.debug("Find Text in File: Searching for - ["+textToFind+"]");
		_log.debug("Find Text in File: Search is case-sensitive: "+caseSensitive);
		boolean searchAsCurrentCharSet;
		if((charset == null) || (charset.isEmpty())){
			//charset is not defined
			_log.debug("Find Text in File: Searching with the default Charset: "+Charset.defaultCharset().toString());
			searchAsCurrentCharSet = isTextInFile(file, textToFind, caseSensitive, Charset.defaultCharset().toString());
		}else{
			_log.debug("Find Text in File: Searching with Charset: "+charset);
			searchAsCurrentCharSet = isTextInFile(file, textToFind, caseSensitive, charset);
		}
		// The "Unicode" fallback also runs after an explicitly given charset misses, so a miss
		// reads the file twice.
		if(searchAsCurrentCharSet == false){
			_log.debug("Find Text in File: Searching with the default Charset returned false. Trying with 'Unicode' Charset.");
			boolean searchAsUnicode = isTextInFile(file, textToFind, caseSensitive, "Unicode");
			_log.debug("Find Text in File: Searching with 'Unicode' Charset returned "+searchAsUnicode+".");
			return searchAsUnicode;
		}
		return searchAsCurrentCharSet;
	}
	
	// Getters & Setters
	public String getFilePath() {
		return filePath;
	}


	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}


	public String getTextToFind() {
		return textToFind;
	}


	public void setTextToFind(String textToFind) {
		this.textToFind = textToFind;
	}

	public Boolean getTextShouldExist() {
		return textShouldExist;
	}
	
	public void setTextShouldExist(Boolean textShouldExist) {
		this.textShouldExist = textShouldExist;
	}

	public Boolean getIsRegExp() {
		return isRegularExpression;
	}
	
	public void setIsRegExp (Boolean isRegExp) {
		this.isRegularExpression = isRegExp;
	}
	
	
	// Reads one character at a time through a sliding window the length of textToFind and compares
	// the window at each position. The stream is closed even if a read throws.
	private static boolean isTextInFile(File file, String textToFind, boolean caseSensitive,String charset) throws IOException {
		boolean found = false;
		FileInputStream inputStream = new FileInputStream(file);
		try {
		InputStreamReader reader = new InputStreamReader(inputStream, charset);
		long now = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		int c = reader.read();
		// Counts the characters still needed to fill the window: for "abc" the first read plus two
		// more gives "abc".
		int index = textToFind.length()-1;
		// On an empty file c is -1 and (char)-1 is appended; the second loop never runs, so the
		// result is false.
		builder.append((char) c);
		// Stops early at end of file, so a file shorter than the text leaves c at -1 and returns
		// false.
		while ( (c != -1) && (index > 0)) {
			c = reader.read();
			builder.append((char) c);
			index--;
		}
		
		// A window is compared only while its last character was a real read, so the final full
		// window is still checked before the -1 ends the loop; an empty textToFind leaves a
		// one-character window that never equals it.
		while (( c != -1) && !found) {
			if (caseSensitive)
				found = builder.toString().equals(textToFind);
			else 
				found = builder.toString().equalsIgnoreCase(textToFind);
			// Slides the window by one: the oldest character is dropped and the next appended,
			// keeping its length equal to textToFind.
			builder.deleteCharAt(0);
			c = reader.read();
			builder.append((char) c);
		}
		// file.length()/1024 is integer division before the float cast, so the KB figure is
		// truncated.
		_log.debug("Find Text in File: Search ellapsed ~"+(System.currentTimeMillis()-now)/1000F+" seconds, file size ~"+(float) (file.length()/1024)+" KB.");
		reader.close();
		} finally {
		// The byte stream is closed even when a read or the charset lookup throws.
		inputStream.close();
		}
		return found;
	}
}
