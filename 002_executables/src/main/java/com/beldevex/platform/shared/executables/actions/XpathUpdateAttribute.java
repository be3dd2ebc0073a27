/*
 * Sets the value of a named attribute on elements picked by an XPath query in an XML file and
 * writes the document back to the same path. execute checks the file and the attribute name,
 * parses with external entities and external DTD loading turned off, and evaluates the query as a
 * node set. It then calls updateAttribute on the first match, the last match or every match,
 * according to updateMethod. updateAttribute only replaces an attribute that already exists, so a
 * chosen match that lacks it makes the run fail. The file is rewritten only after every chosen
 * update has passed.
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@ActionDescriptor(name = "Update an XML attribute using XPath", description = "This step updates the specified attribute's value on the selected XML Element by XPath query."
		,category="XML")
public class XpathUpdateAttribute extends Action
{
	private static final long serialVersionUID = -6177509527720512594L;

	/**
	 * Used both to read the document and as the destination of the rewrite.
	 */
	@ParameterDescriptor(description = "The path to the XML file to perform the operation on.", nullable = false, out = false, order = 1)
	private String XMLFilePath;

	@ParameterDescriptor(description = "The XPath query to select the element that the specified attribute will be inserted to.", nullable = false, out = false, order = 2)
	private String XPathQuery;

	/**
	 * Matched against each element's attributes by node name; an empty value is rejected right
	 * after the file-exists check.
	 */
	@ParameterDescriptor(description = "The name of the XML attribute to update.", nullable = false, out = false, order = 3)
	private String XMLAttributeName;
	
	@ParameterDescriptor(description = "The new value to set to the specified attribute.", nullable = false, out = false, order = 4)
	private String newXMLAttributeValue;

	/**
	 * Selects which matches receive the update when the query returns several nodes; with one
	 * match, all three modes act on that node.
	 */
	public static enum UpdateMode
	{
		UpdateFirst, UpdateLast, UpdateAll;
	}

	/**
	 * Output only: true means the attribute was replaced on every chosen element and the file was
	 * written.
	 */
	@ParameterDescriptor(description = "Indicates whether the XML attribute was updated.", in = false, out = true, order = 5)
	private boolean XMLAttributeFound = false;
	
	@ParameterDescriptor(description = "Indicates which action to take in case the XPath Query returns several elements: First element found, Last element found or all of the elements that were found.", defaultValueAsString ="UpdateFirst", out = false, order = 6)
	private UpdateMode updateMethod = UpdateMode.UpdateFirst;

	/**
	 * Controls both the parser's namespace handling and whether the XPath object gets a namespace
	 * context.
	 */
	@ParameterDescriptor(description = "Determines whether the XPath query will be namespace aware or not. When using a default namespace, please use the 'Default Namespace Prefix' parameter.", nullable=true, out = false, in = true, defaultValueAsString ="false", order = 7)
	private boolean isNamespaceAware = false;

	@ParameterDescriptor(description =
			"Prefix the default namespace will be mapped to. \nExample: if your xml looks like this: \n" +
			"<root xmlns=\"myuri\"><body>mybody</body></root>, \n" +
			"\nto retrieve the body tag you should set "+
			"\"default\" as 'Default Namespace prefix' and use the query "+
			"\"default:root/default:body\" to retrieve the body tag", nullable = true, out= false, in = true, order = 8)
	private String defaultNamespacePrefix = null;
	
	/**
	 * Hidden parameter listing the operating systems this action declares support for.
	 */
	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses =
	{ "Windows", "Linux" };

	/**
	 * Checks, parsing, query, update and serialization all happen before the single file write, so
	 * any early failure return leaves the file on disk as it was.
	 */
	public Result execute()
	{


		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try
		{
			File xfile = new File(this.XMLFilePath);
			if (!xfile.exists())
			{
				return XpathUtils.createFileNotExistsResult(this.XMLFilePath);
			}
			// An empty name is rejected before any parsing is done.
			if(this.XMLAttributeName.isEmpty())
			{
				String msg = "XMLAttributeName is empty";
				_log.error("XMLAttributeName is empty");
				return new BooleanResult(false, "XMLAttributeName is empty");
			}
			// Cleared after the input checks, so a reused instance that fails at a later stage
			// reports false instead of an earlier run's true.
			this.XMLAttributeFound = false;
			// need to drop any pretty printing 
	        dbf.setIgnoringElementContentWhitespace(true);
	        // do not resolve external entities
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        // Keeps the parser from fetching an external DTD; the DOCTYPE identifiers still reach
	        // the document and are copied to the output later.
	        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        if(this.isNamespaceAware)
	        {
	        	dbf.setNamespaceAware(true);
	        }
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document docu = null;
			try
			{
				// load the XML document
				docu = builder.parse(xfile);
			}
			catch (SAXParseException e)
			{
				return XpathUtils.logAndCreateParseErrorResult(e);
			}
			catch (SAXException ex)
			{
				return XpathUtils.logAndCreateSaxErrorResult(ex);
			}
			catch (IOException ex)
			{
				String msg = "IOException while parsing the XML file";
				_log.error(msg, ex);
				return new BooleanResult(false, msg, ex);
			}
			NodeList matchedNodes;

			try
			{
				XPath xpath = UtilsPack.getXpath();
				// The context is built from the parsed document and defaultNamespacePrefix, so it
				// must come after a successful parse.
				if(this.isNamespaceAware)
		        {
		        	NSContext nscontext = new NSContext(_log);
		        	nscontext.addAllPrefixes(docu, this.defaultNamespacePrefix);
		        	xpath.setNamespaceContext(nscontext);
		        }
		        
				matchedNodes = (NodeList) xpath.evaluate(XPathQuery, docu, XPathConstants.NODESET);
				
				// The output is set true only after the attribute was updated and the file saved.
			}

			catch (XPathExpressionException ex)
			{
				_log.error("Cannot complete xpath query operation", ex);
				Throwable rootCause = ActionsUtils.getRootCause(ex);
				return new BooleanResult(false, "The XPATH query " + this.XPathQuery + " is invalid: " + rootCause.getMessage(), ex);
			}

			_log.debug("Got results length" + matchedNodes.getLength());
			// An empty match is a failure, which lets the modes below use item(0) and
			// item(length-1) without a bounds check.
			if (matchedNodes.getLength() < 1)
			{

				String msg = "The xpath query "+this.XPathQuery+" on file "+this.XMLFilePath+ 
				     "return no nodes";
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			Attr attr = docu.createAttribute(this.XMLAttributeName);
			attr.setValue(this.newXMLAttributeValue);
			boolean success = false;
			String value_out = null;
			// Each mode delegates to updateAttribute. Its true result means the attribute existed
			// and was replaced with the attribute count unchanged.
			switch (this.updateMethod)
			{
			case UpdateFirst:
				success = this.updateAttribute(matchedNodes.item(0), this.XMLAttributeName, this.newXMLAttributeValue);
				break;
			case UpdateLast:
				success = this.updateAttribute(matchedNodes.item(matchedNodes.getLength()-1), this.XMLAttributeName, this.newXMLAttributeValue);
				break;
			case UpdateAll:
				_log.debug("UpdateAll "+matchedNodes.getLength());
				// Stops at the first element whose update fails. For example, if there are three
				// matches and the second lacks the attribute, the result names index 1, and the
				// first element's change stays in memory only, because nothing is written.
				for (int i = 0; i < matchedNodes.getLength(); i++)
				{
					success = this.updateAttribute(matchedNodes.item(i), this.XMLAttributeName, this.newXMLAttributeValue);
					if (!success)
					{
						String msg = UtilsPack.join(new String[] {
							"Attribute update failed of node at index  ", String.valueOf(i), " of the node list returned by the XPath"
						});
						_log.error(msg);
						return new BooleanResult(false, msg);
					}

				}
				break;
			}

			// Only the single-node modes can arrive here with false, since the UpdateAll loop
			// returns on its own failure.
			if (!success)
			{
				String msg = "Failed to update " + this.XMLFilePath + " make sure attribute name is valid when using the xpath query "
						+ this.XPathQuery;
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// Copies the DOCTYPE system and public identifiers, each only when present, so the
			// rewritten file keeps its DOCTYPE declaration.
			if (docu.getDoctype() != null)
			{

				if (docu.getDoctype().getSystemId() != null)
				{
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docu.getDoctype().getSystemId());

				}
				if (docu.getDoctype().getPublicId() != null)
				{
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docu.getDoctype().getPublicId());

				}
			}
			
			// The same encoding name is used for the output declaration and for writing the file,
			// so the bytes on disk match the declaration.
			String encoding = XpathUtils.getXmlEncoding(docu);
			transformer.setOutputProperty(OutputKeys.ENCODING,encoding);
			StreamResult result = new StreamResult(new StringWriter());
	        DOMSource source = new DOMSource(docu);
	        transformer.transform(source, result); 
	        String xmlString = result.getWriter().toString(); 
			
			// The serialized string replaces the file's contents; the found flag is set only after
			// this call returns.
			UtilsPack.setContents(new File(this.XMLFilePath), xmlString, encoding);
			this.XMLAttributeFound = true;

		}
		catch (Exception ex)
		{
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

		// Reached only after the file has been rewritten.
		return this.createResult();
	}

	/**
	 * Replaces an existing attribute on el with a new Attr holding attributevalue, and returns
	 * true when the element's attribute count is the same after the swap as before. A missing
	 * attribute is never added; the lookup returns false at once. el must be a node with an
	 * attribute map, that is, an element.
	 */
	private boolean updateAttribute(Node el, String attributename, String attributevalue) throws XPathExpressionException
	{
		int initial_attributes_length = el.getAttributes().getLength();
		_log.debug("Has attributes before update: "+initial_attributes_length);
		
		_log.debug("Looking for: "+attributename);
		
		// The lookup uses the attribute's node name, the same string the caller passed in.
		Node nd = el.getAttributes().getNamedItem(attributename);
		
		if(nd == null)
		{
			//attribute not found
			return false;
		}
		
		if(nd.getNodeType() == Node.ATTRIBUTE_NODE && nd.getNodeName().equals(attributename))
		{

	
			// The new attribute comes from the element's own document, which DOM requires before
			// setNamedItem will accept it.
			Attr attr = el.getOwnerDocument().createAttribute(attributename);
			
			attr.setValue(attributevalue);
			
			
			_log.debug("Attribute found, updating");
			
			// Removing and then adding brings the count back to its starting value, which the
			// return check below relies on.
			el.getAttributes().removeNamedItem(attributename);
			el.getAttributes().setNamedItem(attr);
		}
		
		
		int after_attributes_length = el.getAttributes().getLength();
		_log.debug("Has attributes after update: "+after_attributes_length);
		_log.debug("Has value after: "+el.getAttributes().getNamedItem(attributename).getNodeValue());
		
		// For example, take an element with id, name and type, and update name: the count is 3
		// before, 2 after the removal and 3 after setNamedItem, so 3 == 3 and the method returns
		// true.
		return (after_attributes_length==initial_attributes_length);

	}

	private Result createResult()
	{
		String msg = "Successfully updated XML file "+ this.XMLFilePath;
		_log.info(msg);
		return new BooleanResult(true, msg);
	}

	public String getXMLFilePath()
	{
		return this.XMLFilePath;
	}

	public void setXMLFilePath(String xMLFilePath)
	{
		this.XMLFilePath = xMLFilePath;
	}

	/**
	 * Accessors for the XPathQuery parameter, exposed under the XQuery name.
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

	public void setNewXMLAttributeValue(String newXMLAttributeValue)
	{
		this.newXMLAttributeValue = newXMLAttributeValue;
	}

	public String getNewXMLAttributeValue()
	{
		return this.newXMLAttributeValue;
	}

	public void setXMLAttributeFound(boolean XMLAttributeFound)
	{

		this.XMLAttributeFound = XMLAttributeFound;
	}

	public boolean isXMLAttributeFound()
	{
		return this.XMLAttributeFound;
	}

	/**
	 * Accessors for the updateMethod field, exposed under the UpdateMode name.
	 */
	public void setUpdateMode(UpdateMode insertMode)
	{
		this.updateMethod = insertMode;
	}

	public UpdateMode getUpdateMode()
	{
		return this.updateMethod;
	}

	/**
	 * @return true, iff the XPath query should be namespace aware
	 */
	public boolean isNamespaceAware()
	{
		return this.isNamespaceAware;
	}

	/**
	 * @param namespaceAware
	 *            is true, iff the XPath query should be namespace aware
	 */
	public void setNamespaceAware(boolean namespaceAware)
	{
		this.isNamespaceAware = namespaceAware;
	}

	/**
	 * @return the prefix that the default namespace (xmlns=...) should be mapped to
	 */
	public String getDefaultNamespacePrefix()
	{
		return this.defaultNamespacePrefix;
	}

	/**
	 * @param defaultNamespacePrefix
	 *          the prefix that the default namespace should be mapped to
	 */
	public void setDefaultNamespacePrefix(String defaultNamespacePrefix)
	{
		this.defaultNamespacePrefix = defaultNamespacePrefix;
	}
}
