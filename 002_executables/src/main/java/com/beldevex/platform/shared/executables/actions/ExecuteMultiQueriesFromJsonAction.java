/*
 * Runs up to ten JSONPath queries against one JSON text and stores each answer as a string in the
 * result field with the same number. The caller sets the JSON text and the query fields through
 * the setters, calls execute, then reads the result getters. execute parses the text once and
 * hands the same DocumentContext to executeQuery for each query in turn, from query 1 to query 10.
 * executeQuery turns library errors into plain Exceptions with readable messages. execute turns
 * any of those, or a parse error, into a failed ActionResult rather than letting it escape.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.PathNotFoundException;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;

import net.minidev.json.parser.ParseException;

import org.apache.commons.lang3.StringUtils;

@ActionDescriptor(name = "Json - Execute Multiple Queries Using JSONPath", description = "This action executes multiple JSONPath queries on a specified Json object and return the multiple query results in the outputs."
		+ "<BR/>JsonPath is to JSON what XPATH is to XML, JsonPath expressions always refer to a JSON structure in the same way as XPath expression are used in combination with an XML document."
		+ "<BR/>The \"root member object\" in JsonPath is always referred to as $ regardless if it is an object or array."
		+ "<BR/>JsonPath expressions can use the dot\u2013notation $.store.book[0].title or the bracket\u2013notation $['store']['book'][0]['title']", category = "Json")
public class ExecuteMultiQueriesFromJsonAction extends Action {

	private static final long serialVersionUID = 6364169721850422704L;

	/**
	 * Required input: execute rejects null, empty or whitespace-only text before parsing, so a
	 * blank value never reaches JsonPath.parse.
	 */
	@ParameterDescriptor(name = "Json Object", description = "The Json object to be queried. It's in a String format.", nullable = false, in = true, out = false, order = 1)
	private String jsonObject = StringUtils.EMPTY;

	/**
	 * Query fields 1 to 10 follow one rule: a null or blank query is not run and its result
	 * becomes the empty string, and any other value goes as it is to DocumentContext.read.
	 */
	@ParameterDescriptor(name = "JSONPath Query1", description = "The first JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result1. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 10)
	private String jsonPathQuery1 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query2", description = "The second JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result2. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 20)
	private String jsonPathQuery2 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query3", description = "The third JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result3. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 30)
	private String jsonPathQuery3 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query4", description = "The 4th JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result4. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 40)
	private String jsonPathQuery4 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query5", description = "The 5th JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result5. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 50)
	private String jsonPathQuery5 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query6", description = "The 6th JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result6. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 60)
	private String jsonPathQuery6 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query7", description = "The 7th JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result7. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 70)
	private String jsonPathQuery7 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query8", description = "The 8th JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result8. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 80)
	private String jsonPathQuery8 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query9", description = "The 9th JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result9. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 90)
	private String jsonPathQuery9 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Query10", description = "The 10th JSONPath query to be executed on the json object in a String format. "
			+ "The output (value) will appear in the JSONPath Result10. The format of this input is String, and so is the relevant output. ", in = true, out = false, order = 100)
	private String jsonPathQuery10 = StringUtils.EMPTY;

	/**
	 * Result fields 1 to 10 are written only by execute, each from the query with the same number;
	 * if an earlier query throws, the later result fields keep whatever they held before the call.
	 */
	@ParameterDescriptor(name = "JSONPath Result1", description = "The query result for JSONPath Query1.", in = false, out = true, order = 10)
	private String jsonPathResult1 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result2", description = "The query result for JSONPath Query2.", in = false, out = true, order = 20)
	private String jsonPathResult2 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result3", description = "The query result for JSONPath Query3.", in = false, out = true, order = 30)
	private String jsonPathResult3 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result4", description = "The query result for JSONPath Query4.", in = false, out = true, order = 10)
	private String jsonPathResult4 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result5", description = "The query result for JSONPath Query5.", in = false, out = true, order = 50)
	private String jsonPathResult5 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result6", description = "The query result for JSONPath Query6.", in = false, out = true, order = 60)
	private String jsonPathResult6 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result7", description = "The query result for JSONPath Query7.", in = false, out = true, order = 70)
	private String jsonPathResult7 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result8", description = "The query result for JSONPath Query8.", in = false, out = true, order = 80)
	private String jsonPathResult8 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result9", description = "The query result for JSONPath Query9.", in = false, out = true, order = 90)
	private String jsonPathResult9 = StringUtils.EMPTY;

	@ParameterDescriptor(name = "JSONPath Result10", description = "The query result for JSONPath Query10.", in = false, out = true, order = 100)
	private String jsonPathResult10 = StringUtils.EMPTY;

	@Override
	public Result execute() {
		// isBlank also returns true for null, so null, an empty string and whitespace all fail
		// here without touching the parser.
		if (StringUtils.isBlank(jsonObject)) {
			return new ActionResult(false, "Failed to execute multiple queries on the json object. <br> "
					+ "The object you have entered is empty or blank string.");
		}
		// Queries run in order from 1 to 10, and the first one that throws stops the rest; for
		// example, a bad query 3 leaves results 1 and 2 set and results 3 to 10 unchanged.
		try {
			// The JSON is parsed only once, and all ten queries read from this same context, so
			// the document is not parsed again for each query.
			DocumentContext context = JsonPath.parse(jsonObject);
			if (context == null) {
				// Thrown so that the generic catch below reports it as a failed result carrying
				// this message.
				throw new Exception("The input json object is invalid, cannot successfully parse it");
			}

			// execute queries one by one
			jsonPathResult1 = executeQuery(context, jsonPathQuery1);
			jsonPathResult2 = executeQuery(context, jsonPathQuery2);
			jsonPathResult3 = executeQuery(context, jsonPathQuery3);
			jsonPathResult4 = executeQuery(context, jsonPathQuery4);
			jsonPathResult5 = executeQuery(context, jsonPathQuery5);
			jsonPathResult6 = executeQuery(context, jsonPathQuery6);
			jsonPathResult7 = executeQuery(context, jsonPathQuery7);
			jsonPathResult8 = executeQuery(context, jsonPathQuery8);
			jsonPathResult9 = executeQuery(context, jsonPathQuery9);
			jsonPathResult10 = executeQuery(context, jsonPathQuery10);
		} catch (ParseException pe) {
			// Handles the minidev parser's checked ParseException when it reaches this point
			// directly; the message is logged with the stack trace and returned to the caller.
			String errorMsg = "The input json object is invalid, reason is <br>" + pe.getMessage();
			_log.error(errorMsg, pe);
			return new ActionResult(false, errorMsg);
		} catch (InvalidJsonException ije) {
			String errorMsg = "The input json object is invalid, reason is <br>" + ije.getMessage();
			if (ije.getMessage() != null) {
				// Cuts off everything up to and including the wrapped exception's class-name
				// prefix; for example, a message "x net.minidev.json.parser.ParseException: bad
				// token" becomes "bad token", and if the prefix is absent the full message is
				// kept.
				int index = ije.getMessage().indexOf("net.minidev.json.parser.ParseException: ");
				if (index != -1) {
					String error = ije.getMessage()
							.substring(index + "net.minidev.json.parser.ParseException: ".length());
					errorMsg = "The input json object is invalid, reason is <br>" + error;
				}
			}
			_log.error(errorMsg, ije);
			return new ActionResult(false, errorMsg);
		} catch (Exception e) {
			// Catches the plain Exceptions thrown by executeQuery and by the null-context check;
			// executeQuery has already logged its own failures, so here only the message is
			// returned and nothing is logged again.
			return new ActionResult(false, e.getMessage());
		}

		// Reached only when parsing and all ten query calls finished without throwing, including
		// the case where every query was blank.
		return new ActionResult(true, "Succeed to execute the json query");
	}

	/**
	 * Runs one query against the shared context and returns its value as a string: the empty
	 * string when the query is null or blank or when read returns null, and otherwise
	 * obj.toString(). Each failure is logged and thrown again as an Exception whose message names
	 * the query, and execute turns that into a failed result.
	 */
	private String executeQuery(DocumentContext context, String jsonPath) throws Exception{
		String result = StringUtils.EMPTY;
		String errorMsg = StringUtils.EMPTY;

		try {
			// check json query
			if ((jsonPath != null) && !StringUtils.isBlank(jsonPath)) {
				_log.info("The current json query is " + jsonPath);
				// read evaluates the path against the already parsed document; the returned type
				// depends on the path, such as a single value or a list for an indefinite path,
				// and only its toString form is kept.
				Object obj = context.read(jsonPath);
				if (obj != null) {
					result = obj.toString();
					_log.info("The querying result for json query [" + jsonPath + "] is " + result);
				}
			}
		} catch (PathNotFoundException pnfe) {
			// The handlers run from the narrowest type to the widest, since Java rejects a catch
			// that an earlier, broader catch already covers; a missing path ends up here with the
			// library's reason appended.
			errorMsg = "Failed to execute json query " + jsonPath + ", the input query is invalid, reason is <br>"
					+ pnfe.getMessage();
			_log.error(errorMsg, pnfe);
			throw new Exception(errorMsg);
		} catch (InvalidPathException ine) {
			errorMsg = "Failed to execute json query " + jsonPath + ", the input query is invalid, reason is <br>"
					+ ine.getMessage();
			// convert exception messages to make them more readable
			if (ine.getMessage() != null) {
				// As with the JSON parse error, this drops the repeated class-name prefix so that
				// only the library's reason follows "reason is"; this replacement message does not
				// include the query text.
				int index = ine.getMessage().indexOf("com.jayway.jsonpath.InvalidPathException: ");
				if (index != -1) {
					String error = ine.getMessage()
							.substring(index + "com.jayway.jsonpath.InvalidPathException: ".length());
					errorMsg = "The input json query is invalid, reason is <br>" + error;
				}
			}
			_log.error(errorMsg, ine);
			throw new Exception(errorMsg);
		} catch (JsonPathException jpe) {
			// Catches the remaining JsonPath library errors that the two handlers above did not
			// match, and wraps them the same way.
			errorMsg = "Failed to execute json query " + jsonPath + ", reason is <br>" + jpe.getMessage();
			_log.error(errorMsg, jpe);
			throw new Exception(errorMsg);
		} catch (Exception e) {
			errorMsg = "Failed to execute json query " + jsonPath + ", reason is <br>" + e.getMessage();
			_log.error(errorMsg, e);
			// Other exceptions are thrown again unchanged after logging, so execute reports their
			// own message and not the prefixed one built here.
			throw e;
		}

		// Still the empty string if the query was skipped or read returned null.
		return result;
	}

	/**
	 * @return the jsonObject
	 */
	public String getJsonObject() {
		return jsonObject;
	}

	/**
	 * @param jsonObject the jsonObject to set
	 */
	public void setJsonObject(String jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * @return the jsonPathQuery1
	 */
	public String getJsonPathQuery1() {
		return jsonPathQuery1;
	}

	/**
	 * @param jsonPathQuery1 the jsonPathQuery1 to set
	 */
	public void setJsonPathQuery1(String jsonPathQuery1) {
		// Read by the next execute call; setting null or blank makes execute skip query 1 and
		// store the empty string in result 1.
		this.jsonPathQuery1 = jsonPathQuery1;
	}

	/**
	 * @return the jsonPathQuery2
	 */
	public String getJsonPathQuery2() {
		return jsonPathQuery2;
	}

	/**
	 * @param jsonPathQuery2 the jsonPathQuery2 to set
	 */
	public void setJsonPathQuery2(String jsonPathQuery2) {
		this.jsonPathQuery2 = jsonPathQuery2;
	}

	/**
	 * @return the jsonPathQuery3
	 */
	public String getJsonPathQuery3() {
		return jsonPathQuery3;
	}

	/**
	 * @param jsonPathQuery3 the jsonPathQuery3 to set
	 */
	public void setJsonPathQuery3(String jsonPathQuery3) {
		this.jsonPathQuery3 = jsonPathQuery3;
	}

	/**
	 * @return the jsonPathQuery4
	 */
	public String getJsonPathQuery4() {
		return jsonPathQuery4;
	}

	/**
	 * @param jsonPathQuery4 the jsonPathQuery4 to set
	 */
	public void setJsonPathQuery4(String jsonPathQuery4) {
		this.jsonPathQuery4 = jsonPathQuery4;
	}

	/**
	 * @return the jsonPathQuery5
	 */
	public String getJsonPathQuery5() {
		return jsonPathQuery5;
	}

	/**
	 * @param jsonPathQuery5 the jsonPathQuery5 to set
	 */
	public void setJsonPathQuery5(String jsonPathQuery5) {
		this.jsonPathQuery5 = jsonPathQuery5;
	}

	/**
	 * @return the jsonPathQuery6
	 */
	public String getJsonPathQuery6() {
		return jsonPathQuery6;
	}

	/**
	 * @param jsonPathQuery6 the jsonPathQuery6 to set
	 */
	public void setJsonPathQuery6(String jsonPathQuery6) {
		this.jsonPathQuery6 = jsonPathQuery6;
	}

	/**
	 * @return the jsonPathQuery7
	 */
	public String getJsonPathQuery7() {
		return jsonPathQuery7;
	}

	/**
	 * @param jsonPathQuery7 the jsonPathQuery7 to set
	 */
	public void setJsonPathQuery7(String jsonPathQuery7) {
		this.jsonPathQuery7 = jsonPathQuery7;
	}

	/**
	 * @return the jsonPathQuery8
	 */
	public String getJsonPathQuery8() {
		return jsonPathQuery8;
	}

	/**
	 * @param jsonPathQuery8 the jsonPathQuery8 to set
	 */
	public void setJsonPathQuery8(String jsonPathQuery8) {
		this.jsonPathQuery8 = jsonPathQuery8;
	}

	/**
	 * @return the jsonPathQuery9
	 */
	public String getJsonPathQuery9() {
		return jsonPathQuery9;
	}

	/**
	 * @param jsonPathQuery9 the jsonPathQuery9 to set
	 */
	public void setJsonPathQuery9(String jsonPathQuery9) {
		this.jsonPathQuery9 = jsonPathQuery9;
	}

	/**
	 * @return the jsonPathQuery10
	 */
	public String getJsonPathQuery10() {
		return jsonPathQuery10;
	}

	/**
	 * @param jsonPathQuery10 the jsonPathQuery10 to set
	 */
	public void setJsonPathQuery10(String jsonPathQuery10) {
		this.jsonPathQuery10 = jsonPathQuery10;
	}

	/**
	 * @return the jsonPathResult1
	 */
	public String getJsonPathResult1() {
		// Holds what the last execute stored, or the empty-string default; a blank query and a
		// query whose value was null both give the empty string, so the two cases cannot be told
		// apart from here.
		return jsonPathResult1;
	}

	/**
	 * @param jsonPathResult1 the jsonPathResult1 to set
	 */
	public void setJsonPathResult1(String jsonPathResult1) {
		this.jsonPathResult1 = jsonPathResult1;
	}

	/**
	 * @return the jsonPathResult2
	 */
	public String getJsonPathResult2() {
		return jsonPathResult2;
	}

	/**
	 * @param jsonPathResult2 the jsonPathResult2 to set
	 */
	public void setJsonPathResult2(String jsonPathResult2) {
		this.jsonPathResult2 = jsonPathResult2;
	}

	/**
	 * @return the jsonPathResult3
	 */
	public String getJsonPathResult3() {
		return jsonPathResult3;
	}

	/**
	 * @param jsonPathResult3 the jsonPathResult3 to set
	 */
	public void setJsonPathResult3(String jsonPathResult3) {
		this.jsonPathResult3 = jsonPathResult3;
	}

	/**
	 * @return the jsonPathResult4
	 */
	public String getJsonPathResult4() {
		return jsonPathResult4;
	}

	/**
	 * @param jsonPathResult4 the jsonPathResult4 to set
	 */
	public void setJsonPathResult4(String jsonPathResult4) {
		this.jsonPathResult4 = jsonPathResult4;
	}

	/**
	 * @return the jsonPathResult5
	 */
	public String getJsonPathResult5() {
		return jsonPathResult5;
	}

	/**
	 * @param jsonPathResult5 the jsonPathResult5 to set
	 */
	public void setJsonPathResult5(String jsonPathResult5) {
		this.jsonPathResult5 = jsonPathResult5;
	}

	/**
	 * @return the jsonPathResult6
	 */
	public String getJsonPathResult6() {
		return jsonPathResult6;
	}

	/**
	 * @param jsonPathResult6 the jsonPathResult6 to set
	 */
	public void setJsonPathResult6(String jsonPathResult6) {
		this.jsonPathResult6 = jsonPathResult6;
	}

	/**
	 * @return the jsonPathResult7
	 */
	public String getJsonPathResult7() {
		return jsonPathResult7;
	}

	/**
	 * @param jsonPathResult7 the jsonPathResult7 to set
	 */
	public void setJsonPathResult7(String jsonPathResult7) {
		this.jsonPathResult7 = jsonPathResult7;
	}

	/**
	 * @return the jsonPathResult8
	 */
	public String getJsonPathResult8() {
		return jsonPathResult8;
	}

	/**
	 * @param jsonPathResult8 the jsonPathResult8 to set
	 */
	public void setJsonPathResult8(String jsonPathResult8) {
		this.jsonPathResult8 = jsonPathResult8;
	}

	/**
	 * @return the jsonPathResult9
	 */
	public String getJsonPathResult9() {
		return jsonPathResult9;
	}

	/**
	 * @param jsonPathResult9 the jsonPathResult9 to set
	 */
	public void setJsonPathResult9(String jsonPathResult9) {
		this.jsonPathResult9 = jsonPathResult9;
	}

	/**
	 * @return the jsonPathResult10
	 */
	public String getJsonPathResult10() {
		return jsonPathResult10;
	}

	/**
	 * @param jsonPathResult10 the jsonPathResult10 to set
	 */
	public void setJsonPathResult10(String jsonPathResult10) {
		this.jsonPathResult10 = jsonPathResult10;
	}
}
