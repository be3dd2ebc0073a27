/*
 * Parses XML from a file path or a literal string once, selects the loop's target elements with
 * the main XPath, and precomputes for each element its serialized XML, ten inner-query results and
 * an empty-result flag. The per-element data lives in three index-aligned lists.
 * processPreEvaluator copies one entry of those lists into the output fields, chosen by the
 * 1-based iteration counter. Until the lists exist, getIterCounter and getMaxNumberOfIterations
 * both report 1, so the first execute always runs initialization. hasEmptyResult and
 * emptyResultQuery are also written by runElementQuery while initialization runs, and later
 * overwritten per iteration.
 */
package com.beldevex.platform.shared.executables.actions.loops;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.xml.XmlNamespaceUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultCDATA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlLoopPreEvaluator extends LoopPreEvaluator { 
	
	private static Logger _log = LoggerFactory.getLogger(XmlLoopPreEvaluator.class);

	private static final long serialVersionUID = 926235987905852279L;	
	
	/**
	 * If a file exists at this path it is read as a file; otherwise the value itself is parsed as
	 * XML text.
	 */
	@ParameterDescriptor(name="XML Content/ File Path", description = "XML content or file name", out = false, in = true, nullable = false, order=1)
	private String xmlContent;
	
	@ParameterDescriptor(description = "Xpath to the loop target elements", out = false, in = true, nullable = false, order=2)
	private String xpathMainQuery;
	
	/**
	 * Substituted only for a configured inner query that matches nothing; an unset (null) query
	 * yields null instead.
	 */
	@ParameterDescriptor(description = "The default value for any inner query result (default value is empty string)", out = false, in = true, nullable = true, defaultValueAsString = "Empty String", order=3)
	private String defaultEmptyQueryResult = "";
	
	@ParameterDescriptor(description = "Xpath query 1 ", out = false, in = true, nullable = true, order=4)
	private String xpathQuery1;
	
	@ParameterDescriptor(description = "Xpath query 2 ", out = false, in = true, nullable = true, order=5)
	private String xpathQuery2;
	
	@ParameterDescriptor(description = "Xpath query 3 ", out = false, in = true, nullable = true, order=6)
	private String xpathQuery3;
	
	@ParameterDescriptor(description = "Xpath query 4 ", out = false, in = true, nullable = true, order=7)
	private String xpathQuery4;
	
	@ParameterDescriptor(description = "Xpath query 5 ", out = false, in = true, nullable = true, order=8)
	private String xpathQuery5;
	
	@ParameterDescriptor(description = "Xpath query 6 ", out = false, in = true, nullable = true, order=9)
	private String xpathQuery6;
	
	@ParameterDescriptor(description = "Xpath query 7 ", out = false, in = true, nullable = true, order=10)
	private String xpathQuery7;
	
	@ParameterDescriptor(description = "Xpath query 8 ", out = false, in = true, nullable = true, order=11)
	private String xpathQuery8;
	
	@ParameterDescriptor(description = "Xpath query 9 ", out = false, in = true, nullable = true, order=12)
	private String xpathQuery9;
	
	@ParameterDescriptor(description = "Xpath query 10 ", out = false, in = true, nullable = true, order=13)
	private String xpathQuery10;
	
	/**
	 * Checked once per element during initialization, after all ten queries have run, so the loop
	 * fails on the first element with any empty query.
	 */
	@ParameterDescriptor(description = "Fail this loop if one of the requested queries does not return a value", out = false, in = true, nullable = true, defaultValueAsString = "False", order=20)
	private Boolean failIfElementIsNotFull = false;
	
	/**
	 * True strips namespaces so unprefixed XPath matches; false reparses the document with its own
	 * prefix-to-URI map registered for XPath, so prefixes used in the document resolve in queries.
	 */
	@ParameterDescriptor(description = "Ignore XML namespaces, when set to True, Xpath can be written without the namespace prefix. If set to False - Do NOT use the default namespace within the target XML", out = false, in = true, nullable = true, defaultValueAsString = "True", order=21)
	private Boolean ignoreNamespaces = true;
	
	@ParameterDescriptor(description = "The current iteration element in string format", out = true, in = false, order=1)
	private String iterationElement;
	@ParameterDescriptor(description = "The total number of elements", out = true, in = false)
	private Integer numberOfElements;
	/**
	 * Used as a scratch flag by runElementQuery during initialization, then reset per iteration
	 * from isEmptyResultsLists.
	 */
	@ParameterDescriptor(description = "Whether one of this iteration queries returned empty result", out = true, in = false)
	private Boolean hasEmptyResult;

	@ParameterDescriptor(description = "xpath result 1", out = true, in = false, order=1)
	private String xpathResult1;
	@ParameterDescriptor(description = "xpath result 2", out = true, in = false, order=2)
	private String xpathResult2;
	@ParameterDescriptor(description = "xpath result 3", out = true, in = false, order=3)
	private String xpathResult3;
	@ParameterDescriptor(description = "xpath result 4", out = true, in = false, order=4)
	private String xpathResult4;
	@ParameterDescriptor(description = "xpath result 5", out = true, in = false, order=5)
	private String xpathResult5;
	@ParameterDescriptor(description = "xpath result 6", out = true, in = false, order = 6)
	private String xpathResult6;
	@ParameterDescriptor(description = "xpath result 7", out = true, in = false, order = 7)
	private String xpathResult7;
	@ParameterDescriptor(description = "xpath result 8", out = true, in = false, order = 8)
	private String xpathResult8;
	@ParameterDescriptor(description = "xpath result 9", out = true, in = false, order = 9)
	private String xpathResult9;
	@ParameterDescriptor(description = "xpath result 10", out = true, in = false, order = 10)
	private String xpathResult10;
	
	/**
	 * Null until initXmlLoop runs; its null state is what makes getIterCounter and
	 * getMaxNumberOfIterations report 1.
	 */
	private List<String> elements;
	/**
	 * One inner list per element, aligned by index with elements; each has exactly ten entries,
	 * query N at position N-1.
	 */
	private List<List<String>> resultsLists;
	private List<Boolean> isEmptyResultsLists;
	
	/**
	 * Holds the last query of the current element that came back empty; read only to build the
	 * failure message.
	 */
	private String emptyResultQuery;
	
	@Override
	public Result execute() { //extended to init the list
		// Because getIterCounter forces 1 while elements is null, this branch is always taken on
		// the first call, before any element data exists.
		if (getIterCounter() == 1) {
			Result res = initXmlLoop();
			if (res != null) {
				elements = null;
				resultsLists = null;
				isEmptyResultsLists = null;
				return res;
			}
		}
		
		return super.execute();
	}
	
	@Override
	protected Result processPreEvaluator() {
		// The counter is 1-based and the lists 0-based, so iteration 1 reads index 0 and iteration
		// 3 reads index 2.
		int index = getIterCounter() - 1 ;
		setOutputValues(index);
		return super.processPreEvaluator();
	}
	
	Result initXmlLoop() { 
		// External DTD declarations are left out of the parsed document, while internal ones are
		// kept.
		SAXReader reader = new SAXReader();
		reader.setIncludeExternalDTDDeclarations(false);
		reader.setIncludeInternalDTDDeclarations(true);
		// resolve every external entity to empty content so no external resources are read
		reader.setEntityResolver(new EntityResolver() {
		     @Override
		     public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
		              IOException {
		         return new InputSource(new StringReader(""));
		     }
		 });

		Document document = null;
		try {
			// The first parse is needed in both modes: either to strip namespaces in place or to
			// collect the namespace map for the second parse.
			document = readMainXmlContent(reader);
			if (ignoreNamespaces) {
				XmlNamespaceUtils.removeAllNamespaces(document);
			} else {
				// The namespaces come from the first parse; reading again with a factory that
				// holds them lets XPath prefixes resolve, so in this mode the content is parsed
				// twice.
				Map<String, String> namespaces = XmlNamespaceUtils.getAllNamespaces(document);		
				DocumentFactory factory = new DocumentFactory();
				factory.setXPathNamespaceURIs(namespaces); 	 
				reader.setDocumentFactory(factory);
				document = readMainXmlContent(reader);
			}
					
		} catch (DocumentException e) {
			_log.error("Error while reading file or parsing XML (File might be missing)", e);
			throw new RuntimeException(" <br/> Can't find target file or parse target xml");
		}
		
		// numberOfElements counts every selected node, but only Element nodes are stored below.
		// Selecting two elements and one attribute gives numberOfElements 3 but only 2 iterations.
		List list = document.selectNodes(xpathMainQuery);
		if (list == null) {
			throw new RuntimeException(" <br/> Xml loop initialization failed, couldn't find Xpath Main Query ");
		}
		numberOfElements = list.size();
		elements = new ArrayList<>();
		resultsLists = new ArrayList<>();
		isEmptyResultsLists = new ArrayList<>();
		for (Object obj : list) {
			if (obj instanceof Element) {
				Element element = (Element)obj;
				elements.add(element.asXML());
				
				// Both side-channel fields are reset before the ten queries, so the flag and the
				// failing query reflect this element only.
				hasEmptyResult = false;
				emptyResultQuery = "";
				// Inserting at explicit positions 0 to 9 in order fixes each query's slot, even
				// when a query is unset and contributes null.
				List<String> iterationResultList = new ArrayList<String>(10);
				iterationResultList.add(0, runElementQuery(element, xpathQuery1));
				iterationResultList.add(1, runElementQuery(element, xpathQuery2));
				iterationResultList.add(2, runElementQuery(element, xpathQuery3));
				iterationResultList.add(3, runElementQuery(element, xpathQuery4));
				iterationResultList.add(4, runElementQuery(element, xpathQuery5));
				iterationResultList.add(5, runElementQuery(element, xpathQuery6));
				iterationResultList.add(6, runElementQuery(element, xpathQuery7));
				iterationResultList.add(7, runElementQuery(element, xpathQuery8));
				iterationResultList.add(8, runElementQuery(element, xpathQuery9));
				iterationResultList.add(9, runElementQuery(element, xpathQuery10));

				isEmptyResultsLists.add(hasEmptyResult);
				resultsLists.add(iterationResultList);
				// The element's data is recorded before the check, so the exception carries the
				// last empty query. If queries 2 and 5 are empty, query 5 is named.
				if (failIfElementIsNotFull && hasEmptyResult) {
					String description = "<br/> Xml loop failed, since one of it's elements does not contain all requested queries. <br/> the query - [" 
									+ emptyResultQuery + "] did not return a result" 
									+ " <br/> (configure this behavior using the loop's 'Fail If Element Is Not Full' field)";									
					throw new RuntimeException(description);
				}
				
			} else {
				// Non-element matches such as attributes or text nodes are skipped, so they get no
				// iteration.
				_log.warn("Xml Loop Main query result list contained a non-element object - [" + obj.toString() +"]");
			}
		}
		return null;
	}
	
	private Document readMainXmlContent( SAXReader reader ) throws DocumentException {
		// The existence check alone decides between file and string input; no other validation is
		// done on the value.
		File xmlFile = new File(xmlContent);
		if (xmlFile.exists()){
			_log.info("initializing xml loop from file ["+ xmlFile +"]");
			return reader.read(xmlFile);
		} else {
			_log.info("initializing xml loop from input string");
			return reader.read(new java.io.StringReader(xmlContent));
		}	
	}
	
	private void setOutputValues(int index) {
		// Guards against reading output before initialization, or past the end of the element
		// list.
		if (elements == null) {
			throw new IllegalStateException("No elements were initiated.");
		}
		if (elements.size() <= index) {
			throw new IllegalStateException("Elements count is less than the given index.");
		}
		
		iterationElement = elements.get(index);
		
		List<String> iterationResults = resultsLists.get(index);
		xpathResult1 = iterationResults.get(0);
		xpathResult2 = iterationResults.get(1);
		xpathResult3 = iterationResults.get(2);
		xpathResult4 = iterationResults.get(3);
		xpathResult5 = iterationResults.get(4);
		xpathResult6 = iterationResults.get(5);
		xpathResult7 = iterationResults.get(6);
		xpathResult8 = iterationResults.get(7);
		xpathResult9 = iterationResults.get(8);
		xpathResult10 = iterationResults.get(9);
				
		hasEmptyResult = isEmptyResultsLists.get(index);
	}
	
	/**
	 * An unset query returns null and leaves the empty flags untouched. A query whose trimmed text
	 * ends with text() concatenates every match; any other query keeps only the first match.
	 * Attributes and CDATA contribute their string value, and other nodes their serialized XML.
	 * For example, on <e><i>a</i><i>b</i></e>, "i/text()" yields "ab", while "i" yields "<i>a</i>"
	 * and logs a warning.
	 */
	@SuppressWarnings("rawtypes")
    private String runElementQuery(Element element, String xpathQuery) {
		String result = null;
		if (xpathQuery != null) {
			boolean stopAfterFirstResult = true;
			String textSign = "text()";
			// The trimmed copy is used only for the suffix test; the untrimmed query is what gets
			// evaluated.
			String curDebugText = xpathQuery.trim();
			if (curDebugText.endsWith(textSign)) {
				stopAfterFirstResult = false;
			}
			
			List resultList = element.selectNodes(xpathQuery);
			if (resultList != null && resultList.size() > 0) {
				StringBuilder resultStrBuilder = new StringBuilder();
				for (Object obj : resultList) {
					if (obj instanceof DefaultAttribute) {
						String value = ((Node) obj).getStringValue();
						resultStrBuilder.append(value);
					} else if (obj instanceof DefaultCDATA) {
						String value = ((DefaultCDATA) obj).getStringValue();
						resultStrBuilder.append(value);
					} else if (obj instanceof Node) {
						String value = ((Node) obj).asXML();
						resultStrBuilder.append(value);
					} else if (obj instanceof String) {
						resultStrBuilder.append((String) obj);
					}
					if (stopAfterFirstResult) {
						break;
					}
				}
				result = resultStrBuilder.toString();
				
				// The warning fires only in first-match mode when matches were dropped, never for
				// text() queries.
				if (resultList.size() > 1 && stopAfterFirstResult) {
					_log.warn("runElementQuery with the query -[" + xpathQuery + "] returned more the one element." +
							  "The first element will be returned as result, and the rest will be ignored");
				}
			} else {
				// A null or empty match list marks this element as having an empty result and
				// returns the configured default.
				hasEmptyResult = true;
				emptyResultQuery = xpathQuery;
				result = defaultEmptyQueryResult;
			}
		}
		return result;
	}
	
	@Override
	public int getMaxNumberOfIterations() {
		// Reporting one iteration before initialization lets the first execute run so that
		// initXmlLoop can build the real list.
		if (elements == null) {
			return 1;
		}
		return elements.size();
	}
	
	@Override
	public int getIterCounter() {
		// Forcing 1 here is what makes the first execute take the initialization branch.
		if (elements == null) {
			return 1;
		}
		return super.getIterCounter();
	}

	public List<String> getElements() {
		return elements;
	}

	/**
	 * Replacing this list changes the iteration count; setOutputValues indexes resultsLists and
	 * isEmptyResultsLists by the same position, so those lists must stay the same length.
	 */
	public void setElements(List<String> elements) {
		this.elements = elements;
	}

	public List<List<String>> getResultsLists() {
		return resultsLists;
	}

	/**
	 * Each inner list must hold ten entries, since setOutputValues reads positions 0 through 9
	 * without checks.
	 */
	public void setResultsLists(List<List<String>> resultsLists) {
		this.resultsLists = resultsLists;
	}
	
	@Override
	protected String getLoopType() {
		// Label the base class uses for this loop kind.
		return "Xml";
	}

	public String getXmlContent() {
		return xmlContent;
	}

	/**
	 * Read only when initXmlLoop parses the input, through readMainXmlContent.
	 */
	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}

	public String getXpathMainQuery() {
		return xpathMainQuery;
	}

	/**
	 * Evaluated against the whole document, while the numbered queries are evaluated relative to
	 * each selected element.
	 */
	public void setXpathMainQuery(String xpathMainQuery) {
		this.xpathMainQuery = xpathMainQuery;
	}

	public String getDefaultEmptyQueryResult() {
		return defaultEmptyQueryResult;
	}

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

	public Boolean getFailIfElementIsNotFull() {
		return failIfElementIsNotFull;
	}

	public void setFailIfElementIsNotFull(Boolean failIfElementIsNotFull) {
		this.failIfElementIsNotFull = failIfElementIsNotFull;
	}

	public String getIterationElement() {
		return iterationElement;
	}

	public void setIterationElement(String iterationElement) {
		this.iterationElement = iterationElement;
	}

	public Integer getNumberOfElements() {
		return numberOfElements;
	}

	public void setNumberOfElements(Integer numberOfElements) {
		this.numberOfElements = numberOfElements;
	}

	public Boolean getHasEmptyResult() {
		return hasEmptyResult;
	}

	public void setHasEmptyResult(Boolean hasEmptyResult) {
		this.hasEmptyResult = hasEmptyResult;
	}

	/**
	 * Output result fields are overwritten from resultsLists on every processPreEvaluator call, so
	 * values set here last only until the next iteration.
	 */
	public String getXpathResult1() {
		return xpathResult1;
	}

	public void setXpathResult1(String xpathResult1) {
		this.xpathResult1 = xpathResult1;
	}

	public String getXpathResult2() {
		return xpathResult2;
	}

	public void setXpathResult2(String xpathResult2) {
		this.xpathResult2 = xpathResult2;
	}

	public String getXpathResult3() {
		return xpathResult3;
	}

	public void setXpathResult3(String xpathResult3) {
		this.xpathResult3 = xpathResult3;
	}

	public Boolean getIgnoreNamespaces() {
		return ignoreNamespaces;
	}

	/**
	 * Consulted only inside initXmlLoop, when choosing between stripping namespaces and reparsing
	 * with a namespace map.
	 */
	public void setIgnoreNamespaces(Boolean ignoreNamespaces) {
		this.ignoreNamespaces = ignoreNamespaces;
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

	public String getXpathResult4() {
		return xpathResult4;
	}

	public void setXpathResult4(String xpathResult4) {
		this.xpathResult4 = xpathResult4;
	}

	public String getXpathResult5() {
		return xpathResult5;
	}

	public void setXpathResult5(String xpathResult5) {
		this.xpathResult5 = xpathResult5;
	}

	public String getXpathResult6() {
		return xpathResult6;
	}

	public void setXpathResult6(String xpathResult6) {
		this.xpathResult6 = xpathResult6;
	}

	public String getXpathResult7() {
		return xpathResult7;
	}

	public void setXpathResult7(String xpathResult7) {
		this.xpathResult7 = xpathResult7;
	}

	public String getXpathResult8() {
		return xpathResult8;
	}

	public void setXpathResult8(String xpathResult8) {
		this.xpathResult8 = xpathResult8;
	}

	public String getXpathResult9() {
		return xpathResult9;
	}

	public void setXpathResult9(String xpathResult9) {
		this.xpathResult9 = xpathResult9;
	}

	public String getXpathResult10() {
		return xpathResult10;
	}

	public void setXpathResult10(String xpathResult10) {
		this.xpathResult10 = xpathResult10;
	}
}
