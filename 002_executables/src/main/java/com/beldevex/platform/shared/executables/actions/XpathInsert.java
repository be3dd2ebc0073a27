/*
 * Inserts an XML element or a comment into an XML file at the nodes an XPath query selects, then
 * rewrites the file in place. execute parses the target file and the element text with DOM and
 * evaluates the query. It hands each chosen node to insertNodeAt, which rebuilds that node's
 * element children with the new one at the requested position; comments are instead placed before
 * the chosen node. The original document is serialized before any change, and afterwards prettyXML
 * merges the new serialization with it line by line so untouched lines keep their old indentation.
 * execute reads the annotated fields as inputs and sets XMLElementWasFound as its output.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.xml.NSContext;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class inserts XPath Element to an existing XML file.
 */
@ActionDescriptor(name = "Insert an XML element using XPath", description = "This step inserts the specified XML Element "
        + "as a child of XML Element selected by XPath query. ", category = "XML")
public class XpathInsert extends Action {

    private static final long serialVersionUID = -4712822730977068950L;

    /**
     * Path of the file that is parsed and, on success, overwritten in place; a path that does not
     * exist yields the file-not-exists result before any parsing.
     */
    @ParameterDescriptor(description = "The path to the XML file "
            + "to perform the operation on.", nullable = false, out = false, order = 1)
    private String XMLFilePath;

    /**
     * Evaluated as a node-set against the parsed file; a query matching nothing makes the run fail
     * without touching the file.
     */
    @ParameterDescriptor(description = "The XPath query to select the element "
            + "to insert the specified element in.", nullable = false, out = false, order = 2)
    private String XPathQuery;

    /**
     * Unless isComment is set, this is parsed on its own as a complete XML document, so it must
     * have a single root element, and that root with its subtree is what gets inserted; with
     * isComment set it is used verbatim as the comment text.
     */
    @ParameterDescriptor(description = "The XML Element to insert in string "
            + "format, explicit values can be set or use String Value Parameter. If inserting a comment then specify just"
            + " the body of the comment without the &lt!-- and -->.", nullable = false, out = false, order = 3)
    private String XMLElement;

    /**
     * Output flag: reset at the start of each run once the file is known to exist, and set to true
     * only after the insertions succeed, just before the file is written.
     */
    @ParameterDescriptor(description = "Indicates whether the XML Element was found.", in = false,
            out = true, order = 4)
    private boolean XMLElementWasFound = false;

    /**
     * Chooses which matched nodes receive the insertion: the node at index 0, the node at the last
     * index, or every node in the result.
     */
    @ParameterDescriptor(description = "Indicates which action to take in case the XPath Query"
            + " returns several elements: First element found, Last element found or all of the "
            + "elements that were found.", defaultValueAsString = "InsertToFirst",
            out = false, order = 5)
    private InsertMode insertionMethod = InsertMode.InsertToFirst;

    /**
     * Position among the target's element children; for comments it only appears in failure
     * messages, since comments are always placed before the matched node.
     */
    @ParameterDescriptor(description = "Indicates where to insert the new XML Element "
            + "relative to the selected XML Element childrent.", out = false,
            defaultValueAsString = "FirstChild", order = 6)
    private InsertPlace insertedElementLocation = InsertPlace.FirstChild;

    /**
     * Applies to parsing the target file and to the XPath evaluation; the element text is always
     * parsed without namespace awareness.
     */
    @ParameterDescriptor(description = "Determines whether the XPath query will be "
            + "namespace aware or not. When using a default namespace, please use the 'Default Namespace Prefix' parameter"
            + ".", nullable = true, out = false, in = true, defaultValueAsString = "false", order = 7)
    private boolean isNamespaceAware = false;

    /**
     * Passed to NSContext.addAllPrefixes together with the parsed document; used only when
     * isNamespaceAware is true.
     */
    @ParameterDescriptor(description = "Prefix the default namespace will be mapped to. \n"
            + "Example: if your xml looks like this: \n"
            + "<root xmlns=\"myuri\"><body>mybody</body></root>, \n"
            + "\n"
            + "to retrieve the body tag you should set \"default\" as 'Default Namespace prefix' "
            + "and use the query \"default:root/default:body\" to retrieve the body tag"
            , nullable = true, out = false, in = true, order = 8)
    private String defaultNamespacePrefix = null;

    /**
     * Boxed flag; a null value makes the unboxing in execute throw NullPointerException, which the
     * outer catch turns into a failed result.
     */
    @ParameterDescriptor(name = "Is Comment",
            description = "Indicates whether it is a actually a comment that is being inserted.",
            defaultValueAsString = "False", out = false)
    private Boolean isComment = false;

    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = new String[]{"Windows", "Linux"};

    /**
     * Which of the matched nodes the element or comment is added to.
     */
    public enum InsertMode {
        InsertToFirst, InsertToLast, InsertToAll;
    }

    /**
     * Where insertNodeAt places the new element relative to the existing element children; text
     * and comment children do not count as positions.
     */
    public enum InsertPlace {

        FirstChild, AfterFirstChild, BeforeLastChild, LastChild;
    }

    /**
     * Runs the whole operation and returns a BooleanResult. Every failure path returns false with
     * a message, and the file is only rewritten after all insertions report success, so an earlier
     * failure leaves it as it was.
     */
    public Result execute() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while parsing
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is specific to Apache-based parsers; if the parser does not
            // support a feature, setFeature throws, and the outer catch reports that as a failure.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            File xfile = new File(XMLFilePath);
            if (!xfile.exists()) {
                return XpathUtils.createFileNotExistsResult(XMLFilePath);
            }

            // The flag is reset on every run and set once the insert is made.
            XMLElementWasFound = false;

            // Interpret the given xml file to interpret.
            dbf.setIgnoringElementContentWhitespace(true);
            // Only ever switched on here; it is turned off again before the element text is
            // parsed, so namespace awareness applies to the target file alone.
            if (isNamespaceAware) {
                dbf.setNamespaceAware(true);
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document docu = null;
            try {
                docu = builder.parse(xfile);
            } catch (SAXException ex) {
                String msg = "SAXException while parsing the XML file";
                _log.info("SAXException while parsing the XML file", ex);
                return new BooleanResult(false, msg, ex);
            } catch (IOException ex) {
                String msg = "IOException while parsing the XML file";
                _log.info("IOException while parsing the XML file", ex);
                return new BooleanResult(false, msg, ex);
            }

            // Interpret the new element that will be insterted
            Document doci = null;
            // Without namespace awareness, prefixed names in the element text stay as literal
            // qualified names with no namespace URI.
            dbf.setNamespaceAware(false);
            builder = dbf.newDocumentBuilder();
            // For comments nothing is parsed and doci stays null; it is only read in the
            // non-comment branch below.
            if (!isComment) {
                try {
                    doci = builder.parse(
                            new InputSource(new StringReader(XMLElement)));
                } catch (SAXParseException e) {
                    // SAXParseException is caught before its parent SAXException, so the more
                    // specific parse error gets its own result.
                    return XpathUtils.logAndCreateParseErrorResult(e);
                } catch (SAXException ex) {
                    return XpathUtils.logAndCreateSaxErrorResult(ex);
                } catch (IOException ex) {
                    String msg = "IOException while parsing the new XML node";
                    _log.info("IOException while parsing the new XML node", ex);
                    return new BooleanResult(false, msg, ex);
                }
            }

            Comment comment = null;
            Node newNode = null;
            if (isComment) {
                // The comment is created by the target document so it can be inserted into it
                // directly.
                comment = docu.createComment(XMLElement);
            } else {
                // importNode copies the parsed root and its subtree into the target document; DOM
                // refuses to insert nodes owned by another Document, so the node from doci cannot
                // be used directly.
                newNode = docu.importNode(doci.getDocumentElement(), true);
            }

            NodeList matchedNodes;
            try {
                XPath xpath = UtilsPack.getXpath();
                if (isNamespaceAware) {
                    // The context is filled from the parsed target document and the default prefix
                    // before the query runs.
                    NSContext nscontext = new NSContext(_log);
                    nscontext.addAllPrefixes(docu, defaultNamespacePrefix);
                    xpath.setNamespaceContext(nscontext);
                }
                // With NODESET, an expression that does not yield nodes raises
                // XPathExpressionException and lands in the catch below.
                matchedNodes = (NodeList) xpath.evaluate(XPathQuery, docu,
                        XPathConstants.NODESET);
            } catch (XPathExpressionException ex) {
                String msg = "Given query is not a valid XPath query";
                _log.error("Given query is not a valid XPath query", ex);
                return new BooleanResult(false, msg, ex);
            }
            _log.debug("Got results length :" + matchedNodes.getLength());

            // If the xpath query returns no nodes, perform a warning to the user
            if (matchedNodes.getLength() < 1) {
                // An empty match set fails the step with XMLElementWasFound left false and the
                // file untouched.
                String msg = "The xpath query " + XPathQuery
                        + " on file " + XMLFilePath + "return no nodes";
                _log.info(msg);
                return new BooleanResult(false, msg);
            }

            // Whether the rewritten file gets an XML declaration follows this check for "<?xml" at
            // the start of the first 80 raw bytes.
            boolean emptyHeader = true;
            byte[] data = new byte[80];
            FileInputStream file = new FileInputStream(XMLFilePath);
            int count = file.read(data, 0, 80);
            if (count > 0) {
                // Bytes beyond count stay zero, which does not affect the prefix test; a file
                // shorter than five bytes can never match.
                String line = new String(data);
                if (line.startsWith("<?xml")) {
                    emptyHeader = false;
                }
            }
            file.close();

            // Get the original XML
            Transformer orgTransformer = TransformerFactory.newInstance().newTransformer();
            // The original tree is serialized before any change, with no declaration and no
            // indenting, so it keeps the file's own whitespace; prettyXML compares it line by line
            // with the rewritten output.
            orgTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StreamResult orgResult = new StreamResult(new StringWriter());
            DOMSource orgSource = new DOMSource(docu);
            orgTransformer.transform(orgSource, orgResult);
            String orgXmlString = orgResult.getWriter().toString();

            boolean success = false;
            // Comments go in as the preceding sibling of each matched node through its parent, not
            // as a child, so insertedElementLocation has no effect on where they land.
            if (isComment) {
                // Take care of all the different possibilities for inserting for comment
                switch (insertionMethod) {
                    case InsertToFirst:
                        // newNode is reused here to hold the matched node; the single comment node
                        // is inserted without cloning.
                        newNode = matchedNodes.item(0);
                        try {
                            newNode.getParentNode().insertBefore(comment, newNode);
                            success = true;
                        } catch (org.w3c.dom.DOMException e) {
                            success = false;
                        }
                        break;
                    case InsertToLast:
                        newNode = matchedNodes.item(matchedNodes.getLength() - 1);
                        try {
                            newNode.getParentNode().insertBefore(comment, newNode);
                            success = true;
                        } catch (org.w3c.dom.DOMException e) {
                            success = false;
                        }
                        break;
                    case InsertToAll:
                        for (int i = 0; i < matchedNodes.getLength(); i++) {
                            newNode = matchedNodes.item(i);
                            try {
                                // Each match gets its own clone, because inserting the same
                                // comment node again would move it away from its previous
                                // position.
                                newNode.getParentNode().insertBefore(comment.cloneNode(true), newNode);
                                success = true;
                            } catch (org.w3c.dom.DOMException e) {
                                success = false;
                                // The first failing index stops the loop and returns at once;
                                // nodes before it were changed in memory only, and the file is not
                                // written.
                                String msg = UtilsPack.join(new String[]{"Node was not added at ",
                                    insertedElementLocation.toString(),
                                    " of node at index ", String.valueOf(i),
                                    " of the nodelist returned by XPath"});
                                _log.error(msg);
                                return new BooleanResult(false, msg);
                            }
                        }
                    // InsertToAll falls through into this empty default, which has no effect.
                    default:
                }
            } else {
                // Take care of all the different possibilities for inserting for non comment                
                switch (insertionMethod) {
                    case InsertToFirst:
                        _log.debug("InsertToFirst " + matchedNodes.item(0).getNodeName());
                        success = insertNodeAt(
                                matchedNodes.item(0), newNode, insertedElementLocation);
                        break;
                    case InsertToLast:
                        _log.debug("InsertToLast " + matchedNodes.item(
                                matchedNodes.getLength() - 1).getNodeName());
                        success = insertNodeAt(
                                matchedNodes.item(matchedNodes.getLength() - 1), newNode, insertedElementLocation);
                        break;
                    case InsertToAll:
                        _log.debug("InsertToAll " + matchedNodes.getLength());
                        for (int i = 0; i < matchedNodes.getLength(); i++) {
                            // Cloning per match gives every target its own copy; the imported
                            // newNode itself is never inserted in this mode.
                            success = insertNodeAt(matchedNodes.item(i), newNode.cloneNode(true), insertedElementLocation);
                            if (!success) {
                                String msg = UtilsPack.join(new String[]{"Node was not added at ",
                                    insertedElementLocation.toString(),
                                    " of node at index ", String.valueOf(i),
                                    " of the nodelist returned by XPath"});
                                _log.error(msg);
                                return new BooleanResult(false, msg);
                            }
                        }
                    default:
                }
            }

            // If returning false then return a more explanatory message.
            if (!success) {
                // Reached when a single-target insert failed; the file is left as it was.
                String msg = UtilsPack.join(new String[]{"Node was not added at ",
                    insertedElementLocation.toString()});
                _log.info(msg);
                return new BooleanResult(false, msg);
            }
            XMLElementWasFound = true;

            // Write the newly construcetd document back to file
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Standalone is always copied from the parsed document, while encoding and version are
            // only set when the original had a declaration; otherwise the declaration is omitted.
            transformer.setOutputProperty(OutputKeys.STANDALONE, toYesNo(docu.getXmlStandalone()));
            if (!emptyHeader && docu.getXmlEncoding() != null) {
                transformer.setOutputProperty(OutputKeys.ENCODING, docu.getXmlEncoding());
            }
            if (!emptyHeader) {
                transformer.setOutputProperty(OutputKeys.VERSION, docu.getXmlVersion());
            }
            if (emptyHeader) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This indent-amount key is an Apache serializer property; with INDENT on, each
            // nesting level gets three spaces, which prettyXML replaces with the original
            // indentation wherever a line matches.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

            // DOCTYPE identifiers are passed explicitly because serializing a DOMSource does not
            // output the document's doctype by itself.
            if (docu.getDoctype() != null) {
                if (docu.getDoctype().getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docu.getDoctype().getSystemId());
                }
                if (docu.getDoctype().getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docu.getDoctype().getPublicId());
                }
            }

            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(docu);
            transformer.transform(source, result);
            String xmlString = result.getWriter().toString();
            // The indented output is merged with the original serialization, so only lines without
            // a counterpart take new indentation.
            String outputString = prettyXML(xmlString, orgXmlString);
            UtilsPack.setContents(new File(XMLFilePath), outputString, XpathUtils.getXmlEncoding(docu));
        } catch (Exception ex) {
            // Any other exception, such as a serializer or write error, becomes a failed result;
            // if it happens before setContents, the file is unchanged.
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }
        // Only reached after the file has been written.
        return createResult();
    }

    /**
     * Maps the DOM standalone flag to the yes/no values that OutputKeys.STANDALONE expects.
     */
    private String toYesNo(boolean b) {
        return b ? "yes" : "no";
    }

    /**
     * Places in_el among the element children of el and reports success when the element-child
     * count grew by exactly one. Except for LastChild, it detaches every child node of el and then
     * re-appends the element children in their old order with in_el at the chosen spot, so text,
     * whitespace and comment children of el are dropped. Example with children a, b, c: FirstChild
     * gives X a b c, AfterFirstChild gives a X b c, BeforeLastChild gives a b X c.
     */
    private boolean insertNodeAt(Node el,
            Node in_el, InsertPlace insertPlace) throws XPathExpressionException {
        // The "*" query selects element children only; this list is captured before the children
        // are removed and is used afterwards to re-append them.
        NodeList childElements = (NodeList) UtilsPack.getXpath().evaluate("*", el,
                XPathConstants.NODESET);
        int initial_length = childElements.getLength();
        _log.debug("Has children : " + el.getChildNodes().getLength());
        _log.debug("Has nodes before:" + initial_length);

        // LastChild needs no rebuild, because appending keeps every existing child, including text
        // and comments, in place.
        if (insertPlace == InsertPlace.LastChild) {
            el.appendChild(in_el);
            initial_length++;
            return (initial_length == ((NodeList) UtilsPack.getXpath().evaluate("*", el,
                    XPathConstants.NODESET)).getLength());
        }

        // Removal runs from the end so the indexes still to be visited stay valid as nodes are
        // taken out.
        for (int i = el.getChildNodes().getLength() - 1; i >= 0; i--) {
            // This removes every child, spaces and comments included
            el.removeChild(el.getChildNodes().item(i));
        }
        // i is the first index of childElements still to re-append; AfterFirstChild raises it to 1
        // because element 0 is appended by hand.
        int i = 0;

        switch (insertPlace) {
            case FirstChild:
                el.appendChild(in_el);
                _log.debug("Added FirstChild: " + childElements.item(0));
                break;
            case AfterFirstChild:
                i = 1;
                el.appendChild(childElements.item(0));
                _log.debug("Added AfterFirstChild: " + childElements.item(0));
                el.appendChild(in_el);
                break;
            case BeforeLastChild:
                // BeforeLastChild adds in_el after the loop below, and LastChild has already
                // returned above, so neither appends anything here.
                break;
            case LastChild:
                break;
            default:
                break;
        }
        // The bound stops one short of the last element, which is appended separately so
        // BeforeLastChild can put in_el in front of it.
        for (int j = i; j < childElements.getLength() - 1; j++) {
            el.appendChild(childElements.item(j));
        }
        if (insertPlace == InsertPlace.BeforeLastChild) {
            el.appendChild(in_el);
            _log.debug("Added BeforeLastChild: " + childElements.item(0));
        }
        // With no element children, item(-1) yields null and nothing is appended, so for
        // FirstChild or BeforeLastChild el ends up holding only in_el.
        Node last = childElements.item(childElements.getLength() - 1);
        if (last != null) {
            el.appendChild(last);
        }
        int after_length = ((NodeList) UtilsPack.getXpath().evaluate("*", el,
                XPathConstants.NODESET)).getLength();
        _log.debug("Has nodes after :" + after_length);
        // Success means exactly one more element child than before; for example, 3 before and 4
        // after returns true.
        return ++initial_length == after_length;
    }

    /**
     * Builds the success message; XMLElement is escaped with escapeXml so any markup in it shows
     * as text, and the comment form uses the same &lt!-- and --> markers as the parameter
     * description.
     */
    private Result createResult() {
        String cleanXmlElement = StringEscapeUtils.escapeXml(XMLElement);
        String msg = null;
        if (isComment) {
            msg = "The following comment &lt!--" + cleanXmlElement
                    + "--> was inserted into " + XMLFilePath;
        } else {
            msg = "The following element " + cleanXmlElement
                    + " was inserted into " + XMLFilePath;
        }
        _log.info(msg);
        return new BooleanResult(true, msg);
    }

    /**
     * Counts leading spaces only and stops at the first other character, so a line starting with a
     * tab returns 0.
     */
    private int countSpaces(String line) {
        int count = 0;
        for (int i = 0; i < line.length() && line.charAt(i) == ' '; i++) {
            count++;
        }
        return count;
    }

    /**
     * Counterpart to countSpaces for a leading run of tab characters; a line starting with two
     * tabs gives 2.
     */
    private int countTabs(String line) {
        int count = 0;
        for (int i = 0; i < line.length() && line.charAt(i) == '\t'; i++) {
            count++;
        }
        return count;
    }

    /**
     * Rebuilds the modified document's text by walking the new lines and the original lines
     * together. Identical lines are copied, lines differing only in indentation keep the original
     * spacing, original-only comment and blank lines are restored, and remaining new lines get
     * indentation derived from the surrounding original. level holds the indent width of the first
     * indented original line, and spaces/tabs hold the most recently measured indent. The walk
     * stops as soon as either line list runs out.
     */
    private String prettyXML(String xmlString, String orgXmlString) {
        String newLine = System.getProperty("line.separator");
        String[] lines = xmlString.split(newLine);
        String[] lines2 = orgXmlString.split(newLine);
        String modifyXML = "";
        int modIndex = 0;
        int spaces = 0;
        int tabs = 0;
        int level = 0;
        String trim1;
        String trim2;

        _log.trace("DOMXML:" + xmlString);

        //Add the header as the first line
        if (lines.length > 0 && lines[0].startsWith("<?xml")) {
            // The original string was serialized without a declaration, so a declaration line
            // written by the serializer has no counterpart there; it is copied up front and
            // skipped in the walk.
            modifyXML = modifyXML.concat(lines[0]);
            modifyXML = modifyXML.concat(newLine);
            modIndex++;
        }

        for (int i = 0; i < lines2.length && modIndex < lines.length;) {
            // Identical lines are copied, and the first indented one fixes level; for example, a
            // first line of "   <b/>" sets level to 3.
            if (lines[modIndex].compareTo(lines2[i]) == 0) {
                modifyXML = modifyXML.concat(lines[modIndex]);
                modifyXML = modifyXML.concat(newLine);
                spaces = countSpaces(lines[modIndex]);
                tabs = countTabs(lines[modIndex]);
                if (level == 0) {
                    if (spaces > 0) {
                        level = spaces;
                    } else if (tabs > 0) {
                        level = tabs;
                    }
                }
                _log.trace("ORIG:" + lines[modIndex]);
                i++;
                modIndex++;
            } else {
                trim1 = lines[modIndex].trim();
                trim2 = lines2[i].trim();
                _log.trace("TRIM1:" + trim1);
                _log.trace("TRIM2:" + trim2);

                // Lines that differ only in indentation take the original line, keeping the file's
                // own spacing instead of the serializer's.
                if (trim1.compareTo(trim2) == 0) {
                    modifyXML = modifyXML.concat(lines2[i]);
                    modifyXML = modifyXML.concat(newLine);
                    if (!trim1.startsWith("<!--") && level == 0) {
                        spaces = countSpaces(lines2[i]);
                        if (spaces > 0) {
                            level = spaces;
                        } else {
                            tabs = countTabs(lines2[i]);
                            if (tabs > 0) {
                                level = tabs;
                            }
                        }
                    }
                    i++;
                    modIndex++;
                } else {
                    // A comment line found only in the new output is dropped when inserting an
                    // element; when isComment is set, it is kept and handled below as new content.
                    if (trim1.startsWith("<!--") && !isComment) {
                        modIndex++;
                    } else {
                        // Original comment lines and space-only lines with no match in the new
                        // output are copied back, and only i advances; insertNodeAt drops such
                        // children of the rebuilt element, which is how these lines lose their
                        // match.
                        if (trim2.startsWith("<!--") || lines2[i].length() == countSpaces(lines2[i])) {
                            modifyXML = modifyXML.concat(lines2[i]);
                            modifyXML = modifyXML.concat(newLine);
                            i++;
                        } else {

                            boolean commentSplit = false;
                            // An original line with an element followed by a comment on the same
                            // line is recognized when the text before "<!--" equals the new line;
                            // the whole original line is then written, and commentSplit records
                            // that the serializer's separate line for that comment must be
                            // skipped.
                            String[] begin = trim2.split("<!--");
                            if (begin.length > 0) {
                                String trim = begin[0].trim();
                                if (trim.compareTo(trim1) == 0) {
                                    modifyXML = modifyXML.concat(lines2[i]);
                                    spaces = countSpaces(lines2[i]);
                                    if (spaces == 0) {
                                        tabs = countTabs(lines2[i]);
                                    }
                                    i++;
                                    commentSplit = true;
                                } else {
                                    //Add level spaces before the comment
                                    if (spaces > 0) {
                                        // Any other new line is treated as inserted content and
                                        // indented by level plus the last measured indent, using
                                        // spaces when that indent had spaces and tabs otherwise;
                                        // for example, level 3 after a line with 6 spaces gives 9
                                        // spaces.
                                        for (int index = 0; index < level + spaces; index++) {
                                            modifyXML = modifyXML.concat(" ");
                                        }
                                    } else {
                                        for (int index = 0; index < level + tabs; index++) {
                                            modifyXML = modifyXML.concat("\t");
                                        }
                                    }

                                    modifyXML = modifyXML.concat(trim1);
                                }
                            } else {
                                //Add level spaces before the comment
                                if (spaces > 0) {
                                    for (int index = 0; index < level + spaces; index++) {
                                        modifyXML = modifyXML.concat(" ");
                                    }
                                } else {
                                    for (int index = 0; index < level + tabs; index++) {
                                        modifyXML = modifyXML.concat("\t");
                                    }
                                }
                                modifyXML = modifyXML.concat(trim1);
                            }

                            modifyXML = modifyXML.concat(newLine);
                            // The new line is consumed whichever way it was written, while i moved
                            // on only in the split case.
                            modIndex++;

                            if (modIndex < lines.length) {

                                String trim = lines[modIndex].trim();

                                // After a split line, the serializer's own line for that comment
                                // is the next new line, and it is skipped here.
                                if (commentSplit && trim.startsWith("<!--")) {
                                    //only one comment splitted
                                    modIndex++;
                                    continue;
                                } else {
                                    if (commentSplit) {
                                        // Blank new lines after a split line are skipped too,
                                        // stopping at the end of the list.
                                        while (trim.compareTo("") == 0) {
                                            modIndex++;
                                            if (modIndex >= lines.length) {
                                                break;
                                            }
                                            trim = lines[modIndex].trim();
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        _log.trace("PRETTY XML:" + modifyXML);

        return modifyXML;
    }

    public String getXMLFilePath() {
        return XMLFilePath;
    }

    public void setXMLFilePath(String XMLFilePath) {
        this.XMLFilePath = XMLFilePath;
    }

    /**
     * The query accessors are named XQuery but read and write the XPathQuery field.
     */
    public String getXQuery() {
        return XPathQuery;
    }

    public void setXQuery(String xQuery) {
        this.XPathQuery = xQuery;
    }

    /**
     * execute resets this value on each run once the file is found, so a value set here does not
     * survive a run that reaches the parse.
     */
    public void setXMLElementWasFound(boolean XMLElementWasFound) {
        this.XMLElementWasFound = XMLElementWasFound;
    }

    public boolean isXMLElementWasFound() {
        return XMLElementWasFound;
    }

    public InsertMode getInsertionMethod() {
        return insertionMethod;
    }

    public void setInsertionMethod(InsertMode insertionMethod) {
        this.insertionMethod = insertionMethod;
    }

    public InsertPlace getInsertedElementLocation() {
        return insertedElementLocation;
    }

    public void setInsertedElementLocation(
            InsertPlace insertedElementLocation) {
        this.insertedElementLocation = insertedElementLocation;
    }

    public String getXMLElement() {
        return XMLElement;
    }

    public void setXMLElement(String XMLElement) {
        this.XMLElement = XMLElement;
    }


    public boolean isNamespaceAware() {
        return isNamespaceAware;
    }

    /**
     * The setter name differs from the field isNamespaceAware; the value controls both file
     * parsing and query evaluation on the next run.
     */
    public void setNamespaceAware(boolean namespaceAware) {
        isNamespaceAware = namespaceAware;
    }

    public String getDefaultNamespacePrefix() {
        return defaultNamespacePrefix;
    }

    public void setDefaultNamespacePrefix(String defaultNamespacePrefix) {
        this.defaultNamespacePrefix = defaultNamespacePrefix;
    }
}
