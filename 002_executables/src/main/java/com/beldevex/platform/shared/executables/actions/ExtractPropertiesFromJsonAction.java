/*
 * Parses a JSON text and copies chosen members into string outputs and string-array outputs. In
 * execute, text that starts with '[' and ends with ']' is treated as a top-level array: all its
 * elements go to the first array output and the property names are ignored. Any other text is
 * parsed as an object. handleStringInputs and then handleArrayInputs look up each non-empty name
 * and overwrite the matching output; setArrayProperty and convertJsonArrayToStringArray turn a
 * JSON array into strings. A parse error or a missing or wrongly typed member stops the run with a
 * failing BooleanResult, and outputs set before that point keep their new values.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ActionDescriptor(name = "Json - Extract properties from a Json object",
		description = "This action extracts properties from a Json object.<BR/>" +
				"The extraction result can be determened by the inputs of the action.<BR/>" +
				"There are 3 inputs for single valued properties and 3 inputs for arrays. The " +
				"values (outputs) of the action can be of Strings and Arrays (inner json objects will appear as Arrays)." +
				"</BR>" +
				"Each input has a corespondent output. In case that an json obect contains json objects as values - the output of the properties will be a json object (in which case an additional action will be nesesary.)",
		category = { "Json" })
public class ExtractPropertiesFromJsonAction extends Action {

	// Raw JSON text; an empty string fails at once, and whether it is parsed as an array or an
	// object depends only on its first and last characters.
	@ParameterDescriptor(name = "Json Object",
						 description = "The Json object to extract the properites from. The (in a String format)",
						 nullable = false,
						 in=true,
						 out = false,
						 order = 1)
	private String jsonObject = "";

	// Looked up as a single top-level key, with no path navigation; when empty it is skipped and
	// Property Value 1 keeps its previous value.
	@ParameterDescriptor(name = "Property 1",
						 description = "The first property to extract from the json object in a String format. "
						 		+ "The output (value) will appear in the propertyValue1. The format of this input "
						 		+ "is String, and so is the relevant output. ",
						 in=true,
						 out = false,
						 order = 2)
	private String property1 = "";

	@ParameterDescriptor(name = "Property 2",
						 description = "The second property to extract from the json object in a String format. "
							 + "The output (value) will appear in the propertyValue2. The format of this input "
							 + "is String, and so is the relevant output. ",
						 in=true,
						 out = false,
						 order = 3)
	private String property2 = "";

	@ParameterDescriptor(name = "Property 3",
						 description = "The third property to extract from the json object in a String format. "
							 + "The output (value) will appear in the propertyValue3. The format of this input "
							 + "is String, and so is the relevant output. ",
						in=true,
						out = false,
						 order = 4)
	private String property3 = "";

	// Name of a top-level member that must hold a JSON array; if the member is absent or holds
	// anything else, the whole action fails.
	@ParameterDescriptor(name = "Array Property 1",
						 description = "The first array property to extract from the json object in a String format. "
							 + "The output (value) will appear in the Array Property Value 1. The format of this input "
							 + "is String, and the relevant output is in an array format. ",
						 in=true,
						 out = false,
						 order = 5)
	private String arrayProperty1 = "";

	@ParameterDescriptor(name = "Array Property 2",
						 description = "The second array property to extract from the json object in a String format. "
							 + "The output (value) will appear in the Array Property Value 2. The format of this input "
							 + "is String, and the relevant output is in an array format. ",
						 in=true,
						 out = false,
						 order = 6)
	private String arrayProperty2 = "";

	@ParameterDescriptor(name = "Array Property 3",
						 description = "The third array property to extract from the json object in a String format. "
							 + "The output (value) will appear in the Array Property Value 3. The format of this input "
							 + "is String, and the relevant output is in an array format. ",
						 in=true,
						 out = false,
						 order = 7)
	private String arrayProperty3 = "";

	//Outputs
	
	@ParameterDescriptor(name = "Property Value 1",
			 description = "The first String value that is corespondent with the first String input propety (Property 1). "
				 + "The format of this input is String, and so is the relevant output. ",
			 in=false,
			 out = true,
			 order = 1)
	private String propertyValue1 = "";

	@ParameterDescriptor(name = "Property Value 2",
			 description = "The second String value that is corespondent with the second String input propety (Property 2). "
				 + "The format of this input is String, and so is the relevant output. ",
			 in=false,
			 out = true,
			 order = 2)
	private String propertyValue2 = "";

	@ParameterDescriptor(name = "Property Value 3",
			 description = "The third String value that is corespondent with the third String input propety (Property 3). "
				 + "The format of this input is String, and so is the relevant output. ",
			 in=false,
			 out = true,
			 order = 3)
	private String propertyValue3 = "";

	// Also receives every element when the whole input is a top-level array; Array Property Value
	// 2 and 3 are then left at their previous values.
	@ParameterDescriptor(name = "Array Property Value 1",
						 description = "The first output of an Array property (corespondent with Array Prorerty 1). "
						 		+ "The output is an Array object.",
						 in=false,
						 out = true,
						 order = 4)
	private String[] arrayPropertyValue1 = new String[]{};

	@ParameterDescriptor(name = "Array Property Value 2",
						 description = "The second output of an Array property (corespondent with Array Prorerty 2). "
						 		+ "The output is an Array object.",
						 in=false,
						 out = true,
						 order = 5)
	private String[] arrayPropertyValue2 = new String[]{};

	@ParameterDescriptor(name = "Array Property Value 3",
						 description = "The third output of an Array property (corespondent with Array Prorerty 3). "
						 		+ "The output is an Array object.",
						 in=false,
						 out = true,
						 order = 6)
	private String[] arrayPropertyValue3 = new String[]{};

	private static final long serialVersionUID = 6364169721850422704L;

	@Override
	public Result execute() {
		
		// Whitespace-only text is not empty here, so it reaches the object parser and fails there
		// instead.
		if (jsonObject.isEmpty()){
			return new BooleanResult(false, "Failed to extract properties from the json object. <br> The object you have entered is empty");
		}
		/*
		 * First check if the whole object (jsonObject string) is an array
		 */
		if (jsonObject.startsWith("[") && jsonObject.endsWith("]")){
			// Only an exact '[' first and ']' last take this path; text such as " [1,2]" with a
			// leading space goes to the object parser, which rejects it.
			try{
				JSONArray jsonArray = new JSONArray(jsonObject);
				// Elements are converted with toString(), so [1,{"a":2}] yields the two strings 1
				// and {"a":2}; nested objects stay as JSON text.
				arrayPropertyValue1 = convertJsonArrayToStringArray(jsonArray);
				// Returns here, so neither the string nor the array property names are looked at
				// for a top-level array.
				return new BooleanResult(true, "The json object was extracted successfully. The whole object is an array<br>Result: " + Arrays.toString(arrayPropertyValue1) + ".");
			}catch(JSONException e){
				_log.error("Error occured while parsing the json object [" + jsonObject + "] to a Json array", e);
				return new BooleanResult(false, "Failed to extract the json object: " + jsonObject + ", The json object is an array however could not be parsed.<br> Reason: " + e.getMessage());				
			}
		}
		/*
		 * If the json object is not an array, the following part will handle it...
		 */
		try {
			JSONObject json = new JSONObject(jsonObject);
			// String members are resolved before array members; if a string lookup throws, no
			// array output is touched.
			handleStringInputs(json);
			handleArrayInputs(json);
			return new BooleanResult(true, "The json object [" + jsonObject + "] was extracted successfully.");
		} catch (JSONException e) {
			_log.error("Failed to extract the json object: " + jsonObject, e);
			return new BooleanResult(false, "Failed to extract the json object: " + jsonObject + "<br> Reason: " + e.getMessage());
		}
	}
	
	// Unlike the string inputs, each name here is also checked for null; a null or empty name
	// leaves the matching output untouched.
	private void handleArrayInputs(JSONObject json) throws JSONException {
		if ((arrayProperty1 != null) && !arrayProperty1.isEmpty()){
			arrayPropertyValue1 = setArrayProperty(json, arrayProperty1);
		}
		if ((arrayProperty2 != null) && !arrayProperty2.isEmpty()){
			arrayPropertyValue2 = setArrayProperty(json, arrayProperty2);
		}
		if ((arrayProperty3 != null) && !arrayProperty3.isEmpty()){
			arrayPropertyValue3 = setArrayProperty(json, arrayProperty3);
		}
	}

	// getJSONArray throws JSONException when the member is missing or is not an array, and execute
	// turns that into a failing result.
	private String[] setArrayProperty(JSONObject json, String arrayProperty) throws JSONException{
		JSONArray array = json.getJSONArray(arrayProperty);
		return convertJsonArrayToStringArray(array);
	}
	
	// Builds a string array of the same length, one element at a time with toString(); a JSON null
	// element becomes the string null, and [true, 2.5] gives true and 2.5.
	private String[] convertJsonArrayToStringArray(JSONArray array) throws JSONException{
		String[] values = new String[array.length()];
    	for (int i = 0; i < array.length(); i++) {
			values[i] = array.get(i).toString();
		}
    	return values;
	}
	
	// get accepts any value type and toString() flattens it, so a number 7 gives "7" and a nested
	// object or array comes back as JSON text. A missing key throws JSONException and ends the
	// run.
	private void handleStringInputs(JSONObject json) throws JSONException {
		if (!property1.isEmpty()){
			propertyValue1 = json.get(property1).toString();
		}
		if (!property2.isEmpty()){
			propertyValue2 = json.get(property2).toString();
		}
		if (!property3.isEmpty()){
			propertyValue3 = json.get(property3).toString();
		}
	}

	public String getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(String jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getProperty1() {
		return property1;
	}

	public void setProperty1(String property1) {
		this.property1 = property1;
	}

	public String getProperty2() {
		return property2;
	}

	public void setProperty2(String property2) {
		this.property2 = property2;
	}

	public String getProperty3() {
		return property3;
	}

	public void setProperty3(String property3) {
		this.property3 = property3;
	}

	public String getArrayProperty1() {
		return arrayProperty1;
	}

	public void setArrayProperty1(String arrayProperty1) {
		this.arrayProperty1 = arrayProperty1;
	}

	public String getArrayProperty2() {
		return arrayProperty2;
	}

	public void setArrayProperty2(String arrayProperty2) {
		this.arrayProperty2 = arrayProperty2;
	}

	public String getArrayProperty3() {
		return arrayProperty3;
	}

	public void setArrayProperty3(String arrayProperty3) {
		this.arrayProperty3 = arrayProperty3;
	}

	public String getPropertyValue1() {
		return propertyValue1;
	}

	public void setPropertyValue1(String propertyValue1) {
		this.propertyValue1 = propertyValue1;
	}

	public String getPropertyValue2() {
		return propertyValue2;
	}

	public void setPropertyValue2(String propertyValue2) {
		this.propertyValue2 = propertyValue2;
	}

	public String getPropertyValue3() {
		return propertyValue3;
	}

	public void setPropertyValue3(String propertyValue3) {
		this.propertyValue3 = propertyValue3;
	}

	public String[] getArrayPropertyValue1() {
		return arrayPropertyValue1;
	}

	// Stores the given array reference as is; execute replaces these fields with new arrays rather
	// than writing into them.
	public void setArrayPropertyValue1(String[] arrayPropertyValue1) {
		this.arrayPropertyValue1 = arrayPropertyValue1;
	}

	public String[] getArrayPropertyValue2() {
		return arrayPropertyValue2;
	}

	public void setArrayPropertyValue2(String[] arrayPropertyValue2) {
		this.arrayPropertyValue2 = arrayPropertyValue2;
	}

	public String[] getArrayPropertyValue3() {
		return arrayPropertyValue3;
	}

	public void setArrayPropertyValue3(String[] arrayPropertyValue3) {
		this.arrayPropertyValue3 = arrayPropertyValue3;
	}
	

}
