package com.beldevex.platform.shared.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Namespace helpers for dom4j documents, used before running XPath queries on them.
 */
public class XmlNamespaceUtils {

    /**
     * Puts every element and attribute of the document in no namespace and drops the namespace
     * declarations, so XPath queries can use plain unprefixed names.
     */
    public static void removeAllNamespaces(Document doc) {
        Element root = doc.getRootElement();
        if (root != null) {
            removeNamespaces(root);
        }
    }

    private static void removeNamespaces(Element element) {
        // The local name stays; prefix and namespace are dropped.
        element.setQName(QName.get(element.getName()));
        // Copied first because removing a declaration changes the live list being walked.
        for (Namespace ns : new ArrayList<Namespace>(element.declaredNamespaces())) {
            element.remove(ns);
        }
        // Copied for the same reason: namespaced attributes are removed and added again
        // unqualified.
        List<Attribute> attributes = new ArrayList<Attribute>(element.attributes());
        for (Attribute attribute : attributes) {
            if (attribute.getNamespaceURI() != null && !attribute.getNamespaceURI().isEmpty()) {
                element.remove(attribute);
                // When an unqualified attribute of the same local name exists, it is kept and the
                // namespaced value is dropped.
                if (element.attribute(attribute.getName()) == null) {
                    element.addAttribute(attribute.getName(), attribute.getValue());
                }
            }
        }
        for (Element child : element.elements()) {
            removeNamespaces(child);
        }
    }

    /**
     * Every prefixed namespace declared or used in the document, prefix to URI. The default
     * (unprefixed) namespace is not mapped: it has no prefix a query could use.
     */
    public static Map<String, String> getAllNamespaces(Document doc) {
        Map<String, String> namespaces = new HashMap<String, String>();
        Element root = doc.getRootElement();
        if (root != null) {
            collectNamespaces(root, namespaces);
        }
        return namespaces;
    }

    private static void collectNamespaces(Element element, Map<String, String> namespaces) {
        // The element's own namespace is added too, so prefixes in use are found as well as
        // declared ones.
        addNamespace(element.getNamespace(), namespaces);
        for (Namespace ns : element.declaredNamespaces()) {
            addNamespace(ns, namespaces);
        }
        for (Element child : element.elements()) {
            collectNamespaces(child, namespaces);
        }
    }

    private static void addNamespace(Namespace ns, Map<String, String> namespaces) {
        // The first prefix seen wins; the walk goes depth-first from the root, so a prefix bound
        // again deeper keeps the outer URI.
        if (ns != null && ns.getPrefix() != null && !ns.getPrefix().isEmpty() && !namespaces.containsKey(ns.getPrefix())) {
            namespaces.put(ns.getPrefix(), ns.getURI());
        }
    }
}
