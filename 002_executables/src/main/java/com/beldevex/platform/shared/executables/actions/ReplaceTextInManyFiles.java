/*
 * Runs one find-and-replace over each path in a list, in order, by passing each file to the
 * inherited checkFile and then to parseRegex or parseText, depending on the regular-expression
 * flag. Each parse call overwrites the found field, so after the loop it holds the outcome of the
 * last file processed, and createResult turns that field into the final BooleanResult. Any
 * exception, including the one thrown for null input, is caught inside execute and returned as a
 * failed result rather than propagated.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.UnsupportedEncodingException;

/**
 * Implementation of replacing text in file
 *
 */
@ActionDescriptor(name = "Replace Text in Multiple Files", description = "This step replaces a string in a" +
        " many text files. The step will fail if either one of specified files doesn't exist." +
        "Only files that are less then 10 MBytes are supported.",
        category = {"Files / Folders", "Text"})
public class ReplaceTextInManyFiles extends AbstractReplaceInFile {
    @ParameterDescriptor(name = "Files Paths", description = "The paths to the files.", nullable = false, out = false)
    private String[] filePathes;
    @ParameterDescriptor(description = "The text to find in the every file. " +
            "In order to search using Regular Expressions set the Is Regular Expression input to True. " +
            "Refer to http://www.regular-expressions.info/ for more details.",
            nullable = false, out = false)
    private String textToFind;
    @ParameterDescriptor(description = "The text to replace the occurrences of Text To Find input in the files specified.",
            nullable = false, out = false)
    private String textToReplace;
    @ParameterDescriptor(description = "The Encoding of the specified file.",
            nullable = true, out = false)
    private String fileEncoding;
    // Boxed flag read in execute to pick parseRegex over parseText, and read again by createResult
    // to choose between the "Match" and "Text" wording.
    @ParameterDescriptor(description = "Indicates whether to search using Regular Expressions, " +
            "if true the Text To Find input will be considered as a Regular Expression.",
            defaultValueAsString = "False", out = false)
    private Boolean isRegularExpression = false;
    @ParameterDescriptor(description = "Indicates whether to replace all instances of Text To Replace.",
            defaultValueAsString = "True", out = false, hidden = true)
    private boolean replaceAll = true;
    // When true, a file lacking the text neither stops the loop nor fails the step, because
    // execute forces found to true after the loop.
    @ParameterDescriptor(description = "Indicates whether step should fail if text was not found." +
            " Set to true if some of the files may not contain the text to replace.",
            defaultValueAsString = "False", out = false)
    private boolean mayNotContainTheText = false;
    // State shared between execute and createResult; it starts false and is rewritten for every
    // file processed.
    @ParameterDescriptor(description = "This is internal variable. This is used to flag if found or not", hidden = true)
    private Boolean found = false;
    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = {"Windows", "Linux"};
 
	private static final long serialVersionUID = -7894908464456576424L;

    /**
     * Execution method of the action
     *
     * @return the result of the action
     */
    @Override
    public Result execute() {
        try {
            // A null path array or find string becomes a RuntimeException, which the generic catch
            // below turns into a failed result carrying its message.
            if (filePathes == null || textToFind == null) {
                throw new RuntimeException("Bad input for action. filePathes or textToFind is null.");
            }
            // An empty array succeeds at once, before any file is checked or touched.
            if (filePathes.length==0){
                return  new BooleanResult(true, "No files were specified.");
            }
            for (String filename : filePathes) {

                // A non-null result from checkFile ends the whole step with that result; files
                // earlier in the array have already been processed and stay changed.
                Result r = checkFile(filename);
                if (r != null) {
                    return r;
                }

                this.found = ((this.isRegularExpression) ?
                        parseRegex(filename, this.textToFind, this.textToReplace, this.replaceAll, this.fileEncoding) :
                        parseText(filename, this.textToFind, this.textToReplace, this.replaceAll, this.fileEncoding) );

                // Worked example: with files A, B and C, where B lacks the text and
                // mayNotContainTheText is false, A is changed, the loop stops at B with found
                // false, C is never opened, and the step fails.
                if (!mayNotContainTheText){
                    if (!found) {
                        break;
                    }
                }
            }
            if(mayNotContainTheText){
                found=true;
            }

        }catch (UnsupportedEncodingException ex) {
            // This catch comes before the generic one so that a bad encoding name gets its own
            // message quoting fileEncoding; Java also requires the narrower exception type to be
            // caught first.
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false,"Unsupported encoding specified: \"" + this.fileEncoding + "\"", ex);

        }catch (Exception ex) {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }

        // Reached only when there was no exception and no early return, so the outcome depends
        // solely on the final value of found.
        return createResult();
    }
   
    /**
     * Creates result
     *
     * @return a <code>BooleanResult</code> telling whether the text was found and replaced
     */
    private Result createResult() {
        // There are four outcomes: found false gives a failed result saying "Match not found" or
        // "Text was not found", and found true gives success saying the match or text was found
        // and replaced, with the wording chosen by isRegularExpression.
        StringBuilder sb = new StringBuilder();
        if (!this.found) {
            if (isRegularExpression){
                sb.append("Match not found");
                _log.debug(sb.toString());
                return new BooleanResult(false, "Finished unsuccessfully " + sb.toString());
            }else{
                sb.append("Text was not found");
                _log.debug(sb.toString());
                return new BooleanResult(false, "Finished unsuccessfully " + sb.toString());
            }
        }else{
            if (isRegularExpression){
                sb.append("Match was found and replaced");
                _log.debug(sb.toString());
                return new BooleanResult(true, "Finished successfully " + sb.toString());
            }else{
                sb.append("Text was found and replaced");
                _log.debug(sb.toString());
                return new BooleanResult(true, "Finished successfully " + sb.toString());
            }
        }
    }
    
    public String[] getFilePathes() {
        return filePathes;
    }

    public void setFilePathes(String[] filePathes) {
        this.filePathes = filePathes;
    }
    

    public String getTextToFind() {
        return textToFind;
    }

    public void setTextToFind(String textToFind) {
        this.textToFind = textToFind;
    }

    public String getTextToReplace() {
        return textToReplace;
    }

    public void setTextToReplace(String textToReplace) {
        this.textToReplace = textToReplace;
    }

    // The accessors named IsRegExp read and write the isRegularExpression field.
    public Boolean getIsRegExp() {
        return isRegularExpression;
    }

    public void setIsRegExp(Boolean isRegExp) {
        this.isRegularExpression = isRegExp;
    }

    public boolean isReplaceAll() {
        return replaceAll;
    }

    public void setReplaceAll(boolean replaceAll) {
        this.replaceAll = replaceAll;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }
}
