/*
 * Removes a named attribute from the XML elements chosen by an XPath query and saves the file
 * again. execute parses the file into a DOM with external entities and external DTD loading turned
 * off, and optionally attaches a namespace context built from the document. It runs the query as a
 * node set and calls deleteAttribute on the first, last or every match. deleteAttribute reports
 * success by comparing the element's attribute count before and after removal. The DOM is
 * serialized back over the same path with its DOCTYPE identifiers and encoding, and
 * XMLAttributeFound becomes true only once that save has finished.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@ActionDescriptor(name = "Delete an XML attribute using XPath", description = "This step deletes an XML attribute selected by a XPath query. ", category = "XML")
public class XpathDeleteAttribute extends Action {
	private static final long serialVersionUID = -5874166388509459241L;

	@ParameterDescriptor(description = "The path to the XML file to perform the operation on.", out = false, nullable = false, order=1)
	private String XMLFilePath;

	@ParameterDescriptor(description = "The XPath query to select the element that the specified attribute will be deleted from.", out = false, nullable = false, order=2)
	private String XPathQuery;

	/**
	 * The name is looked up with getNamedItem, so it must match the attribute's name as written in
	 * the document, prefix included.
	 */
	@ParameterDescriptor(description = "The name of the XML attribute to delete.", out = false, nullable = false, order=3)
	private String XMLAttributeName;

	/**
	 * Picks which matched elements lose the attribute. For three matches, DeleteFirst uses index
	 * 0, DeleteLast uses index 2, and DeleteAll uses every index.
	 */
	public static enum DeleteMode {DeleteFirst, DeleteLast, DeleteAll};

	@ParameterDescriptor(description = "Indicates which action to take in case the XPath Query returns several elements: First element found, Last element found " +
			"or all of the elements that were found.", out = false, defaultValueAsString = "DeleteFirst",order=4)
	private DeleteMode deletionMethod = DeleteMode.DeleteFirst;
	
	@ParameterDescriptor(description = "Determines whether the XPath query will be namespace aware or not. " +
			"When using a default namespace, please use the 'Default Namespace Prefix' parameter.", 
			in = true, out = false, nullable=true, defaultValueAsString = "false",order=5)
	private boolean isNamespaceAware = false;
	    
	@ParameterDescriptor(description = "Prefix the default namespace will be mapped to. \n" + 
	    		"Example: if your xml looks like this: \n" +
	    		"<root xmlns=\"myuri\"><body>mybody</body></root>, \n\n" +
	    		"to retrieve the body tag you should set \"default\" as 'Default Namespace prefix' " +
	    		"and use the query \"default:root/default:body\" to retrieve the body tag", 
	    		in = true, out = false, nullable=true,order=6)
		private String defaultNamespacePrefix = null;
	
	@ParameterDescriptor(description = "Indicates whether the XML attribute was found and deleted.", in = false, out = true)
	private boolean XMLAttributeFound = false;

	/**
	 * Hidden descriptor listing the operating systems the action declares.
	 */
	@ParameterDescriptor(description = "List of supported OSes", hidden =true)
	private String[] oses = { "Windows","Linux" };

	public Result execute() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			File xfile = new File(XMLFilePath);
			// A missing file is reported before parsing, and the output flag keeps its previous
			// value in that case.
			if(!xfile.exists()) {
				return XpathUtils.createFileNotExistsResult(XMLFilePath);
			} else {
				// Cleared on each run so that an early failure never reports a previous success.
				XMLAttributeFound=false;

				dbf.setIgnoringElementContentWhitespace(true);
				// Do not resolve external entities or DTDs while parsing
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Namespace awareness must be set on the factory before parsing for prefixed query
				// names to match namespaced elements.
				if (isNamespaceAware) {
					dbf.setNamespaceAware(true);
				}
				DocumentBuilder builder = dbf.newDocumentBuilder();
				Document d = null;

				try {
					// SAXParseException is handled ahead of its superclass SAXException so that
					// parse errors get their own result.
					d = builder.parse(xfile);
				} catch (SAXParseException e) {
					return XpathUtils.logAndCreateParseErrorResult(e);
				} catch (SAXException ex) {
					return XpathUtils.logAndCreateSaxErrorResult(ex);
				} catch (IOException ex) {
					String msg = "IOException while parsing the XML file";
					_log.error("IOException while parsing the XML file", ex);
					return new BooleanResult(false,
							"IOException while parsing the XML file", ex);
				}

				NodeList matchedNodes = null;
				try {
					XPath xpath = UtilsPack.getXpath();
					if (isNamespaceAware) {
						NSContext nscontext = new NSContext(_log);
						// The context holds the document's prefixes plus the
						// defaultNamespacePrefix mapping, which lets queries address elements in a
						// default namespace.
						nscontext.addAllPrefixes(d, defaultNamespacePrefix);
						xpath.setNamespaceContext(nscontext);
					}
					
					matchedNodes = (NodeList) xpath.evaluate(XPathQuery, d,
							XPathConstants.NODESET);
					// This output is set true only after the attribute was removed and the file
					// saved.
				} catch (XPathExpressionException ex) {
					_log.error("Cannot complete xpath query operation", ex);
					// The root cause's message is shown because it usually names the actual
					// problem in the query.
					Throwable rootCause = ActionsUtils.getRootCause(ex);
					return new BooleanResult(false,	"The XPATH query " + XPathQuery
							+ " is invalid: " + rootCause.getMessage(), ex);
				}

				_log.debug("Got results length" + matchedNodes.getLength());
				// No matches means a failure, and the file is left unchanged.
				if (matchedNodes.getLength() < 1) {
					String msg = "The xpath query " + XPathQuery + " on file " + XMLFilePath
							+ "return no nodes";
					_log.error(msg);
					return new BooleanResult(false,
							msg);
				}

				boolean success = false;

				switch(deletionMethod) {
				case DeleteFirst:
				{
					_log.debug("DeleteFirst " + matchedNodes.item(0).getNodeName());
					// For DeleteFirst and DeleteLast, a missing attribute returns false and is
					// reported by the generic check after the switch.
					success = deleteAttribute(matchedNodes.item(0), XMLAttributeName);
					break;
				}
				case DeleteLast:
				{
					_log.debug("DeleteLast " + matchedNodes.item(matchedNodes.getLength() - 1).getNodeName());
					success = deleteAttribute(matchedNodes.item(matchedNodes.getLength() - 1), XMLAttributeName);
					break;
				}
				case DeleteAll:
				{
					_log.debug("DeleteAll " + matchedNodes.getLength());
					// Every match must carry the attribute. If the one at index i lacks it, the
					// run stops with a message naming i and the file is not saved, although
					// earlier matches already lost the attribute in memory.
					for (int i = 0; i < matchedNodes.getLength(); i++) {
						success = deleteAttribute(matchedNodes.item(i), XMLAttributeName);
						if (!success) {
							String msg = UtilsPack.join("Attribute ", XMLAttributeName, 
									" was not found in node at index ", String.valueOf(i));
							_log.error(msg);
							return new BooleanResult(false, msg);
						}
					}
				}
				}
				// Reached with success false only from DeleteFirst or DeleteLast.
				if (!success) {
					String msg = UtilsPack.join("Attribute ", XMLAttributeName, " was not found");
					_log.error(msg);
					return new BooleanResult(false, msg);
				}

				// The identity transformer writes out the whole modified DOM with indentation. The
				// DOCTYPE identifiers are copied into its output properties so that the
				// declaration survives the rewrite.
				Transformer transformer = TransformerFactory.newInstance()
						.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");

				if (d.getDoctype() != null) {
					if (d.getDoctype().getSystemId() != null)
						transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, d.getDoctype().getSystemId());
					if (d.getDoctype().getPublicId() != null)
						transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, d.getDoctype().getPublicId());
				}

				// One encoding value drives both the XML declaration and the bytes written, so
				// they stay consistent.
				String encoding = XpathUtils.getXmlEncoding(d);
				transformer.setOutputProperty(OutputKeys.ENCODING,  encoding);
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(d);
				transformer.transform(source, result);
				// Serialization happens in memory first, so a transform error leaves the original
				// file untouched.
				String xmlString = result.getWriter().toString();

				UtilsPack.setContents(new File(XMLFilePath),
						xmlString, encoding);
				XMLAttributeFound = true;

			}
		} catch (Exception ex) {
			// Any other error, including from parser setup, serialization or writing the file,
			// becomes a false result carrying the exception.
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}
		return createResult();
	}

	/**
	 * Returns true only when the element's attribute count dropped. For example, an element with 3
	 * attributes that loses the named one goes from 3 to 2, so the result is true. When the named
	 * attribute is absent the method returns false at once. For a node that is not an element, DOM
	 * supplies no attribute map, and the resulting exception ends in the outer catch as a failure
	 * result.
	 */
	private boolean deleteAttribute(Node el, String attributename)
			throws XPathExpressionException {
		int initial_attributes_length = el.getAttributes()
				.getLength();
		_log.debug("Has attributes before removal: "
				+ initial_attributes_length);
		_log.debug("Looking for: " + attributename);
		Node nd = el.getAttributes().getNamedItem(attributename);
		if(nd == null) return false;
		// The type and name are checked again before removeNamedItem, so only an attribute with
		// exactly this name is removed.
		if (nd.getNodeType() == Node.ATTRIBUTE_NODE
				&& nd.getNodeName().equals(attributename)) {
			_log.debug("Attribute found, removing");
			el.getAttributes()
					.removeNamedItem(attributename);
		}
		int after_attributes_length = el.getAttributes()
				.getLength();
		_log.debug("Has attributes after removal: "
				+ after_attributes_length);
		// The count comparison, not the removal call, decides success, so a removal that leaves
		// the map unchanged counts as not found.
		return after_attributes_length < initial_attributes_length;
	}

	private Result createResult() {
		String msg = "Successfully deleted attribute " + XMLAttributeName
				+ " in file " + XMLFilePath;
		_log.info(msg);

		return new BooleanResult(true, msg);
	}

	public String getXMLFilePath() {
		return XMLFilePath;
	}

	public void setXMLFilePath(String XMLFilePath) {
		this.XMLFilePath = XMLFilePath;
	}

	/**
	 * Accessors for the XPathQuery field, exposed under the name XQuery.
	 */
	public String getXQuery() {
		return XPathQuery;
	}

	public void setXQuery(String xQuery) {
		this.XPathQuery = xQuery;
	}

	public void setXMLAttributeFound(boolean XMLAttributeFound) {
		this.XMLAttributeFound = XMLAttributeFound;
	}

	public boolean isXMLAttributeFound() {
		return XMLAttributeFound;
	}

	public void setDeletionMethod(DeleteMode insertMode){
		this.deletionMethod = insertMode;
	}

	public DeleteMode getDeletionMethod(){
		return this.deletionMethod;
	}

	public String getXMLAttributeName() {
		return XMLAttributeName;
	}

	public void setXMLAttributeName(String XMLAttributeName) {
		this.XMLAttributeName = XMLAttributeName;
	}

	public boolean isNamespaceAware() {
		return isNamespaceAware;
	}

	public void setNamespaceAware(boolean namespaceAware) {
		this.isNamespaceAware = namespaceAware;
	}

	public String getDefaultNamespacePrefix() {
		return defaultNamespacePrefix;
	}

	public void setDefaultNamespacePrefix(String defaultNamespacePrefix) {
		this.defaultNamespacePrefix = defaultNamespacePrefix;
	}
}
