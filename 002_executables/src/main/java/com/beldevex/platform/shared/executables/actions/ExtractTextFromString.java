/*
 * Extracts every match of a regular expression from the source string, optionally rewrites each
 * match through a $n template, and also splits the source on the same expression. The execute
 * method compiles the pattern once and scans the source with a single Matcher. Each match is
 * either copied raw or rewritten with appendReplacement, and a local offset keeps each rewrite
 * apart from the text between matches. The first match, all matches and their count fill the
 * output fields. The Boolean result is true when anything matched, and otherwise follows the
 * ignore flag.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Use getter to get a String array with all the String that match the regular expression. If matches were found return true, else return the Ignore If Not Found value.
 * 
 */
@ActionDescriptor(
    name = "Strings - Extract Regular Expression Text From String",
    description = "This action extracts text from a String based on Regular Expression." +
                    "<BR/>The extraction result can be modified using Result Template input." +
                    "<BR/> For example if regular expression is \"url=http://(server\\d)/(path\\d)\"," +
                                "<BR/> result template is \"$2 on $1\" and Sourece String is \"url=http://server8/path5\"," +
                                "<BR/> the extraction result will be \"path5 on server8\"." +
                    "Refer to http://www.regular-expressions.info/ for more details about regular expressions. ",
    category = "Text")
public class ExtractTextFromString extends Action
{
    /**
     * Required input scanned for matches; it is also split by the same expression.
     */
    @ParameterDescriptor(description = "The String to extract the text form.", nullable = false, out = false, order = 1)
    private String sourceString;
    /**
     * Used both as a Pattern for matching and as the split argument, so it must be valid
     * java.util.regex syntax.
     */
    @ParameterDescriptor(description = "The regular expression to use.", nullable = false, out = false, order = 2)
    private String regularExpression;
    /**
     * Becomes the Boolean outcome when nothing matches, so true turns "no match" into success.
     */
    @ParameterDescriptor(description = "Whether to ignore if the text is not found.", nullable = true, out = false, defaultValueAsString = "false", order = 3)
    private boolean ignoreIfNotFound = false;
    /**
     * Null here, while the descriptor default is the empty string; execute treats both alike and
     * returns raw matches.
     */
    @ParameterDescriptor(description = "The template for extraction result. " +
                                        "If no template is given, result will not be modified. " +
                                        "Use $n for group n in regular expression input. Refer to step's help for an example. To get character $ type \\$.", out = false, defaultValueAsString = "", order = 4)
    private String resultTemplate = null;


    /** MATCH */
    @ParameterDescriptor(description = "The text matched by the Regular Expression specified.", nullable = true, out = true, in = false, order = 51)
    private String targetString = "";
    
    /** MATCH */
    @ParameterDescriptor(description = "An array of the text occurrences matched by the regular expression.", nullable = true, out = true, in = false, order = 52)
    private String[] targetStrings = new String[0];

    /** SPLIT */
    @ParameterDescriptor(name = "Split String",description = "The split string according to the Regular Expression provided.", nullable = true, out = true, in = false, order = 53)
    private String[] splittedString = new String[0];
    
    /**
     * Stays 0 unless at least one match was found.
     */
    @ParameterDescriptor(name = "Num of Occurrences",description = "The number of occurrences of the Regular Expression in the String", in = false, out = true, order = 54)
    private int numOfOccurrences = 0;

    private static final long serialVersionUID = -6196123181617154499L;

    /**
     * Gets its result in one pass of find(): raw or templated matches are collected into a list
     * and then published to the output fields.
     */
    public Result execute()
    {
     // An invalid expression throws PatternSyntaxException here; execute does not catch it.
     Pattern pattern = Pattern.compile(getRegularExpression());
     Matcher fullMatcher = pattern.matcher(sourceString);
     // Filled on every run, before matching and whether or not a match exists. String.split drops
     // trailing empty pieces, so "a,b," split on "," gives ["a","b"]; with no match the array
     // holds the whole source.
     setSplittedString(this.getSourceString().split(this.getRegularExpression()));

     ArrayList<String> matches = new ArrayList<String>();
     // Mirrors the matcher's internal append position, which is the end of the previous match, so
     // the prefix that appendReplacement adds can be skipped.
     int lastAppend = 0;
     while (fullMatcher.find())
     {
         // The template does not change inside the loop, so either every match takes this branch
         // or none does; this keeps lastAppend in step with the matcher.
         if(resultTemplate == null || resultTemplate.isEmpty())
         {
             // Same text as fullMatcher.group().
             matches.add(this.getSourceString().substring(fullMatcher.start(), fullMatcher.end()));
             continue;
         }

         // The template is applied to the current match of the full source, so lookarounds and
         // anchors see the surrounding text. appendReplacement also appends the source text since
         // the previous match, which is cut off here.
         StringBuffer sb = new StringBuffer();
         fullMatcher.appendReplacement(sb, resultTemplate);
         // Trace with source "a1b2", regex "\d" and template "<$0>". First match 1..2: sb is
         // "a<1>", skip 1-0 characters to get "<1>". Second match 3..4: sb is "b<2>", skip 3-2
         // characters to get "<2>".
         matches.add(sb.substring(fullMatcher.start() - lastAppend));
         lastAppend = fullMatcher.end();
     }

     // The outputs are written only here; on no match they keep the values they held before this
     // call.
     if (matches.size() > 0)
     {
         setTargetString(matches.get(0));
         setTargetStrings(matches.toArray(new String[matches.size()]));
         setNumOfOccurrences(matches.size());
         return new BooleanResult(true, "Successfully extracted [" + matches.size() + "] occurrences of the text, first: ["+ getTargetString() + "].");
     }
        

        // Fails unless ignoreIfNotFound is set, in which case the absence of matches is reported
        // as success.
        return new BooleanResult(isIgnoreIfNotFound(), "Failed to extract Text from the String.");


    }

    public String getSourceString()
    {
        return sourceString;
    }

    public void setSourceString(String sourceString)
    {
        this.sourceString = sourceString;
    }

    public String getRegularExpression()
    {
        return regularExpression;
    }

    public void setRegularExpression(String regularExpression)
    {
        this.regularExpression = regularExpression;
    }

    public String getTargetString()
    {
        return targetString;
    }

    public void setTargetString(String targetString)
    {
        this.targetString = targetString;
    }

    public String[] getSplittedString()
    {
        return splittedString;
    }
    public void setSplittedString(String[] splittedString)
    {
        this.splittedString = splittedString;
    }
    public String[] getTargetStrings()
    {
        return targetStrings;
    }
    public void setTargetStrings(String[] targetStrings)
    {
        this.targetStrings = targetStrings;
    }
    public boolean isIgnoreIfNotFound()
    {
        return ignoreIfNotFound;
    }
    public void setIgnoreIfNotFound(boolean ignoreIfNotFound)
    {
        this.ignoreIfNotFound = ignoreIfNotFound;
    }

    public String getResultTemplate()
    {
        return resultTemplate;
    }

    public void setResultTemplate(String resultTemplate)
    {
        this.resultTemplate = resultTemplate;
    }

    public int getNumOfOccurrences()
    {
        return numOfOccurrences;
    }
    public void setNumOfOccurrences(int numOfOccurrences)
    {
        this.numOfOccurrences = numOfOccurrences;
    }


}
