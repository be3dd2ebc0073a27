package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.Arrays;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Wrapper;

/**
 * Action that executes JavaScript code provided as input and provides the value of the last expression as output
 * The action can also provide additional ways to pass parameters to the plugin and returns them back:
 * - input1 - input3 as strings
 * - arrInput1 - arrInput3 as string arrays 
 * - output1 - output3 as strings 
 * - arrOutput1 - arrOutput3 as string arrays
 * another way to get the output value is to use the return from the last evaluated expression
 */
@ActionDescriptor(name = "Execute JavaScript code",
		description = "This action evaluates the JavaScript code and executes it.",
		category = "Processes")
public class JavaScriptAction extends Action 
{
	@ParameterDescriptor(description = "The JavaScript code", nullable = false, out = false, order = 1)
	private String script;
	
	// names of the constants used in the script
	private static final String STR_VAR1 = "input1";
	private static final String STR_VAR2 = "input2";
	private static final String STR_VAR3 = "input3";
	
	private static final String ARR_VAR1 = "arrInput1";
	private static final String ARR_VAR2 = "arrInput2"; 
	private static final String ARR_VAR3 = "arrInput3";
	
	private static final String STR_OUT_VAR1 = "output1";
	private static final String STR_OUT_VAR2 = "output2";
	private static final String STR_OUT_VAR3 = "output3";
	
	private static final String ARR_OUT_VAR1 = "arrOutput1";
	private static final String ARR_OUT_VAR2 = "arrOutput2";
	private static final String ARR_OUT_VAR3 = "arrOutput3";
	
	// Internal variables
	private static final String ARR_RESULT_DUMMY_VAR = "arrOutputForResultXXX"; 
	private static final String ARR_CONVERTER_PREFIX = "arrConverterFor";
	
	// input parameter 1 (type String)
	@ParameterDescriptor(description = "String input variable for the script. Its name within the script will be " + STR_VAR1, nullable = true, in = true, out = false, order=10)
	private String input1;
	
	// input parameter 2 (type String)
	@ParameterDescriptor(description = "String input for the script. Its name within the script will be " + STR_VAR2, nullable = true, in = true, out = false, order=11)	
	private String input2;
	
	// input parameter 3 (type String)
	@ParameterDescriptor(description = "String input for the script. Its name within the script will be " + STR_VAR3, nullable = true, in = true, out = false, order=12)	
	private String input3;

	// input array parameter 1 (type String array)
	@ParameterDescriptor(description = "Array input variable for the script. Its name within the script will be " + ARR_VAR1, nullable = true, in = true, out = false, order=21)	
	private String[] arrayInput1;
	
	// input array parameter 2 (type String array)
	@ParameterDescriptor(description = "Array input variable for the script. Its name within the script will be " + ARR_VAR2, nullable = true, in = true, out = false, order=22)	
	private String[] arrayInput2;
	
	// input array parameter 3 (type String array)
	@ParameterDescriptor(description = "Array input variable for the script. Its name within the script will be " + ARR_VAR3, nullable = true, in = true, out = false, order=23)	
	private String[] arrayInput3;
	
	// result output parameter (type String)
	@ParameterDescriptor(description = "The output of the script execution. valid only if the output is not an array", nullable = true, in = false, out = true, order=101)	
	private String resultOutput;
	
	// result output array parameter (type String array)
	@ParameterDescriptor(description = "The output of the script execution. valid only if the output is an array", nullable = true, in = false, out = true, order=102)	
	private String[] arrayResultOutput;
	
	// output parameter 1 (type String)
	@ParameterDescriptor(description = "String output for variable " + STR_OUT_VAR1, nullable = true, in = false, out = true, order=111)	
	private String output1;
	
	// output parameter 2 (type String)
	@ParameterDescriptor(description = "String output for variable " + STR_OUT_VAR2, nullable = true, in = false, out = true, order=112)	
	private String output2;
	
	// output parameter 3 (type String)
	@ParameterDescriptor(description = "String output for variable " + STR_OUT_VAR3, nullable = true, in = false, out = true, order=113)
	private String output3;

	// output parameter array 1 (type String[])
	@ParameterDescriptor(description = "Array output for variable " + ARR_OUT_VAR1, nullable = true, in = false, out = true, order=121)	
	private String[] arrayOutput1;
	
	// output parameter array 2 (type String[])
	@ParameterDescriptor(description = "Array output for variable " + ARR_OUT_VAR2, nullable = true, in = false, out = true, order=122)	
	private String[] arrayOutput2;
	
	// output parameter array 3 (type String[])
	@ParameterDescriptor(description = "Array output for variable " + ARR_OUT_VAR3, nullable = true, in = false, out = true, order=123)
	private String[] arrayOutput3;

	private static final long serialVersionUID = 15L;

	// MAIN method 
	@Override
	public Result execute() 
	{
		_log.debug("Executing the following javascript: " +  script);
		 
		// A new engine is built on every run, so variables from one execution never reach the
		// next.
		try
		{
			// Create a script engine manager:
			ScriptEngineManager mgr = new ScriptEngineManager();
			
			// Create a JavaScript engine:
			ScriptEngine engine = mgr.getEngineByName("JavaScript");
			
			// Pass the inputs and reset the outputs
			engine.put(STR_VAR1, this.getInput1());
			engine.put(STR_VAR2, this.getInput2());
			engine.put(STR_VAR3, this.getInput3());

			engine.put(ARR_VAR1, this.getArrayInput1());
			engine.put(ARR_VAR2, this.getArrayInput2());
			engine.put(ARR_VAR3, this.getArrayInput3());

			// Outputs are bound to null first. An output the script never assigns reads back as
			// null, and its field stays null.
			engine.put(STR_OUT_VAR1, null);
			engine.put(STR_OUT_VAR2, null);
			engine.put(STR_OUT_VAR3, null);
			engine.put(ARR_OUT_VAR1, null);
			engine.put(ARR_OUT_VAR2, null);
			engine.put(ARR_OUT_VAR3, null);
			
			// Evaluate the script
			Object resultObj = engine.eval(script);
			
			// calculate the resultOutput string and array
			this.setResultOutput(this.getStringValue(resultObj));
			// The last expression's value fills both result fields. A null variable name tells
			// getArrayValue to bind that value under a dummy name so it can be converted.
			this.setArrayResultOutput(this.getArrayValue(resultObj, engine, null));
			
			// Get the additional supported parameters
			this.setOutput1(this.getStringValue(engine.get(STR_OUT_VAR1)));
			this.setOutput2(this.getStringValue(engine.get(STR_OUT_VAR2)));
			this.setOutput3(this.getStringValue(engine.get(STR_OUT_VAR3)));
			
			this.setArrayOutput1(this.getArrayValue(engine.get(ARR_OUT_VAR1), engine, ARR_OUT_VAR1));
			this.setArrayOutput2(this.getArrayValue(engine.get(ARR_OUT_VAR2), engine, ARR_OUT_VAR2));
			this.setArrayOutput3(this.getArrayValue(engine.get(ARR_OUT_VAR3), engine, ARR_OUT_VAR3));
			
			// Print output
			return new BooleanResult(true, "Script execution succeeded. Result: " + this.resultsToString());
		}
		catch(javax.script.ScriptException e)
		{
			_log.error("Script execution failed. Exception: ", e);
			
			return new BooleanResult(false, "Script execution failed. Exception: " + e.getMessage());
		}
		catch(Exception e2)
		{
			_log.error("Unexpected failure: ", e2);
			
			return new BooleanResult(false, "Unexpected failure: " + e2.getMessage()); 
		}		
	}
	
	// method to convert String[], a JS NativeArray or another script array to a string array
	private String[] getArrayValue(Object o, ScriptEngine engine, String varName)
	{
		// A Java value the engine hands back wrapped (such as a String[] input) is unwrapped first.
		o = (o instanceof Wrapper) ? ((Wrapper) o).unwrap() : o;
		// null handling
		if (o == null)
		{
			// Converts String[] or a JS NativeArray directly. Any other value goes through a
			// conversion script, and null stays null.
			return null;
		}
		else if (o instanceof String[])
		{
			// the object is already a string array - just cast it
			return (String[])o;
		}
		else if (o instanceof NativeArray)
		{
			NativeArray nativeArray = (NativeArray)o;
			// The array is sized from the JS length and filled only at the ids the array actually
			// holds. Holes stay null, so ['a', , 'c'] becomes {"a", null, "c"}.
			String[] strArray = new String[(int)nativeArray.jsGet_length()];
			
			for (Object objIndex : nativeArray.getIds())
			{
				int index = (int)objIndex;
				
				strArray[index] = this.getStringValue(nativeArray.get(index, null));
			}
			
			return strArray;
		}
		else
		{
			// if the call has no variable name, it means the object is just a result value
			if (varName == null)
			{
				// set a dummy varName
				varName = ARR_RESULT_DUMMY_VAR;
				// The value must be bound in the engine because the converter script can only
				// reach it by name. The binding stays in the engine after the call.
				engine.put(varName, o);
			}
			
			// anything other than that was not supported by the script. Let's attempt to cast it using the Java engine
			return this.convertToJavaArray(engine, varName);
		}
	}
	
	// run a JavaScript expression to re-cast the array to a Java one
	private String[] convertToJavaArray(ScriptEngine engine, String varName)
	{
		// Names are derived from the source variable. For arrOutput1 these are
		// arrConverterForarrOutput1 and arrConverterForarrOutput1Index, so each output gets its
		// own converter variables.
		String converterVar = ARR_CONVERTER_PREFIX + varName;
		String converterVarIndex = converterVar + "Index";
		
		// Copies the elements one by one into a new Java String[] sized from the source's length
		// property.
		String converterScript = "var " + converterVar + " = java.lang.reflect.Array.newInstance(java.lang.String, " + varName + ".length);" +
				"for (var " + converterVarIndex + " = 0; " + converterVarIndex + " < " + varName  +".length; " + converterVarIndex + "++) { " +
				converterVar + "[" + converterVarIndex + "] = " + varName + "[" + converterVarIndex + "];" +
				"}";
				
		try
		{
			// execute the script to do the conversion
			engine.eval(converterScript);
			
			// now take the result
			Object result = engine.get(converterVar);
			
			// verify it's a string array
			if (result instanceof String [])
			{
				return (String[])result;
			}
			else
			{
				// A value that does not convert, or a failing conversion script, yields null. The
				// array output is then simply absent and the action does not fail.
				return null;
			}
		}
		catch(ScriptException e)
		{
			return null;
		}
	}
	
	// make sure to return a string only if not null. Null Objects will result in null strings
	private String getStringValue(Object o)
	{
		// Any non-null value is rendered with toString, after unwrapping a value the engine wrapped.
		return (o == null) ? null : ((o instanceof Wrapper) ? ((Wrapper) o).unwrap() : o).toString();
	}
	
	public String[] getArrayInput1() {
		return arrayInput1;
	}

	public void setArrayInput1(String[] arrayInput1) {
		this.arrayInput1 = arrayInput1;
	}

	public String[] getArrayInput2() {
		return arrayInput2;
	}

	public void setArrayInput2(String[] arrayInput2) {
		this.arrayInput2 = arrayInput2;
	}

	public String[] getArrayInput3() {
		return arrayInput3;
	}

	public void setArrayInput3(String[] arrayInput3) {
		this.arrayInput3 = arrayInput3;
	}
	
	public String getResultOutput() {
		return resultOutput;
	}

	public void setResultOutput(String resultOutput) {
		this.resultOutput = resultOutput;
	}
	
	public String getScript() 
	{
		return script;
	}

	public void setScript(String script) 
	{
		this.script = script;
	}
	
	public String getOutput1() 
	{
		return output1;
	}

	public void setOutput1(String output1) 
	{
		this.output1 = output1;
	}

	public String getOutput2() 
	{
		return output2;
	}

	public void setOutput2(String output2) 
	{
		this.output2 = output2;
	}

	public String getOutput3() 
	{
		return output3;
	}

	public void setOutput3(String output3) 
	{
		this.output3 = output3;
	}

	public String getInput1() {
		return input1;
	}

	public void setInput1(String input1) {
		this.input1 = input1;
	}

	public String getInput2() {
		return input2;
	}

	public void setInput2(String input2) {
		this.input2 = input2;
	}

	public String getInput3() {
		return input3;
	}

	public void setInput3(String input3) {
		this.input3 = input3;
	}

	public String[] getArrayOutput1() {
		return arrayOutput1;
	}

	public void setArrayOutput1(String[] arrayOutput1) {
		this.arrayOutput1 = arrayOutput1;
	}

	public String[] getArrayOutput2() {
		return arrayOutput2;
	}

	public void setArrayOutput2(String[] arrayOutput2) {
		this.arrayOutput2 = arrayOutput2;
	}

	public String[] getArrayOutput3() {
		return arrayOutput3;
	}

	public void setArrayOutput3(String[] arrayOutput3) {
		this.arrayOutput3 = arrayOutput3;
	}
	
	public String[] getArrayResultOutput() {
		return arrayResultOutput;
	}

	public void setArrayResultOutput(String[] arrayResultOutput) {
		this.arrayResultOutput = arrayResultOutput;
	}
	
	/**
	 * Only non-null values are listed. Every entry after the first is prefixed with ", " even when
	 * the output string is absent, so output1 alone gives ", output1: x".
	 */
	private String resultsToString()
	{
		StringBuilder result = new StringBuilder();
		
		// build a string to return
		if (this.getResultOutput() != null)
		{
			result.append("Output String: " + this.getResultOutput());
		}
		
		if (this.getArrayResultOutput() != null)
		{
			result.append(", Output Array: " + Arrays.deepToString(this.getArrayResultOutput()));
		}
		
		if (this.getOutput1() != null)
		{
			result.append(", output1: " + this.getOutput1());
		}
		
		if (this.getOutput2() != null)
		{
			result.append(", output2: " + this.getOutput2());
		}
		
		if (this.getOutput3() != null)
		{
			result.append(", output3: " + this.getOutput3());
		}
		
		if (this.getArrayOutput1() != null)
		{
			result.append(", arrOutput1: " + Arrays.deepToString(this.getArrayOutput1()));
		}
		
		if (this.getArrayOutput2() != null)
		{
			result.append(", arrOutput2: " + Arrays.deepToString(this.getArrayOutput2()));
		}
		
		if (this.getArrayOutput3() != null)
		{
			result.append(", arrOutput3: " + Arrays.deepToString(this.getArrayOutput3()));
		}
		
		return result.toString();
	}
}
