/*
 * Compares two string parameters, optionally ignoring case, and records a pass or fail result
 * depending on whether their equality matches the shouldBeEqual expectation. Masked inputs stop
 * the step early with a validation error, before anything is compared or logged. The pass or fail
 * reason and the input description both go through encodedSpecialString, which replaces the angle
 * brackets with HTML entities.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Evaluator;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.results.ResultUtils;

import java.util.LinkedList;

/**
 * This step checks whether two specified strings are equal.
 * 
 */
@ActionDescriptor(name = "Compare Two Strings", description = "This step checks whether two specified strings are equal.", category = "Comparison")
public class StringCompareEvaluator extends Evaluator
{
   private static final long serialVersionUID = 4357830972570013062L;

   @ParameterDescriptor(description = "First string value to compare.", out = false, in = true, nullable = false)
   private String firstString;
   @ParameterDescriptor(description = "Second string value to compare.", out = false, in = true, nullable = false)
   private String secondString;
   @ParameterDescriptor(description = "Should case be ignored or not.", out = false, in = true, defaultValueAsString = "False")
   private boolean ignoreCase = false;
   @ParameterDescriptor(description = "Expect the string to be equal or not.", out = false, in = true, defaultValueAsString = "True")
   private boolean shouldBeEqual = true;

   @Override
   public void evaluate()
   {
      boolean maskedFirstString = hasMaskedValue("firstString");
      boolean maskedSecondString = hasMaskedValue("secondString");

      // This check runs before inputDesc is built, so masked values never reach the debug log or
      // the result description.
      if (maskedFirstString || maskedSecondString)
      {
         String messageTemplate = "The %s value has a password parameter.";

         // When both inputs are masked, both problems are listed, in first-then-second order.
         LinkedList<String> problems = new LinkedList<String>();
         if (maskedFirstString)
         {
            problems.add(String.format(messageTemplate, "first"));
         }
         if (maskedSecondString)
         {
            problems.add(String.format(messageTemplate, "second"));
         }

         Result errorResult = ResultUtils.createValidationErrorResult("String comparison failed.", problems);
         setResult(errorResult);
         return;
      }

      String inputDesc = "The first value is [" + firstString + "] and the second value is [" + secondString + "].";
      _log.debug("StringCompareEvaluator evaluator is running: " + inputDesc);

      boolean stringAreEquals;
      // A null first value matches only a null second value; in the other branch, equals and
      // equalsIgnoreCase return false for a null argument rather than throwing.
      if (firstString == null)
      {
         stringAreEquals = secondString == null;
      }
      else
      {
         if (ignoreCase)
         {
            stringAreEquals = firstString.equalsIgnoreCase(secondString);
         }
         else
         {
            stringAreEquals = firstString.equals(secondString);
         }
      }

      boolean result = stringAreEquals;

      // The expectation inverts the outcome: for "abc" and "ABC" with ignoreCase false and
      // shouldBeEqual false, stringAreEquals is false, so result is true and the step passes.
      if (!shouldBeEqual)
         result = !stringAreEquals;

      String resultStr = result ? "Test Passed: " : "Test Failed: ";
      // Example with shouldBeEqual true and equal strings: "The strings were expected to be equal
      // and they were ".
      String reason = String.format("The strings were%s expected to be equal %s they were %s",
         shouldBeEqual ? "" : " not", result ? "and" : "but", stringAreEquals ? "" : "not");

      setResult(ResultUtils.createResult(result, null, resultStr + encodedSpecialString(reason),
         encodedSpecialString(inputDesc)));
   }

   public String getFirstString()
   {
      return firstString;
   }

   public void setFirstString(String firstString)
   {
      this.firstString = firstString;
   }

   public String getSecondString()
   {
      return secondString;
   }

   public void setSecondString(String secondString)
   {
      this.secondString = secondString;
   }

   /**
    * Only < and > are replaced; neither is special in a regex, so replaceAll treats them
    * literally. The argument must be non-null.
    */
   public static String encodedSpecialString(String name)
   {
      String encodedName = name.replaceAll("<", "&lt;");
      encodedName = encodedName.replaceAll(">", "&gt;");
      return encodedName;
   }
}
