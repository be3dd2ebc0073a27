/*
 * Runs an XPath query against an XML file and exposes the matches as a count, a first value and an
 * array of values, plus an HTML summary message. execute parses the file with external entities
 * and DTD loading turned off. It may register namespace prefixes found in the document, then
 * evaluates the query as a node set. getNodeValueAsString turns each node into text. createResult
 * builds an HTML ordered list capped near MAX_RESULT_LENGTH characters; zero matches give a failed
 * result.
 */
package com.beldevex.platform.shared.executables.actions.xml;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.XpathUtils;
import com.beldevex.platform.shared.util.ActionsUtils;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ActionDescriptor(name = "Execute an XPath query",
        description = "This step executes the specified XPath query on the specified XML file, and returns the XML Elements Values.",
        category = "XML")
public class XpathExecuteQuery extends Action {

    /**
     * Limit in characters, checked before each list item is appended; the closing tag and the cut
     * notice may push the final message a little past it.
     */
    private static final int MAX_RESULT_LENGTH = 1000;

    @ParameterDescriptor(description = "The path to the XML file to perform the operation on.", nullable = false, out = false, order = 1)
    private String XMLFilePath = null;

    @ParameterDescriptor(description = "The XPath query to execute.", nullable = false, out = false, order = 2)
    private String XPathQuery = null;

    @ParameterDescriptor(description = "Determines whether the XPath query will be namespace aware or not. When using a default namespace, please use the 'Default Namespace Prefix' parameter.", nullable = true, out = false, in = true, defaultValueAsString = "false", order = 3)
    private boolean isNamespaceAware = false;

    @ParameterDescriptor(description = "Prefix the default namespace will be mapped to. \n"
            + "Example: if your xml looks like this: \n"
            + "<root xmlns=\"myuri\"><body>mybody</body></root>, \n"
            + "\nto retrieve the body tag you should set \"default\" as 'Default Namespace prefix' and use the query \"default:root/default:body\" to retrieve the body tag", nullable = true, out = false, in = true, order = 4)
    private String defaultNamespacePrefix = null;

    /**
     * Not reset at the start of execute, so a run with no matches leaves the value from an earlier
     * run on the same instance; XMLElementsValues behaves the same way.
     */
    @ParameterDescriptor(description = "The first value of the first XML Element returned by the exection of the specified XPath query", in = false, out = true)
    private String firstXMLElementValue = "";

    @ParameterDescriptor(description = "Number of XML Elements found.", in = false, out = true)
    private int XMLElementsCount = 0;

    @ParameterDescriptor(description = "An array of the values of the XML Elements returned by the execution of the specified XPath query.", in = false, out = true)
    private String[] XMLElementsValues = new String[0];

    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = {"Windows", "Linux"};

    private static final long serialVersionUID = 6539333078726949585L;

    //CHECKSTYLE:OFF
    @Override
    public Result execute() {
        // Only the count is reset here; the value outputs are overwritten only when at least one
        // node matches.
        XMLElementsCount = 0;
        try {
            File xfile = new File(XMLFilePath);
            // A missing file returns the result built by XpathUtils instead of throwing.
            if (!xfile.exists()) {
                return XpathUtils.createFileNotExistsResult(XMLFilePath);
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            dbf.setIgnoringElementContentWhitespace(true);
            // Must be set on the factory before newDocumentBuilder, since the builder takes the
            // factory settings when it is created; the same flag also turns on the prefix context
            // below.
            if (isNamespaceAware) {
                dbf.setNamespaceAware(true);
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document docu = builder.parse(xfile);
            NodeList nodeList;

            try {
                XPath xpath = UtilsPack.getXpath();
                if (isNamespaceAware) {
                    // The prefix map is built from the parsed document, with the document's
                    // default namespace bound to defaultNamespacePrefix so that prefixed queries
                    // can address it.
                    NSContext nscontext = new NSContext(_log);
                    nscontext.addAllPrefixes(docu, defaultNamespacePrefix);
                    xpath.setNamespaceContext(nscontext);
                }
                // Only node-set results are accepted. A query that yields a number or string, such
                // as count(//a), cannot be converted and fails with XPathExpressionException,
                // which is reported as an invalid query.
                nodeList = (NodeList) xpath.evaluate(XPathQuery, docu, XPathConstants.NODESET);
            } catch (XPathExpressionException ex) {
                _log.error("Cannot complete xpath query operation", ex);
                // The root cause carries the specific complaint rather than the message of the
                // wrapping exception.
                Throwable rootCause = ActionsUtils.getRootCause(ex);
                return new BooleanResult(false, "The XPATH query " + XPathQuery + " is invalid: " + rootCause.getMessage(), ex);
            }
            int length = nodeList.getLength();
            _log.debug("Got XMLElementsValues length" + length);
            XMLElementsCount = length;
            // With zero matches createResult reports failure, and XMLElementsValues is not
            // replaced.
            if (XMLElementsCount == 0) {
                return createResult();
            }
            // A new array sized exactly to the match count replaces the previous one.
            XMLElementsValues = new String[length];
            String additem = null;
            for (int i = 0; i < length; i++) {
                _log.debug("Node " + nodeList.item(i));
                additem = getNodeValueAsString(nodeList.item(i));
                XMLElementsValues[i] = additem;
                _log.debug("Adding : " + additem);
            }
            // The earlier return for zero matches guarantees that index 0 exists here.
            firstXMLElementValue = XMLElementsValues[0];
            _log.debug("First result got : " + firstXMLElementValue);
        } catch (Exception ex) {
            _log.error("Exception occurred: " + ex.getMessage(), ex);
            return new BooleanResult(false, "Execution of query failed. " + ex.getMessage(), ex);
        }
        return createResult();
    }
    // CHECKSTYLE:ON

    private String getNodeValueAsString(Node node) throws TransformerException {
        _log.debug("Got node name:" + node.getNodeName());
        _log.debug("Got node type:" + node.getNodeType());
        int type = node.getNodeType();
        String value = null;
        // Attribute, text, CDATA, comment and processing-instruction nodes return their raw value;
        // for example attribute id="7" gives "7". Elements, documents, fragments and any other
        // type are serialized as markup; for example an element <b>x</b> gives "<b>x</b>".
        switch (type) {
            case Node.ATTRIBUTE_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.TEXT_NODE:
                value = node.getNodeValue();
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.DOCUMENT_NODE:
            case Node.ELEMENT_NODE:
                value = nodeToString(node);
                break;
            default:
                value = nodeToString(node);

        }
        return value;
    }

    /**
     * Builds a new identity Transformer for each node, with the XML declaration omitted so only
     * the node's own markup is returned.
     */
    private String nodeToString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }


    private Result createResult() {
        if (XMLElementsCount > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            String header = String.format("XPath query [%s] on file [%s] returned [%d] Elements: <br/>", XPathQuery, XMLFilePath, XMLElementsCount);
            stringBuilder.append(header);
            boolean cut = false;
            stringBuilder.append("<ol>");
            for (String element : XMLElementsValues) {
                // Values are HTML-escaped because the message is rendered as HTML; for example
                // "<b>" becomes "&lt;b&gt;", and the longer escaped form is what counts against
                // the limit.
                String escapedElement = StringEscapeUtils.escapeHtml(element);
                // The check uses the whole builder, header included. Example: builder at 980
                // characters and an escaped item of 25 gives 1005 >= 1000, so the loop stops and
                // drops that item and every later one, even shorter ones.
                if (stringBuilder.length() + escapedElement.length() >= MAX_RESULT_LENGTH) {
                    cut = true;
                    break;
                } else {
                    stringBuilder.append("<li>").append(escapedElement).append("</li>");
                }
            }
            stringBuilder.append("</ol>");
            if (cut) {
                stringBuilder.append("<br/> Output cropped - too large for display.");
            }

            String msg = stringBuilder.toString();
            return new BooleanResult(true, msg);
        } else {
            // No matches is a failed result, logged at info level.
            String msg = "The XPATH query [" + XPathQuery + "] on file [" + XMLFilePath + "] returns no element values";
            _log.info(msg);
            return new BooleanResult(false, msg);
        }
    }

    public String getXMLFilePath() {
        return XMLFilePath;
    }

    public void setXMLFilePath(String XMLFilePath) {
        this.XMLFilePath = XMLFilePath;
    }

    /**
     * The accessor pair is named getXQuery/setXQuery although the field and the parameter are
     * XPathQuery.
     */
    public String getXQuery() {
        return XPathQuery;
    }

    public void setXQuery(String xQuery) {
        this.XPathQuery = xQuery;
    }

    public String[] getXMLElementsValues() {
        return XMLElementsValues;
    }

    public void setXMLElementsValues(String[] XMLElementsValues) {
        this.XMLElementsValues = XMLElementsValues;
    }

    public String getFirstXMLElementValue() {
        return firstXMLElementValue;
    }

    public void setFirstXMLElementValue(String firstXMLElementValue) {
        this.firstXMLElementValue = firstXMLElementValue;
    }

    public int getXMLElementsCount() {
        return XMLElementsCount;
    }

    public boolean isNamespaceAware() {
        return isNamespaceAware;
    }

    public void setNamespaceAware(boolean isNamespaceAware) {
        this.isNamespaceAware = isNamespaceAware;
    }

    public String getDefaultNamespacePrefix() {
        return defaultNamespacePrefix;
    }

    public void setDefaultNamespacePrefix(String defaultNamespacePrefix) {
        this.defaultNamespacePrefix = defaultNamespacePrefix;
    }
}
