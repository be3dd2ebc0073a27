/*
 * Resolves namespace prefixes for XPath queries from the declarations found in a DOM document. The
 * constructor binds the reserved xml and xmlns prefixes. addAllPrefixes then walks the whole
 * element tree depth-first, and bind keeps the first URI seen for each prefix, so a prefix
 * redeclared deeper with another URI keeps its first binding. getNamespaceURI, getPrefix and
 * getPrefixes all answer from that one map, in the order the prefixes were bound.
 */
package com.beldevex.platform.shared.executables.actions.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The namespace prefixes an XPath query may use, read from the document it runs on.
 */
public class NSContext implements NamespaceContext {

    private final Logger _log;
    /**
     * Insertion order makes getPrefix return the earliest bound prefix when several share a URI.
     */
    private final Map<String, String> prefixToUri = new LinkedHashMap<String, String>();

    public NSContext(Logger log) {
        this._log = log;
        // Bound first, so bind never lets a document rebind the reserved prefixes.
        prefixToUri.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
        prefixToUri.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
    }

    /**
     * Binds every prefix declared in the document (xmlns:p="uri") to its URI. When
     * defaultNamespacePrefix is given, the default namespace (xmlns="uri") is bound to it, so
     * e.g. "default:root/default:body" reaches elements of the default namespace.
     */
    public void addAllPrefixes(Document doc, String defaultNamespacePrefix) {
        addPrefixes(doc.getDocumentElement(), defaultNamespacePrefix);
    }

    private void addPrefixes(Element element, String defaultNamespacePrefix) {
        if (element == null) {
            return;
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String name = attribute.getNodeName();
            if (name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
                // For xmlns:soap="u" the text after "xmlns:" (five letters plus the colon) gives
                // the prefix soap.
                bind(name.substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1), attribute.getNodeValue());
            } else if (name.equals(XMLConstants.XMLNS_ATTRIBUTE) && defaultNamespacePrefix != null
                    && !defaultNamespacePrefix.isEmpty()) {
                // Without a named default prefix, elements in the default namespace cannot be
                // reached by any prefix.
                bind(defaultNamespacePrefix, attribute.getNodeValue());
            }
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element children can carry declarations; text, comment and other nodes are
            // skipped.
            if (children.item(i) instanceof Element) {
                addPrefixes((Element) children.item(i), defaultNamespacePrefix);
            }
        }
    }

    private void bind(String prefix, String uri) {
        if (!prefixToUri.containsKey(prefix)) {
            if (_log != null) {
                _log.debug("Namespace prefix [" + prefix + "] -> [" + uri + "]");
            }
            prefixToUri.put(prefix, uri);
        }
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix is null");
        }
        String uri = prefixToUri.get(prefix);
        // An unbound prefix gives XMLConstants.NULL_NS_URI rather than null, as the
        // NamespaceContext contract asks.
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI is null");
        }
        List<String> prefixes = new ArrayList<String>();
        for (Map.Entry<String, String> entry : prefixToUri.entrySet()) {
            if (entry.getValue().equals(namespaceURI)) {
                prefixes.add(entry.getKey());
            }
        }
        // A fresh list is built on each call, and wrapping it stops a caller's remove() from
        // failing silently or changing it.
        return Collections.unmodifiableList(prefixes).iterator();
    }
}
