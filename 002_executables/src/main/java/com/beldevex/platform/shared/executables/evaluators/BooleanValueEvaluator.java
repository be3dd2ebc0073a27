/*
 * Compares two Boolean inputs for equality and records a BooleanResult whose message holds both
 * values behind a description label. localPreExecution runs before evaluate and fills in a default
 * label when none was set, so the message never starts with "null". evaluate sets a result only
 * when the first value is non-null; with a null first value it returns without calling setResult.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Evaluator;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

@ActionDescriptor(name = "Compare Two Booleans",
        description = "This step checks whether two specified Boolean arguments are equal.",
        category = "Comparison")
public class BooleanValueEvaluator extends Evaluator
{

   private static final long serialVersionUID = -8794118791236254385L;

   @ParameterDescriptor(description = "The first value to compare",
         out = false, in = true, nullable = false)
   private Boolean firstValue;

   @ParameterDescriptor(description = "The second value to compare",
         out = false, in = true, nullable = false)
   private Boolean secondValue;

   /**
    * Label put in front of the pass/fail message. It has no parameter annotation, so it comes only
    * from its setter or from the default set in localPreExecution.
    */
   private String evaluationDescription;

   @Override
   public void localPreExecution() throws ParametersException
   {
      // The parent's pre-execution runs first, then the default label is applied.
      super.localPreExecution();
      if (evaluationDescription == null) {
         evaluationDescription = "Boolean evaluator";
      }
   }

   public void evaluate()
   {
      if (firstValue != null) {
         // Boolean.equals returns false for a null argument, so true against a null second value
         // gives a failed result rather than an exception.
         if (firstValue.equals(secondValue)) {
            // With the default label this reads e.g. "Boolean evaluator passed.<br/> First value:
            // [true], Second value: [true]".
            setResult(new BooleanResult(true, evaluationDescription + " passed.<br/> " +
                  "First value: [" + firstValue + "], Second value: [" + secondValue + "]"));
         }
         else {
            setResult(new BooleanResult(false, evaluationDescription + " failed.<br/> " +
                  "First value: [" + firstValue + "], Second value: [" + secondValue + "]"));
         }
      }
   }

   public Boolean getFirstValue()
   {
      return firstValue;
   }

   public void setFirstValue(Boolean firstValue)
   {
      this.firstValue = firstValue;
   }

   public Boolean getSecondValue()
   {
      return secondValue;
   }

   public void setSecondValue(Boolean secondValue)
   {
      this.secondValue = secondValue;
   }

   public String getEvaluationDescription()
   {
      return evaluationDescription;
   }

   public void setEvaluationDescription(String evaluationDescription)
   {
      this.evaluationDescription = evaluationDescription;
   }

}
