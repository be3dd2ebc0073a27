/*
 * Passes when a supplied Result's isResult flag equals expectedResult, and fails otherwise. When
 * no evaluationResult is present, evaluate stores nothing.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.datamodel.Evaluator;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

public class ResultEvaluator extends Evaluator
{

   private Result evaluationResult;

   private boolean expectedResult;

   public void evaluate()
   {
      if (evaluationResult != null)
      {
         // For example, an isResult of false with an expectedResult of false passes.
         if (evaluationResult.isResult() == expectedResult)
         {
            setResult(new BooleanResult(true, "Result evaluator passed."));
         }
         else
         {
            setResult(new BooleanResult(false, "Result evaluator failed."));
         }
      }

   }

}
