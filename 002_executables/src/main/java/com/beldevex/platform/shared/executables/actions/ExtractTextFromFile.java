/*
 * Reads a whole text file, finds every match of a regular expression in it and turns each match
 * into a string by expanding a $n group template. execute checks that the file exists and that any
 * given encoding is supported, reads the text through readFileContents, then collects one expanded
 * string per match. The first result, the full list and its size become outputs, and
 * getSuccessfulMessage builds an HTML list of them. When nothing matches or the file cannot be
 * read, the action fails and the outputs keep their defaults.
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * An operation which extracts text from a given file by given regular expression 
 * and stores found group as defined by result template input. 
 * The extraction result should be stored to a String Parameter.
 * <br><br>
 * For example if regular expression is "url=http://(server\d)/(path\d)", 
 * result template is "$2 on $1" and file contains line "url=http://server8/path5", 
 * the extraction result will be "path5 on server8".
 * <br><br> 
 * Refer to http://www.regular-expressions.info/ for more details.
 * 
 */
@ActionDescriptor(name = "Extract Text from a File",
		description = "This step extracts text from a given file by given regular expression <BR/> " +
				"and stores found matched groups as defined by result template input.<BR/> " +
				"The extraction result should be stored to a String Parameter.<BR/>" +
				"For example if regular expression is \"url=http://(server\\d)/(path\\d)\",<BR/> " +
				"result template is \"$2 on $1\" and file contains line \"url=http://server8/path5\",<BR/> " +
				"the extraction result will be \"path5 on server8\"." +
				"Refer to http://www.regular-expressions.info/ for more details. ",
			  category = {"Files / Folders", "Text"})
public class ExtractTextFromFile extends Action
{
	

	@ParameterDescriptor(description = "The file from which text is to be extracted.",
				nullable = false,
				out = false,
				order = 1)
	private String filename;

	@ParameterDescriptor(description = "The text to find in the file." +
										" Refer to http://www.regular-expressions.info/ for" +
										" more details about regular expressions syntax.",
			nullable = false,
			out = false,
			order = 2)
	private String regularExpression;

	@ParameterDescriptor(description = "The template for extraction result. " +
										"Use $n for group n in regular expression input. " +
										"Refer to step's help for an example. " +
										"To get character $ type \\$.",
			out = false,
			defaultValueAsString = "$1",
			order = 3)
	private String resultTemplate = "$1";

	// Null or empty means FileReader with the platform default charset is used; otherwise the name
	// must pass Charset.isSupported.
	@ParameterDescriptor(description = "The Encoding of the specified file. For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. You can find more at http://www.iana.org/assignments/character-sets ",
			nullable = true,
			out = false,
			order = 4)
	private String fileEncoding = null;
	
	// Set only when at least one match is found, to the first element of the results array.
	@ParameterDescriptor(name = "First Extraction Result",
						 description = "The result of the extraction.", 
			 in = false, 
			 order = 1)
	private String extractionResult = "";

	@ParameterDescriptor(name = "Extraction Results Array ",
			 description = "An array of the extraction results in the file.",
			 in = false,
			 out = true,
			 order = 2)
	private String[] extractionResultsArray = new String[0];

	@ParameterDescriptor(name = "Extraction Count",
			 description = "The number of extraction results in the file.",
			 in = false,
			 out = true,
			 order = 3)
	private int extractionCount = 0;


	private static final long serialVersionUID = 2748121156399678475L;


	@Override
	public Result execute()
	{
		// Only existence is checked, so a directory passes here and later fails as unreadable when
		// readFileContents cannot open it.
		File file = new File(filename);
		if (!file.exists()) {
			_log.error(file + " not found.");
            return new BooleanResult(false, "File " + filename + " not found.");
		} else {
			if (fileEncoding != null && !fileEncoding.isEmpty() && !Charset.isSupported(fileEncoding)){
				String msg = "File encoding '" + fileEncoding + "' not supported.";
				_log.error(msg);
				return new BooleanResult(false, msg);
			}
		}
		// A null result means reading failed; the exception is already logged inside
		// readFileContents.
		String fileContents = readFileContents(file);
		if (fileContents == null) {
            return new BooleanResult(false, "Could not read file " + filename);
        }

		// Compiled with default flags, so . does not match the \n characters placed between lines,
		// and ^ and $ refer to the whole text, not to each line.
		Pattern pattern = Pattern.compile(regularExpression);
		Matcher fullRegexMatcher = pattern.matcher(fileContents);
		List<String> list = new ArrayList<String>();
		// Index just past the previous match, which is where appendReplacement starts copying on
		// the next iteration.
		int appendStart = 0;
		while (fullRegexMatcher.find()) {
			String s = fullRegexMatcher.group();
			// The template is expanded on the match in the full text, and the text that came
			// before the match is cut off so only the expanded template is kept.
			Matcher templateRegexMatcher = fullRegexMatcher;
			StringBuffer sb = new StringBuffer();
			templateRegexMatcher.appendReplacement(sb, resultTemplate);
			list.add(sb.substring(templateRegexMatcher.start() - appendStart));
			// Must follow the matcher's own append position, or the next substring would cut off
			// the wrong number of leading characters.
			appendStart = templateRegexMatcher.end();
		}
		// An empty list leaves all three outputs at their initial values.
		if (list.size() > 0) {
			extractionResultsArray = list.toArray(new String[list.size()]);
			extractionCount = extractionResultsArray.length;
			extractionResult = extractionResultsArray[0];
            return new BooleanResult(true, getSuccessfulMessage());
		}

		return new BooleanResult(false, "Could not find text by pattern " + regularExpression);
	}

	private String getSuccessfulMessage() {
		StringBuilder stringBuilder = new StringBuilder();
		// Values are HTML-escaped so that characters such as < from the file appear as text inside
		// the message.
		String header = String.format(
				"File [%s] was successfully parsed. <br/>" +
						"First Extraction Result: [%s], <br/>" +
						"Number of Extraction Results: [%d], <br/>",
				filename,
				StringEscapeUtils.escapeHtml(extractionResult),
				extractionCount);
		stringBuilder.append(header);

		stringBuilder.append("Extraction Results Array: <br/>");

		stringBuilder.append("<ol>");
		for (String repository : extractionResultsArray) {
			String escapedElement = StringEscapeUtils.escapeHtml(repository);
			stringBuilder.append("<li>").append(escapedElement).append("</li>");
		}
		stringBuilder.append("</ol>");

		return stringBuilder.toString();
	}

	// Reads line by line and appends \n after each line, so \r\n endings become \n, a non-empty
	// file always ends with \n, and an empty file gives "". Returns null on any I/O error, which
	// execute reports as an unreadable file.
	private String readFileContents(File file) {
		BufferedReader bufferedReader = null;
		try {
			if (fileEncoding != null && !fileEncoding.isEmpty()){
				bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), fileEncoding));
			}else{
				bufferedReader = new BufferedReader(new FileReader(file));
			}

			StringBuilder sb = new StringBuilder();
			String s = bufferedReader.readLine();
			while (s != null) {
				sb.append(s).append('\n');
				s = bufferedReader.readLine();
			}
			bufferedReader.close();
			return sb.toString();
		} 
		catch (FileNotFoundException e) {
			_log.error("Exception caught", e);
		} 
		catch (IOException e) {
			_log.error("Exception caught", e);
		}
		return null;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setRegularExpression(String regularExpression) {
		this.regularExpression = regularExpression;
	}

	public void setResultTemplate(String resultTemplate) {
		this.resultTemplate = resultTemplate;
	}

	// Stays empty unless a run finds at least one match.
	public String getExtractionResult() {
		return extractionResult;
	}

}
