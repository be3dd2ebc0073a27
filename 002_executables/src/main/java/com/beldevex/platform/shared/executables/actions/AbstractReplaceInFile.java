/*
 * Shared helpers for actions that replace text inside a file. checkFile checks a target before
 * editing and returns null when it passes. parseRegex treats the search text as a regular
 * expression, while parseText and parseTextEx treat it as literal text. Each reads the whole file
 * into a string and converts the newlines in the replacement through NewLineChangeSupport. It
 * rewrites the file with UtilsPack.setContents only when a match exists, and returns whether it
 * did.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.FileUtilities;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public abstract class AbstractReplaceInFile extends Action {
    private static final long serialVersionUID = -5899823497747294201L;

	/**
	 * Only parseRegex reads this: true quotes the replacement so $ and \ are literal, while false
	 * lets group references such as $1 through; parseTextEx always quotes.
	 */
	@ParameterDescriptor(description = "Set to false if replacement text is already escaped in case of regular expression.",
	out=false, defaultValueAsString = "true")
	private boolean escapeReplacement = true;

    /**
     * Returns true after rewriting the file when the pattern matched at least once; false leaves
     * the file untouched.
     */
    protected boolean parseRegex(String fileName, String textToFind, String textToReplace, boolean replaceAll, String encoding) throws Exception {
        File file = new File(fileName);
        String filecontent;
        // A null or empty encoding falls back to reading without an explicit charset; the same
        // encoding value is passed on to setContents when writing.
        if (encoding != null && !encoding.isEmpty()) {
            filecontent = FileUtils.readFileToString(new File(fileName), encoding);
        } else {
            filecontent = FileUtils.readFileToString(new File(fileName));
        }
        _log.debug("Using the following pattern: "+textToFind);
        Pattern pattern;
        // MULTILINE is always set so ^ and $ match at line boundaries; off Windows, UNIX_LINES
        // also makes \n the only line terminator those anchors and . recognise.
        if(System.getProperty("os.name").toLowerCase().indexOf("windows") > -1){
                pattern = Pattern.compile(textToFind, Pattern.MULTILINE);
        }else{
            pattern = Pattern.compile(textToFind, Pattern.UNIX_LINES | Pattern.MULTILINE);
        }
        Matcher matcher = pattern.matcher(filecontent);

        // Convert New line characters
        textToReplace = new NewLineChangeSupport().changeNewLines(textToReplace);

        // find only tests whether a match exists; replaceAll and replaceFirst reset the matcher
        // and scan again from the start.
        if (matcher.find()) {
        	String quotedReplacement;
        	if (isEscapeReplacement()) {
        		quotedReplacement = Matcher.quoteReplacement(textToReplace);
        	} else {
        		quotedReplacement = textToReplace;
        	}
            _log.debug("String fix textToReplace stage 1: IN:"+ textToReplace  +" OUT:" 
                        + quotedReplacement );
            if (replaceAll) {
                UtilsPack.setContents(file, matcher.replaceAll(quotedReplacement), encoding);
            } else {
                UtilsPack.setContents(file, matcher.replaceFirst(quotedReplacement), encoding);
            }
            return true;
        }
        return false;
    }

    /**
     * Passes no mask, so the real replacement text is what gets logged.
     */
    protected boolean parseText(String fileName, String textToFind, String textToReplace, boolean replaceAll, String encoding) throws Exception {
        return parseTextEx(fileName, textToFind, textToReplace, replaceAll, encoding, null);
    }
    
    /**
     * maskedValue changes only the debug log line for the replacement, never what is written to
     * the file.
     */
    protected boolean parseTextEx(String fileName, String textToFind, String textToReplace, boolean replaceAll, String encoding,  String maskedValue) throws Exception {
        File file = new File(fileName);
        String filecontents;
        if (encoding != null && !encoding.isEmpty()) {
            filecontents = FileUtils.readFileToString(new File(fileName), encoding);
        } else {
            filecontents = FileUtils.readFileToString(new File(fileName));
        }
        String regex;
        //if the textToFind spans multiple lines, quote each line and join them with the local line separator
        if (textToFind.indexOf('\n') > -1 || textToFind.indexOf('\r') > -1) {
            StringBuffer result =  new StringBuffer("\\Q");
            Pattern pattern = Pattern.compile("(\r\n|\n|\r)");
            Matcher matcher = pattern.matcher(textToFind);
            String lineSeparator = "\\\\E"+ NewLineType.LOCAL_LINE_SEPARATOR +"\\\\Q";
            while (matcher.find()) matcher.appendReplacement(result, lineSeparator);
            matcher.appendTail(result);
            result.append("\\E");
            regex = result.toString();
            // The search text itself is converted too, so the indexOf check below looks for the
            // text with converted newlines.
            textToFind = new NewLineChangeSupport().changeNewLines(textToFind);
        } else {
            // Pattern.quote makes the single-line text match literally, also when it contains \E.
            regex = Pattern.quote(textToFind);
        }

        textToReplace = new NewLineChangeSupport().changeNewLines(textToReplace);

        _log.debug("String fix:  textToFind : IN: "+ textToFind +" OUT:"+ regex );

        // A plain substring test, not the regex, decides whether the file is written; with no hit
        // the method returns false without touching the file.
        if (filecontents.indexOf(textToFind) > -1) {
        	String replacement = Matcher.quoteReplacement(textToReplace);
        	if(maskedValue == null){ _log.debug("String fix textToReplace stage 1: IN:"+ textToReplace  +" OUT:" 
                    + replacement);}
        	else{ String maskedReplacement = Matcher.quoteReplacement(maskedValue); 
        	_log.debug("String fix textToReplace stage 1: IN:"+ maskedValue  +" OUT:" 
                    + maskedReplacement);}
            if (replaceAll) {
                // The file is read back and compared with the original; if nothing changed, the
                // replacement is redone using the quoted, newline-converted search text instead of
                // the per-line regex.
                UtilsPack.setContents(file, filecontents.replaceAll(regex, replacement), encoding);
                // if nothing was changed, retry with the raw text, quoted so it matches literally
                if(FileUtilities.readFileToString(new File(fileName), encoding).equals(filecontents) )
                {
                    UtilsPack.setContents(file, filecontents.replaceAll(Pattern.quote(textToFind), replacement), encoding);
                }

            } else {
                // Same read-back and literal retry as the replace-all branch, applied to the first
                // occurrence only.
                UtilsPack.setContents(file, filecontents.replaceFirst(regex, replacement), encoding);
                // if nothing was changed, retry with the raw text, quoted so it matches literally
                if(FileUtilities.readFileToString(new File(fileName), encoding).equals(filecontents) )
                {
                    UtilsPack.setContents(file, filecontents.replaceFirst(Pattern.quote(textToFind), replacement), encoding);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order (exists, is a file, readable, writable, at most 10,000,000
     * bytes), and the first failure returns a false BooleanResult with its reason; null means the
     * file passed.
     */
    protected Result checkFile(String filePath) {
        File file = new File(filePath);
        _log.debug("Working on " + file.getPath());
        if (!file.exists()) {
            String msg = "Target file " + filePath + " is missing";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        if (!file.isFile()) {
            String msg = "Target " + filePath + " is not a file";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        if (!file.canRead()) {
            String msg = "Target " + filePath + " file is not readable";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        if (!file.canWrite()) {
            String msg = "Target " + filePath + " file is not writable";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        if (file.length() > 10000000) {
            _log.error("Target file size is larger than 10M.");
            return new BooleanResult(false, "Target file size is larger than 10M.");
        }
        return null;
    }

	/**
	 * Getter for property escapeReplacement
	 * @return the escapeReplacement 
	 */
	public boolean isEscapeReplacement() {
		return escapeReplacement;
	}

	/**
	 * Setter for property escapeReplacement.
	 * @param escapeReplacement the escapeReplacement to set
	 */
	public void setEscapeReplacement(boolean escapeReplacement) {
		this.escapeReplacement = escapeReplacement;
	}
}
