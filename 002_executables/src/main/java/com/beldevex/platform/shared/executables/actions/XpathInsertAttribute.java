/*
 * Adds a named attribute with a given value to the nodes an XPath query selects in an XML file,
 * then writes the changed document back over the same file. execute parses the file into a DOM,
 * which can be namespace-aware, and evaluates the query to a node list. It then builds one Attr
 * and applies it to the first, the last or every match, as insertionMethod chooses. An insert
 * passes only if the node's attribute count grows by exactly one, and only then is
 * XMLAttributeFound set and the document serialised with its DOCTYPE identifiers and encoding.
 * Failures come back as a false BooleanResult instead of being thrown.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.xml.NSContext;
import com.beldevex.platform.shared.util.ActionsUtils;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@ActionDescriptor(name = "Insert an XML attribute using XPath", description = "This step insert the specified attribute in the element selected by the specified XPath query.", category = "XML")
public class XpathInsertAttribute
  extends Action
{
  private static final long serialVersionUID = -1190890434303762438L;
  @ParameterDescriptor(description="The path to the XML file to perform the operation on.", nullable=false, out=false, order=1)
  private String XMLFilePath;
  @ParameterDescriptor(description="The XPath query to select the element that the specified attribute will be inserted to.", nullable=false, out=false, order=2)
  private String XPathQuery;
  @ParameterDescriptor(description="The name of the XML attribute to insert.", nullable=false, out=false, order=3)
  private String XMLAttributeName;
  @ParameterDescriptor(description="The value to set to the inserted attribute.", nullable=false, out=false, order=4)
  private String XMLAttributeValue;
  public static enum InsertMode
  {
    InsertToFirst,  InsertToLast,  InsertToAll;
  }
  @ParameterDescriptor(description="Indicates which action to take in case the XPath Query returns several elements: First element found, Last element found or all of the elements that were found.", out=false, defaultValueAsString="InsertToFirst", order=5)
  private XpathInsertAttribute.InsertMode insertionMethod = XpathInsertAttribute.InsertMode.InsertToFirst;
  @ParameterDescriptor(description="Determines whether the XPath query will be namespace aware or not. When using a default namespace, please use the 'Default Namespace Prefix' parameter.", nullable=true, in=true, out=false, defaultValueAsString="false", order=6)
  private boolean isNamespaceAware = false;
  @ParameterDescriptor(description="Prefix the default namespace will be mapped to. \nExample: if your xml looks like this: \n<root xmlns=\"myuri\"><body>mybody</body></root>, \n\nto retrieve the body tag you should set \"default\" as 'Default Namespace prefix' and use the query \"default:root/default:body\" to retrieve the body tag", nullable=true, in=true, out=false, order=7)
  private String defaultNamespacePrefix = null;
  
  @ParameterDescriptor(description="If true, the default namespace won't be inserted into the document", in=true, out=false, order=9, defaultValueAsString="False")
  private boolean skipDefaultNamespace = false;
  
  @ParameterDescriptor(description="Indicates whether the XML attribute was inserted.", in=false, out=true, order=10)
  private boolean XMLAttributeFound = false;
  @ParameterDescriptor(description="List of supported OSes", hidden=true)
  private String[] oses = { "Windows", "Linux" };
  
  /**
   * Returns the success result from createResult only after the file has been rewritten. Every
   * earlier exit returns a result with false.
   */
  public Result execute()
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try
    {
      File xfile = new File(this.XMLFilePath);
      if (!xfile.exists()) {
        return XpathUtils.createFileNotExistsResult(this.XMLFilePath);
      }
      // Cleared for each run once the file is known to exist, so a run that fails later does not
      // report true from an earlier run.
      this.XMLAttributeFound = false;
      dbf.setIgnoringElementContentWhitespace(true);
      // These features turn off resolution of external general and parameter entities and the
      // loading of an external DTD during parsing.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // This must be set before newDocumentBuilder, because a builder takes the factory settings
      // it has when it is created.
      if (this.isNamespaceAware) {
        dbf.setNamespaceAware(true);
      }
      DocumentBuilder builder = dbf.newDocumentBuilder();
      Document docu = null;
      try
      {
        docu = builder.parse(xfile);
      }
      catch (SAXParseException e)
      {
        // SAXParseException is caught before its superclass SAXException, so malformed-content
        // errors get their own result from XpathUtils instead of the generic SAX one.
        return XpathUtils.logAndCreateParseErrorResult(e);
      }
      catch (SAXException ex)
      {
        return XpathUtils.logAndCreateSaxErrorResult(ex);
      }
      catch (IOException ex)
      {
        String msg = "IOException while parsing the XML file";
        this._log.error("IOException while parsing the XML file", ex);
        return new BooleanResult(false, "IOException while parsing the XML file", ex);
      }
      NodeList matchedNodes;
      try
      {
        XPath xpath = UtilsPack.getXpath();
        if (this.isNamespaceAware)
        {
          // The context is filled from the parsed document, so this step has to come after the
          // parse.
          NSContext nscontext = new NSContext(this._log);
          nscontext.addAllPrefixes(docu, this.defaultNamespacePrefix);
          xpath.setNamespaceContext(nscontext);
        }
        // The query is evaluated from the document root, and one that selects nothing gives an
        // empty list, not an exception. A query whose result is not a node-set, such as
        // count(//a), cannot be converted to NODESET and throws XPathExpressionException.
        matchedNodes = (NodeList)xpath.evaluate(this.XPathQuery, docu, XPathConstants.NODESET);
      }
      catch (XPathExpressionException ex)
      {
        this._log.error("Cannot complete xpath query operation", ex);
        // The root cause is used for the message because the thrown exception can wrap the parser
        // error that holds the useful text.
        Throwable rootCause = ActionsUtils.getRootCause(ex);
        return new BooleanResult(false, "The XPATH query " + this.XPathQuery + " is invalid: " + rootCause.getMessage(), ex);
      }
      this._log.debug("Got results length" + matchedNodes.getLength());
      // Unlike a plain query, zero matches counts as a failure here, since there is nothing to
      // insert into.
      if (matchedNodes.getLength() < 1)
      {
        String msg = "The xpath query " + this.XPathQuery + " on file " + this.XMLFilePath + "return no nodes";
        
        this._log.error(msg);
        return new BooleanResult(false, msg);
      }
      Attr attr = null;
      try
      {
        // One Attr is created from this document. createAttribute throws DOMException for a name
        // that is not a legal XML name, for example "1id", which starts with a digit.
        attr = docu.createAttribute(this.XMLAttributeName);
        attr.setValue(this.XMLAttributeValue);
      }
      catch (DOMException e)
      {
        String msg = "Error creating attribute from " + this.XMLAttributeName + " " + this.XMLAttributeValue;
        
        this._log.error(msg);
        return new BooleanResult(false, msg);
      }
      // An insert counts as successful only if the element's attribute count grew by one
      boolean success = false;
      // For example, an element with 2 attributes that gets a new name goes from 2 to 3 and
      // passes. If the name already exists, setNamedItem replaces its value, the count stays at 2,
      // and the insert is reported as failed.
      int attr_num_init = 0;
      int attr_num_after = 0;
      // Holds the first failure message in InsertToAll mode and stays null in the other modes.
      String msg = null;
      switch (this.insertionMethod)
      {
      case InsertToFirst: 
        // item(0) exists because empty lists returned earlier. A match that is not an element,
        // such as text, an attribute or the document, has a null attribute map, so these calls
        // throw NullPointerException and the outer catch reports it.
        this._log.debug("InsertToFirst " + matchedNodes.item(0).getNodeName());
        attr_num_init = matchedNodes.item(0).getAttributes().getLength();
        this._log.debug("Has attributes : " + attr_num_init);
        matchedNodes.item(0).getAttributes().setNamedItem(attr);
        attr_num_after = matchedNodes.item(0).getAttributes().getLength();
        this._log.debug("Has attributes : " + attr_num_after);
        
        // The pre-increment turns attr_num_init into the expected count before the comparison.
        success = ++attr_num_init == attr_num_after;
        break;
      case InsertToLast: 
        // The last index is getLength() - 1. With a single match this is the same node as
        // InsertToFirst.
        this._log.debug("InsertToLast " + matchedNodes.item(matchedNodes.getLength() - 1).getNodeName());
        attr_num_init = matchedNodes.item(matchedNodes.getLength() - 1).getAttributes().getLength();
        this._log.debug("Has attributes : " + attr_num_init);
        matchedNodes.item(matchedNodes.getLength() - 1).getAttributes().setNamedItem(attr);
        
        attr_num_after = matchedNodes.item(matchedNodes.getLength() - 1).getAttributes().getLength();
        this._log.debug("Has attributes : " + attr_num_after);
        
        success = ++attr_num_init == attr_num_after;
        break;
      case InsertToAll: 
        this._log.debug("InsertToAll " + matchedNodes.getLength());
        success = true;
        for (int i = 0; i < matchedNodes.getLength(); i++)
        {
          attr_num_init = matchedNodes.item(i).getAttributes().getLength();
          this._log.debug("Has attributes : " + attr_num_init);
          // Each node gets its own deep clone, because a DOM attribute can belong to only one
          // element at a time. Reusing attr would raise a DOMException on the second node.
          matchedNodes.item(i).getAttributes().setNamedItem(attr.cloneNode(true));
          
          attr_num_after = matchedNodes.item(i).getAttributes().getLength();
          this._log.debug("Has attributes : " + attr_num_after);
          
          // The AND means one failing node fails the whole run, but the loop still visits the
          // remaining nodes. The file is not written when success is false.
          success &= (++attr_num_init == attr_num_after);
          // Only the first failing index is kept. For matches 0, 1 and 2, where nodes 1 and 2
          // already carry the name, the message names index 1.
          if (attr_num_init != attr_num_after && msg == null) {
            msg = UtilsPack.join(new String[] { "Attribute was not added to the node at index  ", String.valueOf(i), " of the node list returned by the XPath" });
          }
        }
      }
      if (!success)
      {
        if (msg == null) {
          // First and Last modes reach this point with no message, so a generic one naming the
          // mode is built.
          msg = UtilsPack.join(new String[] { "Attribute was not added at ", this.insertionMethod.toString() });
        }
        this._log.error(msg);
        return new BooleanResult(false, msg);
      }
      this.XMLAttributeFound = true;
      
      // An identity transformer copies the changed DOM out unchanged apart from the output
      // properties set below.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty("indent", "yes");
      
      // Keep the original DOCTYPE declaration in the rewritten file
      if (docu.getDoctype() != null) {
      	// The identity transform does not emit the DOM's DocumentType node, so its identifiers are
      	// passed as output properties. Each one is set only when the original declared it.
      	if (docu.getDoctype().getSystemId() != null) {
      		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM , docu.getDoctype().getSystemId());
      	}
      	if (docu.getDoctype().getPublicId() != null) {
      		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC , docu.getDoctype().getPublicId());
      	}
      }
      
       // The same encoding goes into the written declaration and into the file write, so the two
       // agree.
       String encoding = XpathUtils.getXmlEncoding(docu);
       transformer.setOutputProperty("encoding", encoding);
       
       if (skipDefaultNamespace) {
       	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
       }
       
       // Serialising into memory first means a transform error exits through the catch before the
       // file is touched.
       StreamResult result = new StreamResult(new StringWriter());
       DOMSource source = new DOMSource(docu);
       transformer.transform(source, result);
       String xmlString = result.getWriter().toString();
       
       // This overwrites the source file in place with the serialised document.
       UtilsPack.setContents(new File(this.XMLFilePath), xmlString, encoding);
    }
    catch (Exception ex)
    {
      // Also catches ParserConfigurationException from an unsupported setFeature and any failure
      // while writing the file.
      String msg = "Exception occurred: " + ex.getMessage();
      this._log.error(msg, ex);
      return new BooleanResult(false, msg, ex);
    }
    return createResult();
  }
  
  private Result createResult()
  {
    String msg = "Successfully inserted attribute " + this.XMLAttributeName + " to file " + this.XMLFilePath;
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
  
  public void setXMLAttributeName(String XMLAttributeName)
  {
    this.XMLAttributeName = XMLAttributeName;
  }
  
  public String getXMLAttributeName()
  {
    return this.XMLAttributeName;
  }
  
  public void setXMLAttributeValue(String XMLAttributeValue)
  {
    this.XMLAttributeValue = XMLAttributeValue;
  }
  
  public String getXMLAttributeValue()
  {
    return this.XMLAttributeValue;
  }
  
  public void setXMLAttributeFound(boolean XMLAttributeFound)
  {
    this.XMLAttributeFound = XMLAttributeFound;
  }
  
  public boolean isXMLAttributeFound()
  {
    return this.XMLAttributeFound;
  }
  
  public void setInsertionMethod(XpathInsertAttribute.InsertMode insertionMethod)
  {
    this.insertionMethod = insertionMethod;
  }
  
  public XpathInsertAttribute.InsertMode getInsertionMethod()
  {
    return this.insertionMethod;
  }
  
  public boolean isNamespaceAware()
  {
    return this.isNamespaceAware;
  }
  
  public void setNamespaceAware(boolean namespaceAware)
  {
    this.isNamespaceAware = namespaceAware;
  }
  
  public String getDefaultNamespacePrefix()
  {
    return this.defaultNamespacePrefix;
  }
  
  public void setDefaultNamespacePrefix(String defaultNamespacePrefix)
  {
    this.defaultNamespacePrefix = defaultNamespacePrefix;
  }
}
