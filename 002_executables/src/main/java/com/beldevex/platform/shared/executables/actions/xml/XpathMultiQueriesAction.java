/*
 * Parses XML, given either as inline text or as a path to a file, selects one main element with an
 * XPath query, and then runs up to ten further queries against that element, storing each answer
 * in its own output field. execute resets the output state and calls executeXPathQueries, which
 * builds the reader, parses the input, selects the main node, and passes the element to
 * executeSubQueries. executeSubQueries calls getSubQueryResult once per query slot, in order.
 * hasEmptyResult and emptyResultQueries are shared by these methods and record every query that
 * found nothing. Each outcome, success or failure, is returned as a BooleanResult carrying a
 * message.
 */
package com.beldevex.platform.shared.executables.actions.xml;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.xml.XMLUtils;
import com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The in and out flags on each field's descriptor separate the values the action reads from the
 * values it fills in while running.
 */
@ActionDescriptor(
		name = "Execute Multiple Queries Using XPath",
		description = "This action executes multiple XPath queries on the specified XML file, and returns the XML Elements Values (in multiple results)." +
				"The main query is a mandatory input parameter to retrieve the main element. The other queries are intended for sub elements queries relative to the main element." +
				" e.g. if we have the following xml : <BR> " +
				" &lt;item&gt;&lt;name&gt; \"example\" &lt;/name&gt;&lt;/item&gt; <BR> The main query is: '//item', The sub query is : 'name' . The Xpath Result will be : &lt;name&gt; \"example\" &lt;/name&gt; ." ,
		category = "XML")
public class XpathMultiQueriesAction extends Action {
	private static final long serialVersionUID = 0;
	private static Logger _log = LoggerFactory.getLogger(XpathMultiQueriesAction.class);
	

	@ParameterDescriptor(name = "XML Content/ File Path", description = "The path to the xml file or a string in xml format.", in = true, out = false, order = 1, nullable = false)
	private String xmlContent;

	@ParameterDescriptor(name = "Xpath Main Query", description = "Xpath to the main target element." +
			" The entire can be executed relatively to the result of this query.", in = true, out = false, order = 2, nullable = false)
	private String xpathMainQuery;
	

	/**
	 * Used only for sub-queries that are set but match nothing. A null query slot and a main query
	 * that matches nothing both leave their results as the empty string instead.
	 */
	@ParameterDescriptor(name = "Default Empty Query Result", description = "The default value result for any sub query that returned with no result.", in = true, out = false, order = 3, defaultValueAsString = "Empty String", nullable = true)
	private String defaultEmptyQueryResult = "";

	@ParameterDescriptor(name = "Xpath Query1", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 4, nullable = true)
	private String xpathQuery1;
	
	@ParameterDescriptor(name = "Xpath Query2", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 5, nullable = true)
	private String xpathQuery2;
	
	@ParameterDescriptor(name = "Xpath Query3", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 6, nullable = true)
	private String xpathQuery3;
	
	@ParameterDescriptor(name = "Xpath Query4", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 7, nullable = true)
	private String xpathQuery4;
	
	@ParameterDescriptor(name = "Xpath Query5", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 8, nullable = true)
	private String xpathQuery5;
	
	@ParameterDescriptor(name = "Xpath Query6", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 9, nullable = true)
	private String xpathQuery6;
	
	@ParameterDescriptor(name = "Xpath Query7", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 10, nullable = true)
	private String xpathQuery7;
	
	@ParameterDescriptor(name = "Xpath Query8", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 11, nullable = true)
	private String xpathQuery8;
	
	@ParameterDescriptor(name = "Xpath Query9", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 12, nullable = true)
	private String xpathQuery9;
	
	@ParameterDescriptor(name = "Xpath Query10", description = "Xpath Query which can be written relatively to the main query." +
			" If an absolute path is written (e.g. using '//') the main query will be irrelevant.", in = true, out = false, order = 13, nullable = true)
	private String xpathQuery10;
	
	/**
	 * Compared together with hasEmptyResult after all queries have run. When true, a single
	 * unmatched query turns the whole run into a failure.
	 */
	@ParameterDescriptor(name = "Fail If Element Is Not Full", description = "Fail this action if one of the main or sub queries does not return a value.", in = true, out = false, defaultValueAsString = "False", order = 20, nullable = true)
	private Boolean failIfElementIsNotFull = false;

	/**
	 * Passed unchanged to XMLUtils.createXmlDocument, which decides how namespaces are handled.
	 */
	@ParameterDescriptor(name="Ignore Namespaces", description = "When set to True Xpath can be written without the namespace prefix. <BR>" +
			"If set to False - Do NOT use the default namespace within the target XML."
			, in = true, out = false, defaultValueAsString = "True", order = 21, nullable = true)
	private Boolean ignoreNamespaces = true;
	
	/**
	 * Set by initXPathQueriesResults and updated during the run, so it stays null until execute
	 * has been called once.
	 */
	@ParameterDescriptor(name = "Has Empty Result", description = "Whether one of the queries (Main or Sub) didn't return a result.", in = false, out = true)
	private Boolean hasEmptyResult;
	
	@ParameterDescriptor(name = "Xpath Result1", description = "Xpath Result of sub query. 1", in = false, out = true, order = 1)
	private String xpathResult1;
	
	@ParameterDescriptor(name = "Xpath Result2", description = "Xpath Result of sub query. 2", in = false, out = true, order = 2)
	private String xpathResult2;
	
	@ParameterDescriptor(name = "Xpath Result3", description = "Xpath Result of sub query. 3", in = false, out = true, order = 3)
	private String xpathResult3;
	
	@ParameterDescriptor(name = "Xpath Result4", description = "Xpath Result of sub query. 4", in = false, out = true, order = 4)
	private String xpathResult4;
	
	@ParameterDescriptor(name = "Xpath Result5", description = "Xpath Result of sub query. 5", in = false, out = true, order = 5)
	private String xpathResult5;
	
	@ParameterDescriptor(name = "Xpath Result6", description = "Xpath Result of sub query. 6", in = false, out = true, order = 6)
	private String xpathResult6;
	
	@ParameterDescriptor(name = "Xpath Result7", description = "Xpath Result of sub query. 7", in = false, out = true, order = 7)
	private String xpathResult7;
	
	@ParameterDescriptor(name = "Xpath Result8", description = "Xpath Result of sub query. 8", in = false, out = true, order = 8)
	private String xpathResult8;
	
	@ParameterDescriptor(name = "Xpath Result9", description = "Xpath Result of sub query. 9", in = false, out = true, order = 9)
	private String xpathResult9;
	
	@ParameterDescriptor(name = "Xpath Result10", description = "Xpath Result of sub query. 10", in = false, out = true, order = 10)
	private String xpathResult10;
	
	/**
	 * Collects one label per unmatched query, such as "Main Query: //item\n" or "Sub query3:
	 * price\n", in the order the queries ran. Its toString() is embedded in the failure and
	 * summary messages.
	 */
	private List<String> emptyResultQueries;

	/**
	 * Any exception that escapes the steps below, including an invalid main XPath or a null
	 * xmlContent reaching trim(), is logged and returned as a failed BooleanResult instead of
	 * being thrown to the caller.
	 */
	public Result execute() {
		
		
		try {
			// Must run before executeXPathQueries, because getSubQueryResult and the main-query
			// check add entries to emptyResultQueries and expect the list to exist.
			initXPathQueriesResults();
			
			return executeXPathQueries();
		} catch (Exception e) {
			_log.error("Exception occurred: ", e);
			return new BooleanResult(false, "Fail to run the Execute Multiple Queries Using XPath action. The reason: : " + e.getMessage());
		}
		
	}

	/**
	 * Resets every output field and the empty-result tracking, so an instance that is executed
	 * again does not report values or flags left over from an earlier run.
	 */
	void initXPathQueriesResults() {
		xpathResult1="";
		xpathResult2="";
		xpathResult3="";
		xpathResult4="";
		xpathResult5="";
		xpathResult6="";
		xpathResult7="";
		xpathResult8="";
		xpathResult9="";
		xpathResult10="";
		hasEmptyResult = false;
		emptyResultQueries = new ArrayList<String>();
	}
	
	@SuppressWarnings("unchecked")
	private Result executeXPathQueries() {
		
		// The reader is set up before the input is inspected, so it is created even when the input
		// check below returns early.
		SAXReader reader = new SAXReader();
		try {
			// If creating the parser or setting a feature fails, the error is only logged and the
			// method continues with parsing.
			SAXParserFactoryImpl spf = new SAXParserFactoryImpl();
			// external entities in the input are not resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader xmlReader = spf.newSAXParser().getXMLReader();
			reader.setXMLReader(xmlReader);
		} catch (SAXException e1) {
			_log.error("Error while setting xml reader", e1);
		} catch (ParserConfigurationException e1) {
			_log.error("Error while setting xml reader", e1);
		}
		Document document;
		try {
            // Leading whitespace is ignored when the input type is chosen. For example, "  <a/>"
            // counts as inline XML. A value such as "data/in.xml" is treated as a path and must
            // name an existing regular file. The untrimmed string is then handed to
            // createXmlDocument in both cases.
            if (!xmlContent.trim().startsWith("<")) {
                File xmlFile = new File(xmlContent);
                if(!xmlFile.exists() || xmlFile.isDirectory()) {
                	return new BooleanResult(false, "The input parameter \"XML Content/File Path\" is not in XML format, and it doesn't point to an existing file.");
                }
            }
            document = XMLUtils.createXmlDocument(reader, xmlContent,ignoreNamespaces);
        } catch (DocumentException e) {
        	_log.error("Error while parsing XML", e);
			return new BooleanResult(false, "Cannot parse the XML. Please make sure the input parameter" +
					" \"XML Content/File Path\" is valid XML or it's a file path pointed to existing file with valid XML content.");
        }
		_log.debug("Successfully created the Document object");	
		
		// selectSingleNode returns only the first match, so when the main query matches several
		// elements, the sub-queries run against the first one alone.
		Node mainNodeResult = document.selectSingleNode(xpathMainQuery);
		
		
		// When nothing matches, the run continues without any sub-queries, so every result field
		// keeps the empty string set by initXPathQueriesResults and does not receive
		// defaultEmptyQueryResult.
		if(mainNodeResult == null) {
			_log.warn("Execute Main query returned no result");
			hasEmptyResult = true;
			emptyResultQueries.add("Main Query: " + xpathMainQuery + "\n");
		}else{
		
			// Sub-queries need an Element as their context node. A main query that lands on an
			// attribute or a text node therefore fails the action outright.
			if(!(mainNodeResult instanceof Element)) {
				
				_log.error("Main query result contained a non-element object - [" + mainNodeResult.toString() + "]");
				
				return new BooleanResult(false, "Main query result contained a non-element object. The type of the Main query result is : " + mainNodeResult.getNodeTypeName());
				
			}else{
				
				Element element = (Element)mainNodeResult; 
				// The length limit keeps very large elements out of the debug log. The element is
				// still used in full.
				if(element.toString().length() <= 500){
					_log.debug("The first Main query result is: " + element.toString());
				}
				
				
				try {
					executeSubQueries(element);
				} catch(InvalidXPathException e) {
					_log.error("Error while executing the queries", e);
					return new BooleanResult(false, "One of the queries are invalid : " + e.getMessage());
				}
					
			}
		}
		// This check also applies when the main query matched nothing, because that branch sets
		// hasEmptyResult as well.
		if(failIfElementIsNotFull && hasEmptyResult) {
			_log.debug("XpathMultiQueriesAction failed, since one of it's queries does not contain any value");
			return new BooleanResult(false, "XpathMultiQueriesAction failed, since one of it's queries does not contain any value. the queries - [" +emptyResultQueries.toString()+"] did not return results" +
					"(configure this behavior using the action's 'Fail If Element Is Not Full' field)");
		}
		
		return createActionResult();

	}

	/**
	 * Even when some queries came back empty, the result is a success as long as
	 * failIfElementIsNotFull is false. In that case the message lists the unmatched queries
	 * instead of the values.
	 */
	private Result createActionResult() {
		// The values are HTML-escaped because they are joined with "<br>" separators. For example,
		// a result "<name>x</name>" appears as "&lt;name&gt;x&lt;/name&gt;".
		String msg = hasEmptyResult ? "The following XPath queries returned empty values: " 
													+ " [" + emptyResultQueries.toString() + "]"
										: 	"Multi XPath Queries Finished successfully. " +
											"These are the query results : <br>" +
											" Result 1 : "+StringEscapeUtils.escapeHtml(xpathResult1)+"<br>"+
											" Result 2 : "+StringEscapeUtils.escapeHtml(xpathResult2)+"<br>"+
											" Result 3 : "+StringEscapeUtils.escapeHtml(xpathResult3)+"<br>"+
											" Result 4 : "+StringEscapeUtils.escapeHtml(xpathResult4)+"<br>"+
											" Result 5 : "+StringEscapeUtils.escapeHtml(xpathResult5)+"<br>"+
											" Result 6 : "+StringEscapeUtils.escapeHtml(xpathResult6)+"<br>"+
											" Result 7 : "+StringEscapeUtils.escapeHtml(xpathResult7)+"<br>"+
											" Result 8 : "+StringEscapeUtils.escapeHtml(xpathResult8)+"<br>"+
											" Result 9 : "+StringEscapeUtils.escapeHtml(xpathResult9)+"<br>"+
											" Result 10 : "+StringEscapeUtils.escapeHtml(xpathResult10);
		_log.debug(msg);
		return new BooleanResult(true, msg);
	}

	/**
	 * The first call uses queryIndex 1, and each later call pre-increments it, so slots 1 through
	 * 10 get indices 1 through 10. These match the labels written into emptyResultQueries. The
	 * calls run in slot order, which is why the recorded labels appear in that order.
	 */
	private void executeSubQueries(Element element) {
		int queryIndex = 1;
		
		xpathResult1 = getSubQueryResult(element, xpathQuery1,queryIndex);
		xpathResult2 = getSubQueryResult(element, xpathQuery2, ++queryIndex);
		xpathResult3 = getSubQueryResult(element, xpathQuery3, ++queryIndex);
		xpathResult4 = getSubQueryResult(element, xpathQuery4, ++queryIndex);
		xpathResult5 = getSubQueryResult(element, xpathQuery5, ++queryIndex);
		xpathResult6 = getSubQueryResult(element, xpathQuery6, ++queryIndex);
		xpathResult7 = getSubQueryResult(element, xpathQuery7, ++queryIndex);
		xpathResult8 = getSubQueryResult(element, xpathQuery8, ++queryIndex);
		xpathResult9 = getSubQueryResult(element, xpathQuery9, ++queryIndex);
		xpathResult10 = getSubQueryResult(element, xpathQuery10, ++queryIndex);
	}

	/**
	 * A null query leaves the result as "" and is not counted as empty, so unused slots never set
	 * hasEmptyResult. A query whose lookup returns null is recorded and replaced by the default.
	 * For example, query 3 "price" with no match and a default of "N/A" gives "N/A" and adds "Sub
	 * query3: price\n".
	 */
	private String getSubQueryResult(Element element,String xpathQuery,int queryIndex) {
		String result = "";
		if(xpathQuery != null) {
			result = XMLUtils.runElementQuery(element,xpathQuery);
			
			if(result == null) {
				hasEmptyResult = true;
				emptyResultQueries.add(String.format("Sub query%d: %s\n", queryIndex, xpathQuery));
				result = defaultEmptyQueryResult;
			}
		}
		return result;
	}


	/**
	 * The accessors below expose the action's input and output fields. The output fields have
	 * getters only, because they are filled during execute.
	 */
	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}

	public String getXpathMainQuery() {
		return xpathMainQuery;
	}

	public void setXpathMainQuery(String xpathMainQuery) {
		this.xpathMainQuery = xpathMainQuery;
	}


	public String getDefaultEmptyQueryResult() {
		return defaultEmptyQueryResult;
	}

	/**
	 * A null value given here is returned as-is for any unmatched sub-query. It is not replaced
	 * with the empty string.
	 */
	public void setDefaultEmptyQueryResult(String defaultEmptyQueryResult) {
		this.defaultEmptyQueryResult = defaultEmptyQueryResult;
	}

	public String getXpathQuery1() {
		return xpathQuery1;
	}

	public void setXpathQuery1(String xpathQuery1) {
		this.xpathQuery1 = xpathQuery1;
	}

	public String getXpathQuery2() {
		return xpathQuery2;
	}

	public void setXpathQuery2(String xpathQuery2) {
		this.xpathQuery2 = xpathQuery2;
	}

	public String getXpathQuery3() {
		return xpathQuery3;
	}

	public void setXpathQuery3(String xpathQuery3) {
		this.xpathQuery3 = xpathQuery3;
	}

	public String getXpathQuery4() {
		return xpathQuery4;
	}

	public void setXpathQuery4(String xpathQuery4) {
		this.xpathQuery4 = xpathQuery4;
	}

	public String getXpathQuery5() {
		return xpathQuery5;
	}

	public void setXpathQuery5(String xpathQuery5) {
		this.xpathQuery5 = xpathQuery5;
	}

	public String getXpathQuery6() {
		return xpathQuery6;
	}

	public void setXpathQuery6(String xpathQuery6) {
		this.xpathQuery6 = xpathQuery6;
	}

	public String getXpathQuery7() {
		return xpathQuery7;
	}

	public void setXpathQuery7(String xpathQuery7) {
		this.xpathQuery7 = xpathQuery7;
	}

	public String getXpathQuery8() {
		return xpathQuery8;
	}

	public void setXpathQuery8(String xpathQuery8) {
		this.xpathQuery8 = xpathQuery8;
	}

	public String getXpathQuery9() {
		return xpathQuery9;
	}

	public void setXpathQuery9(String xpathQuery9) {
		this.xpathQuery9 = xpathQuery9;
	}
	
	public String getXpathQuery10() {
		return xpathQuery10;
	}

	public void setXpathQuery10(String xpathQuery10) {
		this.xpathQuery10 = xpathQuery10;
	}

	public Boolean getFailIfElementIsNotFull() {
		return failIfElementIsNotFull;
	}

	/**
	 * Stored as a Boolean object and unboxed in executeXPathQueries, where it is combined with
	 * hasEmptyResult.
	 */
	public void setFailIfElementIsNotFull(Boolean failIfElementIsNotFull) {
		this.failIfElementIsNotFull = failIfElementIsNotFull;
	}

	public Boolean getIgnoreNamespaces() {
		return ignoreNamespaces;
	}

	public void setIgnoreNamespaces(Boolean ignoreNamespaces) {
		this.ignoreNamespaces = ignoreNamespaces;
	}


	/**
	 * Returns null before the first call to execute, and otherwise reflects only the most recent
	 * run.
	 */
	public Boolean getHasEmptyResult() {
		return hasEmptyResult;
	}

	/**
	 * Holds "" when the first query slot is null or the main query matched nothing. Otherwise it
	 * holds the query's value or the configured default.
	 */
	public String getXpathResult1() {
		return xpathResult1;
	}

	public String getXpathResult2() {
		return xpathResult2;
	}

	public String getXpathResult3() {
		return xpathResult3;
	}

	public String getXpathResult4() {
		return xpathResult4;
	}

	public String getXpathResult5() {
		return xpathResult5;
	}

	public String getXpathResult6() {
		return xpathResult6;
	}

	public String getXpathResult7() {
		return xpathResult7;
	}

	public String getXpathResult8() {
		return xpathResult8;
	}

	public String getXpathResult9() {
		return xpathResult9;
	}

	public String getXpathResult10() {
		return xpathResult10;
	}

	/**
	 * Returns the list built during the most recent run itself, so callers see it as it stands. It
	 * is null until execute has run.
	 */
	public List<String> getEmptyResultQueries() {
		return emptyResultQueries;
	}

}
