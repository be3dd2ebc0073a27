/*
 * Runs an XPath query over an XML file and exposes the values of the matched nodes as outputs: the
 * full array, the first value and a found flag. execute parses the file without namespace
 * awareness, evaluates the query to a node list, and converts each node with getNodeValueAsString.
 * A query that matches nothing still gives a true result with a different message. A missing file,
 * a parse or I/O error, or an invalid query gives a false BooleanResult.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ActionsUtils;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
@ActionDescriptor(name = "Execute an XPath query (deprecated)", description = "This step executes the specified XPath query on the specified XML file, and returns the XML Elements Values.")
public class XpathQuery
  extends Action
{
  @ParameterDescriptor(description="The path to the XML file to perform the operation on.", nullable=false, out=false)
  private String XMLFilePath = null;
  @ParameterDescriptor(description="The XPath query to execute.", nullable=false, out=false)
  private String XPathQuery = null;
  /**
   * Copied from index 0 of XMLElementsValues and assigned only when at least one node matched.
   * Otherwise it keeps its earlier value, which starts as the empty string.
   */
  @ParameterDescriptor(description="The first value of the first XML Element returned by the exection of the specified XPath query", in=false, out=true)
  private String firstXMLElementValue = "";
  @ParameterDescriptor(description="Indicates whether any XML Elements were found.", in=false, out=true)
  private boolean XMLElementsWereFound = false;
  /**
   * Replaced only when at least one node matched. Otherwise it keeps its earlier contents, which
   * start as an empty array.
   */
  @ParameterDescriptor(description="An array of the values of the XML Elements returned by the execution of the specified XPath query.", in=false, out=true)
  private String[] XMLElementsValues = new String[0];
  @ParameterDescriptor(description="List of supported OSes", hidden=true)
  private String[] oses = { "Windows", "Linux" };
  private static final long serialVersionUID = -8601564163216455138L;
  
  public Result execute()
  {
    // Cleared before any work, so every exit path other than a successful match leaves it false.
    this.XMLElementsWereFound = false;
    try
    {
      File xfile = new File(this.XMLFilePath);
      if (!xfile.exists()) {
        return XpathUtils.createFileNotExistsResult(this.XMLFilePath);
      }
      // No namespace awareness is set here and no NamespaceContext is installed on the XPath.
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setIgnoringElementContentWhitespace(true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = dbf.newDocumentBuilder();
      // Parse failures are not caught on their own here. They reach the outer catch and produce
      // the generic "Exception occurred" result.
      Document docu = builder.parse(xfile);
      
      NodeList nodeList;
      try
      {
        nodeList = (NodeList)UtilsPack.getXpath().evaluate(this.XPathQuery, docu, XPathConstants.NODESET);
      }
      catch (XPathExpressionException ex)
      {
        this._log.error("Cannot complete xpath query operation", ex);
        Throwable rootCause = ActionsUtils.getRootCause(ex);
        return new BooleanResult(false, "The XPATH query " + this.XPathQuery + " is invalid: " + rootCause.getMessage(), ex);
      }
      int length = nodeList.getLength();
      this._log.debug("Got XMLElementsValues length" + length);
      
      // An empty node list is not an error. The method returns createResult, which reports success
      // with the no-elements message.
      this.XMLElementsWereFound = (length > 0);
      if (!this.XMLElementsWereFound) {
        return createResult();
      }
      // The array is sized to the match count, so entry i holds the value of nodeList.item(i).
      this.XMLElementsValues = new String[length];
      
      String additem = null;
      for (int i = 0; i < length; i++)
      {
        this._log.debug("Node " + nodeList.item(i));
        additem = getNodeValueAsString(nodeList.item(i));
        this.XMLElementsValues[i] = additem;
        this._log.debug("Adding : " + additem);
      }
      // Index 0 exists because length is at least 1 at this point.
      this.firstXMLElementValue = this.XMLElementsValues[0];
      this._log.debug("First result got : " + this.firstXMLElementValue);
    }
    catch (Exception ex)
    {
      String msg = "Exception occurred: " + ex.getMessage();
      this._log.error(msg, ex);
      return new BooleanResult(false, msg, ex);
    }
    return createResult();
  }
  
  /**
   * Converts one matched node to a string based on its DOM node type constant.
   */
  private String getNodeValueAsString(Node node)
  {
    this._log.debug("Got node name:" + node.getNodeName());
    this._log.debug("Got node type:" + node.getNodeType());
    int type = node.getNodeType();
    String value = null;
    switch (type)
    {
    // 2 is Node.ATTRIBUTE_NODE, whose node value is the attribute's value: id="7" gives "7".
    case 2: 
      value = node.getNodeValue();
      break;
    // 3 is TEXT_NODE and 9 is DOCUMENT_NODE, and both use getTextContent like the default. DOM
    // defines getTextContent as null for a document node, so a query of "/" stores null. An
    // element gives all its descendant text joined: <a>x<b>y</b></a> gives "xy".
    case 3: 
      value = node.getTextContent();
      break;
    case 9: 
      value = node.getTextContent();
      break;
    default: 
      value = node.getTextContent();
    }
    return value;
  }
  
  /**
   * Always returns true. Only the message shows whether anything matched.
   */
  private Result createResult()
  {
    String msg = this.XMLElementsWereFound ? "XPath query was a success" : "XPath query returned no XMLElementsValues";
    
    this._log.info(msg);
    return new BooleanResult(true, msg);
  }
  
  public String getXMLFilePath()
  {
    return this.XMLFilePath;
  }
  
  public void setXMLFilePath(String XMLFilePath)
  {
    this.XMLFilePath = XMLFilePath;
  }
  
  /**
   * Accessor for the XPathQuery field, exposed under the name XQuery.
   */
  public String getXQuery()
  {
    return this.XPathQuery;
  }
  
  public void setXQuery(String xQuery)
  {
    this.XPathQuery = xQuery;
  }
  
  public String[] getXMLElementsValues()
  {
    return this.XMLElementsValues;
  }
  
  public void setXMLElementsValues(String[] XMLElementsValues)
  {
    this.XMLElementsValues = XMLElementsValues;
  }
  
  public String getFirstXMLElementValue()
  {
    return this.firstXMLElementValue;
  }
  
  public void setFirstXMLElementValue(String firstXMLElementValue)
  {
    this.firstXMLElementValue = firstXMLElementValue;
  }
  
  public boolean isXMLElementsWereFound()
  {
    return this.XMLElementsWereFound;
  }
  
  public void setXMLElementsWereFound(boolean XMLElementsWereFound)
  {
    this.XMLElementsWereFound = XMLElementsWereFound;
  }
}
