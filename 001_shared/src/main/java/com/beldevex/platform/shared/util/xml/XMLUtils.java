package com.beldevex.platform.shared.util.xml;

import java.io.File;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultCDATA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XMLUtils {

	private static final Logger _log = LoggerFactory
			.getLogger(XMLUtils.class);

	/**
	 * Reads the main XML content and initializes the internal main XML document
	 * out the input parameter; the input can be actual either actual XML content
	 * (in String) or a file location
	 * 
	 * @param contentOrFileLocation
	 */

	public static Document readMainXmlContent(SAXReader saxReader,
			String contentOrFileLocation) throws DocumentException {
		Document document = null;
		// keep external entities and DTDs from being resolved while parsing
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			_log.warn("could not disable external entities on the xml reader", e);
		}
		// The argument is tried as a path first, so a string naming an existing file is read from
		// disk instead of parsed as XML.
		File possibleFile = new File(contentOrFileLocation);
		if (possibleFile.exists()) {
			_log.info("initializing xml content from file ["
					+ possibleFile + "]");
			document = saxReader.read(possibleFile);
		} else {
			_log.info("initializing xml content from input string");
			document = saxReader.read(new StringReader(contentOrFileLocation));
		}
		return document;
	}

	/**
	 * In order to be able to run queries properly namespaces need to be
	 * handled. This method should be used to remove namespace clutter from the
	 * xml and/or to extract all the namespaces used in the XML into the
	 * document factory's XPath namespace map
	 * 
	 * @throws DocumentException
	 */
	public static Document createXmlDocument(SAXReader saxReader, String content,
			Boolean ignoreNamespaces) throws DocumentException {
		Document document = null;
		DocumentFactory docFactory = new DocumentFactory();
		saxReader.setDocumentFactory(docFactory);
		document = readMainXmlContent(saxReader, content);
		// Passing null here throws a NullPointerException, since the Boolean is unboxed.
		if (ignoreNamespaces.booleanValue()) {
			XmlNamespaceUtils.removeAllNamespaces(document);
		} else {
			Map<String, String> namespaces = XmlNamespaceUtils
					.getAllNamespaces(document);
			docFactory.setXPathNamespaceURIs(namespaces);
			saxReader.setDocumentFactory(docFactory);
			// The document is parsed a second time so the factory already holds the namespace map
			// the earlier pass collected.
			document = readMainXmlContent(saxReader, content);
		}
		return document;
	}

	/**
	 * Runs the XPath query on the element and returns the first result as a
	 * string; a warning is logged when the query returns more than one result.
	 */
	public static String runElementQuery(Element contextElement,
			String xpathExpression) throws InvalidXPathException {
		String stringResult = null;
		if (xpathExpression != null && contextElement != null) {
			@SuppressWarnings({ "unchecked" })
			List<Node> returnedNodes = contextElement
					.selectNodes(xpathExpression);
			// An empty or null result returns null rather than throwing.
			if (returnedNodes != null && returnedNodes.size() > 0) {
				Iterator nodeIterator = returnedNodes.iterator();
				if (nodeIterator.hasNext()) {
					Object nodeElement = nodeIterator.next();
					// The first result decides the type: attributes and CDATA give their text,
					// other nodes their full markup, a String is used as is; any other type leaves
					// null.
					stringResult = (nodeElement instanceof DefaultAttribute) ? ((Node) nodeElement)
							.getStringValue()
							: (nodeElement instanceof DefaultCDATA) ? ((DefaultCDATA) nodeElement)
									.getStringValue()
									: (nodeElement instanceof Node) ? ((Node) nodeElement)
											.asXML()
											: (nodeElement instanceof String) ? ((String) nodeElement)
													: stringResult;
				}
				// Extra results are ignored, with only a warning logged.
				if (returnedNodes.size() > 1)
					_log.warn("runElementQuery with the query -["
							+ xpathExpression
							+ "] returned more the one element."
							+ "The first element will be returned as result, and the rest will be ignored");
			}
		} else {
			// When both arguments are null, the message names only the query.
			String errorMessage = xpathExpression == null ? "query parameter is null"
					: "element parameter is null";
			throw new IllegalArgumentException(errorMessage);
		}
		return stringResult;
	}

}
