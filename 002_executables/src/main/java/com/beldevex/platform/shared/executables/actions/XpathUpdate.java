/*
 * Sets the text content of elements picked by an XPath query in an XML file and writes the changed
 * document back to the same path. execute parses the file with external entities and external DTD
 * loading turned off, evaluates the query as a node set (optionally namespace aware through
 * NSContext), then updates the first, last or every match according to updateMethod. Each update
 * is checked by comparing the node's text before and after, and the file is rewritten only once
 * every chosen update has passed that check. Failures at any stage come back as a false
 * BooleanResult rather than an exception.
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

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@ActionDescriptor(name = "Update an XML element using XPath", description = "This step updates the value of an XML Element selected by XPath query.",
		category="XML")
public class XpathUpdate extends Action
{
	private static final long serialVersionUID = 4083599947249076968L;

	/**
	 * Used both to read the document and as the destination of the rewrite, so the update happens
	 * in place.
	 */
	@ParameterDescriptor(description = "The path to the XML file to perform the operation on.", nullable = false, out = false, order = 1)
	private String XMLFilePath;

	@ParameterDescriptor(description = "The XPath query to select the element to update.", nullable = false, out = false, order = 2)
	private String XPathQuery;

	@ParameterDescriptor(description = "The new value to set to the XML Element.", nullable = false, out = false, order = 3)
	private String newXMLElementValue;

	/**
	 * Selects which matches execute changes when the query returns more than one node; with a
	 * single match, all three modes change that same node.
	 */
	public static enum UpdateMode
	{
		UpdateFirst, UpdateLast, UpdateAll;
	}

	/**
	 * Output only: set to true as soon as the query returns at least one node, even if the update
	 * or the write fails later.
	 */
	@ParameterDescriptor(description = "Indicates whether the XML Element was found.", in = false, out = true, order = 4)
	private boolean XMLElementWasFound = false;
	
	@ParameterDescriptor(description = "Indicates which action to take in case the XPath Query returns several elements: First element found, Last element found or all of the elements that were found.", defaultValueAsString ="UpdateFirst", out = false, order = 5)
	private UpdateMode updateMethod = UpdateMode.UpdateFirst;

	/**
	 * Drives both the parser's namespace handling and whether a namespace context is installed on
	 * the XPath object; a namespace context is only installed when this is true.
	 */
	@ParameterDescriptor(description = "Determines whether the XPath query will be namespace aware or not. When using a default namespace, please use the 'Default Namespace Prefix' parameter.", nullable=true, out = false, in = true, defaultValueAsString ="false", order = 6)
	private boolean isNamespaceAware = false;

	@ParameterDescriptor(description =
			"Prefix the default namespace will be mapped to. \nExample: if your xml looks like this: \n" +
			"<root xmlns=\"myuri\"><body>mybody</body></root>, \n" +
			"\nto retrieve the body tag you should set "+
			"\"default\" as 'Default Namespace prefix' and use the query "+
			"\"default:root/default:body\" to retrieve the body tag", nullable = true, out= false, in = true, order = 7)
	private String defaultNamespacePrefix = null;

	/**
	 * Hidden parameter listing the operating systems this action declares support for.
	 */
	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses =
	{ "Windows", "Linux" };
	
	/**
	 * Returns at the first failing stage with a false BooleanResult; every stage before the final
	 * write works on the in-memory document only, so those returns never touch the file on disk.
	 */
	public Result execute()
	{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try
		{
			File xfile = new File(this.XMLFilePath);
			// A nonexistent path is reported as a normal failure result instead of letting the
			// parser throw.
			if (!xfile.exists())
			{
				return XpathUtils.createFileNotExistsResult(this.XMLFilePath);
			}

			// Cleared on each run after the file check, so a reused instance does not report a
			// match left over from an earlier run.
			this.XMLElementWasFound = false;

			// need to drop any pretty printing 
	        dbf.setIgnoringElementContentWhitespace(true);
	        // do not resolve external entities
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        // Stops the parser from fetching an external DTD named in the DOCTYPE; the DOCTYPE
	        // node and its identifiers still end up on the document and are copied to the output
	        // further down.
	        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        // Follows the same flag as the XPath namespace context set up below, so the parsed
	        // nodes and the query agree on namespace handling.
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
				// XpathUtils logs the exception and builds the failure result; a parse error
				// carries its line and column when the parser knows them.
				return XpathUtils.logAndCreateParseErrorResult(e);
			}
			catch (SAXException ex)
			{
				return XpathUtils.logAndCreateSaxErrorResult(ex);
			}
			catch (IOException ex)
			{
				String msg = "The xpath query " + this.XPathQuery + " on file " + this.XMLFilePath + "return no nodes";
				_log.error(msg, ex);
				return new BooleanResult(false, msg, ex);
			}
			NodeList matchedNodes;

			try
			{
				XPath xpath = UtilsPack.getXpath();
				
		        // The context is built from the parsed document and defaultNamespacePrefix, so it
		        // can only be set up after parsing has succeeded.
		        if(this.isNamespaceAware)
		        {
		        	NSContext nscontext = new NSContext(_log);
		        	nscontext.addAllPrefixes(docu, this.defaultNamespacePrefix);
		        	xpath.setNamespaceContext(nscontext);
		        }
		        
				// NODESET makes evaluate return a NodeList of all matches; "first" and "last"
				// below refer to positions in this list.
				matchedNodes = (NodeList) xpath.evaluate(XPathQuery, docu, XPathConstants.NODESET);
				
				this.XMLElementWasFound = (matchedNodes.getLength()>0);
			}

			catch (XPathExpressionException ex)
			{
				_log.error("Cannot complete xpath query operation", ex);
				Throwable rootCause = ActionsUtils.getRootCause(ex);
				// The reported message comes from the innermost cause found by
				// ActionsUtils.getRootCause, not from the wrapping exception.
				return new BooleanResult(false, "The XPATH query " + this.XPathQuery + " is invalid: " + rootCause.getMessage(), ex);
			}

			_log.debug("Got results length " + matchedNodes.getLength());
			// An empty match is treated as a failure, so the modes below can index item(0) and
			// item(length-1) without a bounds check.
			if (matchedNodes.getLength() < 1)
			{
				String msg = "The xpath query "+this.XPathQuery+" on file "+this.XMLFilePath+ 
						     "return no nodes";
				_log.error(msg);
				return new BooleanResult(false, msg);
				
			}

			// Holds the outcome of the last before/after comparison made in the switch.
			boolean success = false;
			String value_out = null;
			switch (this.updateMethod)
			{
			case UpdateFirst:
				value_out = matchedNodes.item(0).getTextContent();
				// If the new value equals the current text, the saved before-value is altered so
				// the check at the end of the branch still sees a change. For example, with
				// current "5" and new "5": value_out becomes "5DIFF", the node stays "5", and
				// "5DIFF" differs from "5", so writing an unchanged value counts as success.
				if(this.newXMLElementValue.equals(value_out))
				{
					value_out = value_out + "DIFF";
				}
				_log.debug("UpdateToFirst before " + matchedNodes.item(0).getNodeName()+ " Value:"+value_out);
				// setTextContent replaces every child of the node, nested elements included, with
				// a single text node holding the new value.
				matchedNodes.item(0).setTextContent(this.newXMLElementValue);
				_log.debug("UpdateToFirst after " + matchedNodes.item(0).getNodeName()+ " Value:"+matchedNodes.item(0).getTextContent());
				// True when the text read back differs from the before-value, meaning the write
				// took effect.
				success = ! value_out.equals(matchedNodes.item(0).getTextContent());
				break;
			case UpdateLast:
				// The last match is at index length-1, which is valid because the list holds at
				// least one node.
				value_out = matchedNodes.item(matchedNodes.getLength()-1).getTextContent();
				if(this.newXMLElementValue.equals(value_out))
				{
					value_out = value_out + "DIFF";
				}
				_log.debug("UpdateToLast before " + matchedNodes.item(matchedNodes.getLength()-1).getNodeName()+ " Value:"+value_out);
				matchedNodes.item(matchedNodes.getLength() - 1).setTextContent(this.newXMLElementValue);
				_log.debug("UpdateToFirst after " + matchedNodes.item(matchedNodes.getLength()-1).getNodeName()+ " Value:"+matchedNodes.item(matchedNodes.getLength()-1).getTextContent());
				success = ! value_out.equals(matchedNodes.item(matchedNodes.getLength() - 1).getTextContent());
				break;
			case UpdateAll:
				_log.debug("UpdateToAll :" + matchedNodes.getLength());
				// Each node is updated and checked in turn. The first failed check returns at
				// once, and nodes already changed stay changed only in memory because the file is
				// written after the switch.
				for (int i = 0; i < matchedNodes.getLength(); i++)
				{
					value_out = matchedNodes.item(i).getTextContent();
					if(this.newXMLElementValue.equals(value_out))
					{
						value_out = value_out + "DIFF";
					}
					_log.debug("UpdateToAll before " + matchedNodes.item(i).getNodeName()+ " Value:"+value_out);
					matchedNodes.item(i).setTextContent(this.newXMLElementValue);
					_log.debug("UpdateToAll after " + matchedNodes.item(i).getNodeName()+ " Value:"+matchedNodes.item(i).getTextContent());
					success = ! value_out.equals(matchedNodes.item(i).getTextContent());
					if (!success)
					{
						String msg = UtilsPack.join(new String[] {
							"Update failed of node at index  ", String.valueOf(i), " of the node list returned by the XPath"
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
				String msg = UtilsPack.join(new String[] {
					"Update failed at  ", this.updateMethod.toString()
				});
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
			
			// The same encoding name goes into the output declaration and into the file write
			// below, so the bytes on disk match what the declaration says.
			String encoding = XpathUtils.getXmlEncoding(docu);
			transformer.setOutputProperty(OutputKeys.ENCODING,encoding);
			// The whole document is serialized to a string first, then written in one call to
			// UtilsPack.setContents.
			StreamResult result = new StreamResult(new StringWriter());
	        DOMSource source = new DOMSource(docu);
	        transformer.transform(source, result); 
	        String xmlString = result.getWriter().toString(); 
			
			UtilsPack.setContents(new File(this.XMLFilePath), xmlString, encoding);
			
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

	public void setNewXMLElementValue(String nodeAsString)
	{
		this.newXMLElementValue = nodeAsString;
	}

	public String getNewXMLElementValue()
	{
		return this.newXMLElementValue;
	}

	public void setXMLElementWasFound(boolean XMLElementWasFound)
	{

		this.XMLElementWasFound = XMLElementWasFound;
	}

	public boolean isXMLElementWasFound()
	{
		return this.XMLElementWasFound;
	}

	public void setUpdateMethod(UpdateMode updateMethod)
	{
		this.updateMethod = updateMethod;
	}

	public UpdateMode getUpdateMethod()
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
