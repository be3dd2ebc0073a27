/*
 * Inserts a value into a copy of an object array at a 1-based position, or appends it when no
 * index is given, and returns a BooleanResult summarising the input and output arrays. execute
 * checks the index bounds and the value's type against the array's runtime element type, then
 * updateOutput builds outputArray. When the base Action reports a masked form of "value",
 * updateMaskedOutput builds a second array holding the masked text only for the summary message,
 * so outputArray always keeps the real value.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.lang.reflect.Array;
import java.util.Arrays;

@ActionDescriptor(name="Arrays - Add a Value to an Array", description="Adds a value to an array at a specified index (starting from 1).", category="Parameters")
public class AddArrayValueAction extends Action
{
  private static final long serialVersionUID = -474754689649307629L;
  @ParameterDescriptor(description="The array to add the value to. Must be the same type as the output array.", in=true, out=false, nullable=false, order=1)
  private Object[] inputArray;
  @ParameterDescriptor(description="The index to insert the value to in the output array. The first element in the array is at index 1. If left blank the value is appended to the end of the array.", in=true, out=false, order=10, defaultValueAsString="Append Value")
  private Integer index;
  @ParameterDescriptor(description="The value to add. Must be the same type as the input array's element type.", in=true, out=false, nullable=false, order=20)
  private Object value;
  @ParameterDescriptor(description="The array with the added value. Must be the same type as the input array.", in=false, out=true)
  private Object[] outputArray;
  /**
   * Holds the masked text shown in place of the value; it is not cleared between runs, so a null
   * masked value keeps whatever an earlier execute stored.
   */
  private Object maskedData;
  
  public Result execute()
  {
    // Converts the 1-based index to 0-based, so with three elements index 2 gives 1; a null index
    // gives the length, which means append.
    int i = index != null ? index.intValue() - 1 : inputArray.length;
    // Valid positions are 0 to length: index 4 on three elements appends, while index 0 or 5 is
    // rejected.
    if ((i < 0) || (inputArray.length < i)) {
      return error("Index [" + index + "] is out of bounds. Array bounds are between 1" + " and " + (inputArray.length + 1) + ".");
    }
    Class<?> elementType = inputArray.getClass().getComponentType();
    // Uses the array's runtime component type, e.g. String for a String[], and a null value skips
    // the check and is inserted as is.
    if ((value != null) && (!elementType.isAssignableFrom(value.getClass()))) {
      return error("The value's type [" + value.getClass().getSimpleName() + "] does not match " + "the input array's element type [" + elementType.getSimpleName() + "].");
    }
    updateOutput(elementType, i);
    if (hasMaskedValue("value")) {
      String maskedValue = (String)getMaskedValue("value");
      if (maskedValue != null) {
        maskedData = maskedValue;
      }
      Object[] outputMaskedArray = updateMaskedOutput(elementType, i);
      return new BooleanResult(true, "input array = " + Arrays.toString(inputArray) + "<br/>" + "output array = " + Arrays.toString(outputMaskedArray));
    }
    return new BooleanResult(true, "input array = " + Arrays.toString(inputArray) + "<br/>" + "output array = " + Arrays.toString(outputArray));
  }
  
  private void updateOutput(Class<?> elementType, int i)
  {
    // Array.newInstance keeps the input's runtime element type, so a String[] input gives a
    // String[] output instead of a plain Object[].
    outputArray = (Object[]) Array.newInstance(elementType, inputArray.length + 1);
    if (i == inputArray.length)
    {
      System.arraycopy(inputArray, 0, outputArray, 0, inputArray.length);
      outputArray[inputArray.length] = value;
    }
    else
    {
      // Example with [a,b,c] and i=1: a is copied, the value goes to slot 1, and b,c shift to
      // slots 2 and 3, giving [a,v,b,c].
      System.arraycopy(inputArray, 0, outputArray, 0, i);
      outputArray[i] = value;
      System.arraycopy(inputArray, i, outputArray, i + 1, inputArray.length - i);
    }
  }
  
  private Object[] updateMaskedOutput(Class<?> elementType, int i)
  {
    // A plain Object[] is enough here because this copy only feeds the result message.
    Object[] outputMaskedArray = new Object[inputArray.length + 1];
    if (i == inputArray.length)
    {
      System.arraycopy(inputArray, 0, outputMaskedArray, 0, inputArray.length);
      outputMaskedArray[inputArray.length] = maskedData;
    }
    else
    {
      System.arraycopy(inputArray, 0, outputMaskedArray, 0, i);
      outputMaskedArray[i] = maskedData;
      System.arraycopy(inputArray, i, outputMaskedArray, i + 1, inputArray.length - i);
    }
    return outputMaskedArray;
  }
  
  private Result error(String message)
  {
    this._log.error(message);
    return new BooleanResult(false, message);
  }
}
