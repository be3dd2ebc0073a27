/*
 * Parses JSON text once into a javax.json tree and answers lookups on it by paths whose segments
 * are joined with the getDelim() separator. Each instance method hands the stored tree to its
 * static twin, which takes the first segment from the current object and recurses on the rest, so
 * one path can descend any number of levels. In getKeyValue and getValueType, the segment after an
 * array's name is read as a numeric index. Missing segments give null, or 0 for the count.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

import org.apache.log4j.Logger;

public class JsonParser {

	private static final Logger _log = Logger.getLogger(JsonParser.class);

	/**
	 * Root of the parsed document, set once by the constructor; non-empty paths always look up
	 * their first segment in it as an object.
	 */
	private JsonStructure jsonst;
	// regex form of getDelim(), used to split nested key paths
	private static final String KEY_DELIM = "&\\$@\\$";

	/**
	 * Four characters long; the recursive calls skip it by this length, so it must match the
	 * unescaped text of KEY_DELIM.
	 */
	public static String getDelim() {
		return "&" + "$@" + "$";
	}

	/**
	 * Syntax errors are logged and rethrown, so no instance exists without a tree; the reader is
	 * closed either way.
	 */
	public JsonParser(String jsonData) throws JsonParsingException {
		JsonReader reader = Json.createReader(new StringReader(jsonData));

		try {
			this.jsonst = reader.read();
		} catch (JsonParsingException e) {
			_log.warn("Exception while reading JSON data: "+e);
			throw e;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

	}

	public String getKeyValue(String key) {
		return getKeyValue(this.jsonst, key);
	}

	public String getValueType(String key) {
		return getValueType(this.jsonst, key);
	}

	public List<String> getSubKeys(String key) {
		return getSubKeys(this.jsonst, key);
	}

	public int getSubKeysCnt(String key) {
		return getSubKeysCnt(this.jsonst, key);
	}

	/**
	 * Returns an object's or array's JSON text, a string's plain value, a number's JSON text, or
	 * the enum name TRUE, FALSE or NULL. A non-empty key needs an object tree or the cast throws;
	 * an empty key splits to one empty segment and targets the tree itself.
	 */
	public static String getKeyValue(JsonValue tree, String key) {
		JsonValue subTree = null;
		String[] keys = key.split(KEY_DELIM);

		if (!key.isEmpty()) {
			JsonObject object = (JsonObject) tree;
			subTree = object.get(keys[0]);
		} else {
			subTree = tree;
		}

		if (subTree == null) {
			return null;
		}

		switch (subTree.getValueType()) {

		case OBJECT:
			if (keys.length <= 1) {
				return subTree.toString();
			} else {
				// Example: "a&$@$b" on {"a":{"b":1}} skips 1 + 4 characters, recurses with "b" and
				// returns "1".
				return getKeyValue(subTree, key.substring(keys[0].length() + getDelim().length()));
			}

		case ARRAY:

			JsonArray array = (JsonArray) subTree;

			if (keys.length <= 1) {
				return array.toString();
			} else if (keys.length == 2) {

				// A non-numeric index throws NumberFormatException; an index past the end throws
				// IndexOutOfBoundsException.
				int index = Integer.parseInt(keys[1]);
				return getKeyValue(array.get(index), "");
			} else if (keys.length > 2) {

				int index = Integer.parseInt(keys[1]);
				// Example: "list&$@$0&$@$name" skips 4 + 1 + 2 * 4 = 13 characters, leaving "name"
				// to look up in element 0.
				return getKeyValue(array.get(index),
						key.substring(keys[0].length() + keys[1].length() + 2 * getDelim().length()));
			}

		case STRING:
			JsonString st = (JsonString) subTree;
			// Segments left over at a scalar mean the path is longer than the data, so the result
			// is null.
			if (keys.length != 1) {
				return null;
			}
			return st.getString();

		case NUMBER:
			JsonNumber num = (JsonNumber) subTree;
			if (keys.length != 1) {
				return null;
			}
			return num.toString();

		case TRUE:
		case FALSE:
		case NULL:
			if (keys.length != 1) {
				return null;
			}
			return subTree.getValueType().toString();
		}

		return null;
	}

	/**
	 * Walks paths like getKeyValue but returns object, array, string, number, boolean or null as
	 * text; the string "null" marks a JSON null, while a null return means the path was not found.
	 */
	public static String getValueType(JsonValue tree, String key) {
		JsonValue subTree = null;
		String[] keys = key.split(KEY_DELIM);

		if (!key.isEmpty()) {
			JsonObject object = (JsonObject) tree;
			subTree = object.get(keys[0]);
		} else {
			subTree = tree;
		}

		if (subTree == null) {
			return null;
		}

		switch (subTree.getValueType()) {

		case OBJECT:
			if (keys.length <= 1) {
				return "object";
			} else if (keys.length > 1) {
				return getValueType(subTree, key.substring(keys[0].length() + getDelim().length()));
			}

		case ARRAY:

			JsonArray array = (JsonArray) subTree;

			if (keys.length <= 1) {
				return "array";
			} else if (keys.length == 2) {

				int index = Integer.parseInt(keys[1]);
				return getValueType(array.get(index), "");
			} else if (keys.length > 2) {

				int index = Integer.parseInt(keys[1]);
				return getValueType(array.get(index),
						key.substring(keys[0].length() + keys[1].length() + 2 * getDelim().length()));
			}

		case STRING:
			if (keys.length != 1) {
				return null;
			}
			return "string";

		case NUMBER:
			if (keys.length != 1) {
				return null;
			}
			return "number";

		case TRUE:
		case FALSE:
			if (keys.length != 1) {
				return null;
			}
			return "boolean";

		case NULL:
			if (keys.length != 1) {
				return null;
			}
			return "null";
		}

		return null;
	}

	/**
	 * Returns the object's key names as a new list, or null for a missing path or a non-object
	 * target. The tree is cast before the key is checked, so even an empty key needs an object
	 * root, and no segment indexes into an array.
	 */
	public static List<String> getSubKeys(JsonValue tree, String key) {
		JsonObject object = (JsonObject) tree;
		JsonValue subTree = null;
		String[] keys = key.split(KEY_DELIM);

		if (key.isEmpty()) {
			subTree = tree;
		} else {
			subTree = object.get(keys[0]);
		}

		if (subTree == null) {
			return null;
		}

		if (subTree.getValueType().equals(JsonValue.ValueType.OBJECT)) {
			JsonObject subObj = (JsonObject) subTree;

			if (keys.length > 1) {
				return getSubKeys(subTree, key.substring(keys[0].length() + getDelim().length()));
			} else {
				return new ArrayList<>(subObj.keySet());
			}

		}

		return null;
	}

	/**
	 * Returns 0 alike for an empty object, a missing path and a non-object target.
	 */
	public static int getSubKeysCnt(JsonValue tree, String key) {
		JsonObject object = (JsonObject) tree;
		JsonValue subTree = null;
		String[] keys = key.split(KEY_DELIM);

		if (key.isEmpty()) {
			subTree = tree;
		} else {
			subTree = object.get(keys[0]);
		}

		if (subTree == null) {
			return 0;
		}

		if (subTree.getValueType().equals(JsonValue.ValueType.OBJECT)) {
			JsonObject subObj = (JsonObject) subTree;

			if (keys.length == 1) {
				return subObj.size();
			} else if (keys.length > 1) {
				return getSubKeysCnt(subTree, key.substring(keys[0].length() + getDelim().length()));
			}

		}

		return 0;
	}

	/**
	 * Manual check: reads a JSON file line by line, re-adding the platform line separator, then
	 * prints sample lookups.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		BufferedReader reader = new BufferedReader(new FileReader("C:/DATA/Beldevex/nodeinfo.json"));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}
		reader.close();
		JsonParser jsonParser = new JsonParser(stringBuilder.toString());

		System.out.println(jsonParser.getKeyValue("automatic&$@$languages&$@$ruby&$@$platform"));

		System.out.println(jsonParser.getKeyValue("automatic&$@$dmi&$@$bios&$@$all_records&$@$0&$@$Version"));

		System.out.println(jsonParser.getValueType("automatic&$@$languages&$@$ruby&$@$platform"));

		System.out.println(jsonParser.getValueType("automatic&$@$dmi&$@$bios&$@$all_records&$@$0"));

		System.out.println(jsonParser.getValueType("automatic&$@$cpu&$@$real"));

		System.out.println(jsonParser.getSubKeys("automatic&$@$network&$@$interfaces"));

		List<String> addrs = jsonParser.getSubKeys("automatic&$@$network&$@$interfaces&$@$eth0&$@$addresses");
		String[] addrArray = new String[addrs.size()];
		addrArray = addrs.toArray(addrArray);
		System.out.println(addrArray[0]);
	}

}
