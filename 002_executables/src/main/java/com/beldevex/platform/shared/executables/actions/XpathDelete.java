/*
 * Deletes XML elements chosen by an XPath query from a file on disk and saves the file again.
 * execute parses the file into a DOM with external entities and external DTD loading turned off.
 * It optionally attaches a namespace context built from the document, runs the query as a node set
 * and removes the first, last or every match from its parent node. The changed document is then
 * serialized in memory, keeping its DOCTYPE identifiers and encoding, and written back over the
 * same path. Each failure stage returns a false BooleanResult with its own message, and the file
 * is written only after every deletion has succeeded.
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

@ActionDescriptor(name = "Delete an XML element using XPath", description = "This step deletes an XML Element selected by a XPath query. ", category = "XML")
public class XpathDelete extends Action {
	private static final long serialVersionUID = -4052856779047194952L;
	
	@ParameterDescriptor(description = "The path to the XML file to perform the operation on.", out = false, nullable = false, order=1)
	private String XMLFilePath;

	@ParameterDescriptor(description = "The XPath query to select the element for deletion by.", out = false, nullable = false, order=2)
	private String XPathQuery;
	
    /**
     * Picks which matches are removed. For a query matching three nodes, DeleteFirst removes the
     * one at index 0, DeleteLast the one at index 2, and DeleteAll all three.
     */
    public static enum DeleteMode {DeleteFirst, DeleteLast, DeleteAll};

    @ParameterDescriptor(description = "Indicates which action to take in case the XPath Query returns several elements: First element found, Last element found " +
        "or all of the elements that were found.", out = false, defaultValueAsString = "DeleteFirst",order=3)
    private DeleteMode deletionMethod = DeleteMode.DeleteFirst;
    
    @ParameterDescriptor(description = "Determines whether the XPath query will be namespace aware or not. " +
        "When using a default namespace, please use the 'Default Namespace Prefix' parameter.", 
    		in = true, out = false, nullable=true, defaultValueAsString = "false",order=4)
	private boolean isNamespaceAware = false;
    
    @ParameterDescriptor(description = "Prefix the default namespace will be mapped to. \n" + 
    		"Example: if your xml looks like this: \n" +
    		"<root xmlns=\"myuri\"><body>mybody</body></root>, \n\n" +
    		"to retrieve the body tag you should set \"default\" as 'Default Namespace prefix' " +
    		"and use the query \"default:root/default:body\" to retrieve the body tag", 
    		in = true, out = false, nullable=true,order=5)
	private String defaultNamespacePrefix = null;

	/**
	 * Output parameter set from the query match count alone, so it can be true even when the
	 * deletion or the save later fails.
	 */
	@ParameterDescriptor(description = "Indicates whether the XML Element was found and deleted.", in = false, out = true)
	private boolean XMLElementFound = false;
	
	/**
	 * Hidden descriptor listing the operating systems the action declares.
	 */
	@ParameterDescriptor(description = "List of supported OSes", hidden =true)
	private String[] oses = { "Windows","Linux" };
	
	public Result execute() {
		try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        File xfile = new File(XMLFilePath);
            // A missing file is reported before any parser is created, and the output flag keeps
            // its previous value in that case.
            if(!xfile.exists()) {
                return XpathUtils.createFileNotExistsResult(XMLFilePath);
            } else {
            	// Reset on each run so that a reused instance does not report the previous run's
            	// match.
            	XMLElementFound=false;

                dbf.setIgnoringElementContentWhitespace(true);
                // Do not resolve external entities or DTDs while parsing
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Namespace awareness must be on while parsing for the prefixed names in the query
                // to match elements that are in a namespace.
                if (isNamespaceAware) {
                	dbf.setNamespaceAware(true);
                }
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document d = null;
                
                try {
                	// SAXParseException is caught before SAXException because it is a subclass.
                	// The narrower handler has to come first to produce the positional parse-error
                	// result.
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

				NodeList node = null;
				try {
					// With namespace awareness on, the context gets the document's prefixes plus
					// the mapping named by defaultNamespacePrefix, so a query like
					// "default:root/default:body" can match elements in a default namespace.
					XPath xpath = UtilsPack.getXpath();
					if (isNamespaceAware) {
						NSContext nscontext = new NSContext(_log);
						nscontext.addAllPrefixes(d, defaultNamespacePrefix);
						xpath.setNamespaceContext(nscontext);
					}
					
					// Evaluating as NODESET makes a query that returns a number, string or boolean
					// fail with XPathExpressionException, which is reported as an invalid query.
					node = (NodeList) xpath.evaluate(XPathQuery, d, XPathConstants.NODESET);
					XMLElementFound = (node.getLength() > 0);
				} catch (XPathExpressionException ex) {
					_log.error("Cannot complete xpath query operation", ex);
					// The message uses the root cause's text, which usually says more than the
					// wrapping XPath exception.
					Throwable rootCause = ActionsUtils.getRootCause(ex);
					return new BooleanResult(false,	"The XPATH query " + XPathQuery
					+ " is invalid: " + rootCause.getMessage(),ex);
				}
				
				_log.debug("Got results length" + node.getLength());
				// An empty match is a failure, and the file is left unchanged.
				if (node.getLength() < 1) {
					String msg = "The xpath query " + XPathQuery + " on file " + XMLFilePath
							+ "return no nodes";
					_log.error(msg);
					return new BooleanResult(false,
							msg);
				}

				Node n2;
				Node p;
				boolean success = false;
                
                switch(deletionMethod) {
                case DeleteFirst:
                {
                	_log.debug("DeleteFirst " + node.item(0).getNodeName());
                    n2 = node.item(0);
                    // A node selected by an attribute query such as "//@id" has no parent node in
                    // DOM, so it cannot be removed this way and success stays false.
                    p = n2.getParentNode();
                    if (p != null)  {
                    	p.removeChild(n2);
                    	success = true;
                    } else
                    	success = false;
                    break;
                }
                case DeleteLast:
                {
                	_log.debug("DeleteLast " + node.item(node.getLength() - 1)
                			.getNodeName());
                    n2 = node.item(node.getLength() - 1);
                    p = n2.getParentNode();
                    if (p != null) {
                    	p.removeChild(n2);
                       	success = true;
                    } else 
                    	success = false;
                    break;
                }
                case DeleteAll:
                {
                _log.debug("DeleteAll " + node.getLength());
					// Every match must have a parent. The first one without a parent aborts the
					// whole run before the file is saved, even if earlier matches were already
					// detached from the in-memory DOM.
					for (int i = 0; i < node.getLength(); i++) {
						n2 = node.item(i);
						p = n2.getParentNode();
						if (p == null) {
							String msg = UtilsPack.join("Parent was not found for node at index ", String.valueOf(i), " in the nodes returned by ", XPathQuery);
							_log.error(msg);
							return new BooleanResult(false, msg);
						}
							
						n2 = p.removeChild(n2);
						success = true;
					}
                }
                }
                // Only DeleteFirst or DeleteLast can reach this with success false, when their
                // chosen node had no parent. DeleteAll either sets success at least once, because
                // the match count is at least 1, or returns early.
                if (!success) {
                	String msg = UtilsPack.join("Can not find parent node to delete from.");
                	_log.error(msg);
                	return new BooleanResult(false, msg);
                }
                
                // An identity transformer serializes the whole modified DOM, with indentation
                // turned on.
                Transformer transformer = TransformerFactory.newInstance()
                		.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                
                // The DOCTYPE system and public identifiers are set as output properties so that
                // the declaration is kept in the rewritten file.
                if (d.getDoctype() != null) {
                	if (d.getDoctype().getSystemId() != null)
                		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, d.getDoctype().getSystemId());
                	if (d.getDoctype().getPublicId() != null)
                		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, d.getDoctype().getPublicId());
                }
                
                // The same encoding value sets the output declaration and the bytes written to
                // disk, so the two agree.
                String encoding = XpathUtils.getXmlEncoding(d);
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
                StreamResult result = new StreamResult(new StringWriter());
                DOMSource source = new DOMSource(d);
                transformer.transform(source, result);
                // The document is built as a string in memory first, so the file on disk is
                // overwritten only after serialization has succeeded.
                String xmlString = result.getWriter().toString();
               
                UtilsPack.setContents(new File(XMLFilePath),
            		  xmlString, encoding);
            	
            }
	    } catch (Exception ex) {
	    	String msg = "Exception occurred: " + ex.getMessage();
	        _log.error(msg, ex);
	        return new BooleanResult(false, msg, ex);
	    }
		return createResult();
	}
	
	private Result createResult() {
		String msg = "Xpath delete the following element " + XPathQuery
				+ " from file " + XMLFilePath;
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
	
	public void setXMLElementFound(boolean XMLElementFound) {
		this.XMLElementFound = XMLElementFound;
	}
	
	public boolean isXMLElementFound() {
		return XMLElementFound;
	}
	
    public void setDeletionMethod(DeleteMode insertMode){
        this.deletionMethod = insertMode;
    }

    public DeleteMode getDeletionMethod(){
        return this.deletionMethod;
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
