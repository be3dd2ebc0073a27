/*
 * Turns configuration text into values: key-path lookups on JSON through JsonParser, Jackson
 * conversion of JSON lists and objects, regex extraction of the log_level, log_location, node_name
 * and chef_server_url settings, and parsing of run-list entries into RecipeOrRoleDto objects. Each
 * JsonParser helper builds a fresh parser, so every call parses the whole string again, while
 * parseNameValuePairs and getAttributesValueType parse once and reuse it for all keys. Malformed
 * JSON given to the JsonParser helpers surfaces as JsonParsingException, while the Jackson helpers
 * print the error and return null.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldevex.liquor.dtos.cmm.integration.RecipeOrRoleDto;
import com.beldevex.liquor.dtos.cmm.integration.RecipeOrRoleDtoImpl;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.model.KnifeRBJson;
import com.beldevex.releasecenter.model.cmm.shared.KnifeRB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Utils {

	private static Logger _log = Logger.getLogger(Utils.class);
	
	/**
	 * Parses the provided string describing a JSON object and returns a hash
	 * map that contains (key value) pairs based on the parameters
	 * @param jsonStr the JSON string
	 * @param keys list of nested key names to extract the (key, value) pairs for
	 * @return (key, value) hash map
	 */
	public static HashMap<String, String> parseNameValuePairs(String jsonStr, List<String> keys) 
	{		
		// Each key is a getDelim()-joined path; a missing path maps to null, and repeated keys
		// keep a single entry.
		HashMap<String, String> nameValPairsMap = new HashMap<String, String>();
		
		// parse Node JSON
		JsonParser jsonParser = new JsonParser(jsonStr);
		
        for (String key: keys)
        	nameValPairsMap.put(key, jsonParser.getKeyValue(key));
        
        return nameValPairsMap;
	}
	
	/**
	 * Parses the provided string describing a JSON object and returns a list that contains 
	 * the sub-attribute names based on the parameters
	 * @param jsonStr the JSON string
	 * @param key parent key of the sub-attributes
	 * @return list of sub-attribute names
	 */
	public static List<String> getSubAttributeNames(String jsonStr, String key) 
	{		
		// parse Node JSON
		JsonParser jsonParser = new JsonParser(jsonStr);
        // Returns null, not an empty list, when the path is missing or does not end at an object.
        return jsonParser.getSubKeys(key);
	}
	
	/**
	 * Returns 0 both for an empty object and for a missing or non-object path.
	 */
	public static int getSubAttributesCount(String jsonStr, String key){
		JsonParser jsonParser = new JsonParser(jsonStr);
		return jsonParser.getSubKeysCnt(key);
	}
	
	/**
	 * Maps each key path to its lowercase type name from JsonParser.getValueType; missing paths
	 * map to null.
	 */
	public static HashMap<String, String> getAttributesValueType(String jsonStr, List<String> keys){
		HashMap<String, String> nameValTypePairsMap = new HashMap<String, String>();
		
		// parse Node JSON
		JsonParser jsonParser = new JsonParser(jsonStr);
		
        for (String key: keys)
        	nameValTypePairsMap.put(key, jsonParser.getValueType(key));

        return nameValTypePairsMap;
	}
	
	public static String getAttributeValueType(String jsonStr, String key){
		JsonParser jsonParser = new JsonParser(jsonStr);
		
        return jsonParser.getValueType(key);
	}
	
	/**
	 * Serializes with a new Jackson ObjectMapper; on failure the stack trace is printed and null
	 * is returned.
	 */
	public String getJSONFromObject(Object obj){
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each pattern matches the setting name, any run of non-word characters such as spaces or an
	 * opening quote, then one run of non-space characters, and only the first match is used.
	 * Example: node_name "web01" matches whole, and removing the name and all double quotes leaves
	 * web01. log_level and log_location keep any quotes, and settings that are not found stay
	 * empty strings.
	 */
	private KnifeRBJson parseRawActionResponseString( String rawResponse){
		String logLevel = "";
		String logLocation = "";
		String nodeName = "";
		String chefServerURL = "";
		String logLevelPattern = "log_level(\\W*\\S+)";
		String logLocationPattern	= "log_location(\\W*\\S+)";
		String nodeNamePattern	= "node_name(\\W*\\S+)";
		String chefServerURLPattern 	= "chef_server_url(\\W*\\S+)";
		_log.info("Matching "+rawResponse);
		Pattern pattern = Pattern.compile(logLevelPattern);
		Matcher matcher = pattern.matcher(rawResponse);
		if (matcher.find()){
			logLevel = matcher.group().replace("log_level", "").trim();
		}
		pattern = Pattern.compile(logLocationPattern);
		matcher = pattern.matcher(rawResponse);
		if (matcher.find()){
			logLocation = matcher.group().replace("log_location", "").trim();
		}
		
		pattern = Pattern.compile(nodeNamePattern);
		matcher = pattern.matcher(rawResponse);
		if (matcher.find()){
			nodeName = matcher.group().replace("node_name", "").replace("\"", "").trim();
		}
		pattern = Pattern.compile(chefServerURLPattern);
		matcher = pattern.matcher(rawResponse);
		
		if (matcher.find()){
			chefServerURL = matcher.group().replace("chef_server_url", "").replace("\"", "").trim();
		}
		
		return new KnifeRBJson(logLevel, logLocation, nodeName, chefServerURL);	
	}
	
	/**
	 * Extracts the four settings and returns them as JSON text, or null if serialization fails.
	 */
	public String convertChefRBToJSON(String rawKnifeRB){
		return getJSONFromObject(parseRawActionResponseString(rawKnifeRB));
	}
	
	/**
	 * Method to parse a list of strings to get the roles and recipes
	 */
	public static List<RecipeOrRoleDto> parseRolesAndRecipes(final List<String> runList){
		// A null run list gives an empty list; entries with neither marker are dropped, and an
		// entry containing both is treated as a role because that test comes first.
		List<RecipeOrRoleDto> returnList = new ArrayList<RecipeOrRoleDto>();
		_log.info("RunList to Parse: " + runList);
		if (runList != null){
			for(String s : runList){
				if (s.contains("role[")){
					returnList.add(parseRole(s));
				} else
				if (s.contains("recipe[")){
					returnList.add(parseRecipe(s));
				}
			}
		}
		
		return returnList;
	}
	
	/**
	 * Expects a JSON array of strings such as ["role[web]"]; null input and text Jackson cannot
	 * read both give an empty list, and empty entries are skipped.
	 */
	public static List<RecipeOrRoleDto> parseRoles(final String roles){
		if (roles == null){
			return new ArrayList<>();
		}
		List<RecipeOrRoleDto> dtoList = new ArrayList<RecipeOrRoleDto>();
		List<String> roleList = getListFromJSON(roles);
		if (roleList != null){
			for(String string : roleList){
				if (!string.isEmpty())
					dtoList.add(parseRole(string));
			}
		}
		return dtoList;
	}
	
	/**
	 * Same rules as parseRoles, but each entry goes through parseRecipe.
	 */
	public static List<RecipeOrRoleDto> parseRecipes(final String recipes){
		if (recipes == null){
			return new ArrayList<>();
		}
		List<RecipeOrRoleDto> dtoList = new ArrayList<RecipeOrRoleDto>();
		List<String> recipeList = getListFromJSON(recipes);
		if (recipeList != null){
			for(String string : recipeList){
				if (!string.isEmpty())
					dtoList.add(parseRecipe(string));
			}
		}
		return dtoList;
	}
	
	/**
	 * Returns a List<String> from a JSON string, if it exists.
	 */
	public static List<String> getListFromJSON(final String json){
		// Returns null for null input and for any parse or mapping failure, after printing the
		// stack trace.
		if (json != null){
			ObjectMapper mapper = new ObjectMapper();
			 try {
				List<String> returnList = mapper.readValue(json, List.class);
				return returnList;
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Parses the role text from knife run response
	 * @param role
	 * @return RecipeOrRoleDto
	 */
	public static RecipeOrRoleDto parseRole(final String role){
		// strips out the role value from role[roleXX]
		int indexBegin = role.indexOf("[");
		// Uses the first '[' and the first ']'; example "role[web]" gives "web", and text lacking
		// either bracket becomes the name whole.
		int indexEnd = role.indexOf("]");
		RecipeOrRoleDtoImpl impl = new RecipeOrRoleDtoImpl();
		if (indexBegin != -1 && indexEnd != -1){
			impl.setName(role.substring(indexBegin+1, indexEnd));
		}
		else
			impl.setName(role);
		
		_log.info("Parsing role "+impl.getName());
		
		impl.setRecipeOrRoleType(RecipeOrRoleDto.RecipeOrRoleType.ROLE);
		
		return impl;
	}
	
	/**
	 * Parses a run list recipe entry such as recipe[cookbook::recipe::version::checksum]
	 * @param recipe
	 * @return recipeOrRole
	 */
	public static RecipeOrRoleDto parseRecipe(String recipe){
		final String COOKBOOK_KEY = "COOKBOOK";
		final String RECIPE_KEY = "RECIPE";
		final String VERSION_KEY = "VERSION";
		final String CHECKSUM_KEY = "CHECKSUM";
		int beginIndex;
		int endIndex;

		StringBuilder builder = new StringBuilder();
		Map<String, String> myMap = new HashMap<String, String>();
		RecipeOrRoleDtoImpl impl = new RecipeOrRoleDtoImpl();
		
		// Only the text between the first '[' and the first ']' is parsed, and only when both are
		// present.
		if (recipe.contains("[") && recipe.contains("]")){
			beginIndex = recipe.indexOf("[");
			endIndex = recipe.indexOf("]");
			recipe = recipe.substring(beginIndex+1, endIndex);
		}

		int count = 0;
		
		// Segments are separated by "::", so in "apache::default::1.0.0::abc" the 1st colon closes
		// the cookbook, the 3rd the recipe and the 5th the version, while the even colons find an
		// empty builder and store nothing.
		for (int i = 0; i < recipe.length(); i++){
			char c = recipe.charAt(i);
		    // anything excepting the colon goes to StringBuilder
		    if (c != ':') {
		    	builder.append(c);
		    	// CHECKSUM is rewritten on every non-colon character, so it ends as the text after
		    	// the last colon, "abc" in the example; with no colon at all it is the whole
		    	// entry.
		    	myMap.put(CHECKSUM_KEY, builder.toString());
		    } else{
		    	count++;
		    	String result = builder.toString();
		    	if (!result.equals("")){
			    	if (count == 1){
			    		myMap.put(COOKBOOK_KEY, result);
			    	} else
			    	if (count == 3){ 
			    		myMap.put(RECIPE_KEY, result);
			    	} else
			    	if (count == 5){
			    		myMap.put(VERSION_KEY, result);
			    	} 
		    	}
		    	builder.setLength(0);
		    }
		}
		
		// A segment is stored only when a colon follows it, so with fewer than three colons no
		// recipe name is set.
		if (myMap.containsKey(COOKBOOK_KEY))
			impl.setCookBookName(myMap.get(COOKBOOK_KEY));
		if (myMap.containsKey(RECIPE_KEY))
			impl.setName(myMap.get(RECIPE_KEY));
		if (myMap.containsKey(VERSION_KEY))
			impl.setVersion(myMap.get(VERSION_KEY));
		if (myMap.containsKey(CHECKSUM_KEY))
			impl.setCheckSum(myMap.get(CHECKSUM_KEY));
		
		_log.info("Parsing recipe "+impl.getName());
		
		impl.setRecipeOrRoleType(RecipeOrRoleDto.RecipeOrRoleType.RECIPE);
		
		return impl;
	}
	
	/**
	 * Parses the raw knife rb file properties as a single string and returns knifeRb POJO
	 */
	public static KnifeRB parseRawKnifeFile(final String rawKnife){
		// Same extraction rules as parseRawActionResponseString, but builds a KnifeRB and logs it.
		String logLevel = "";
		String logLocation = "";
		String nodeName = "";
		String chefServerURL = "";
		String logLevelPattern = "log_level(\\W*\\S+)";
		String logLocationPattern	= "log_location(\\W*\\S+)";
		String nodeNamePattern	= "node_name(\\W*\\S+)";
		String chefServerURLPattern 	= "chef_server_url(\\W*\\S+)";
		_log.info("Matching "+rawKnife);
		Pattern pattern = Pattern.compile(logLevelPattern);
		Matcher matcher = pattern.matcher(rawKnife);
		if (matcher.find()){
			logLevel = matcher.group().replace("log_level", "").trim();
		}
		pattern = Pattern.compile(logLocationPattern);
		matcher = pattern.matcher(rawKnife);
		if (matcher.find()){
			logLocation = matcher.group().replace("log_location", "").trim();
		}
		
		pattern = Pattern.compile(nodeNamePattern);
		matcher = pattern.matcher(rawKnife);
		if (matcher.find()){
			nodeName = matcher.group().replace("node_name", "").replace("\"", "").trim();
		}
		pattern = Pattern.compile(chefServerURLPattern);
		matcher = pattern.matcher(rawKnife);
		
		if (matcher.find()){
			chefServerURL = matcher.group().replace("chef_server_url", "").replace("\"", "").trim();
		}
		
		KnifeRB knifeRb = new KnifeRB(logLevel, logLocation, nodeName, chefServerURL);
		_log.info("Knife RB File: "+knifeRb);
		return knifeRb;
	
	}
	
}
