/*
 * Holds a collection parameter's value and turns it into XML text on request. A String value is
 * returned as it is, and a List of rows is written out tag by tag. resolveValueInner checks which
 * kind of value is held and hands a list to the recursive appendCollection. appendCollection
 * writes each row as an item and each Map entry as a column element, going down into collections
 * held in cells when asked to. The declared type is String whatever the value holds.
 */
package com.beldevex.platform.shared.parameter.parameters.deploytime;

import java.util.List;
import java.util.Map;

import com.beldevex.platform.shared.manifest.ManifestUtils;
import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

/**
 * A collection of items (rows); its child parameters name the item's columns. The value is the
 * collection's XML text, or a list of rows (column key -> value) written out as
 * <code>&lt;key&gt;&lt;item&gt;&lt;column&gt;value&lt;/column&gt;...&lt;/item&gt;...&lt;/key&gt;</code>.
 */
public class ObjectCollectionParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public ObjectCollectionParameter(String key) {
        super(key, String.class);
    }

    public boolean hasValue() {
        return value != null;
    }

    /**
     * The collection as XML text.
     *
     * @param resolveInner also write the items of a collection held inside an item
     */
    public Object resolveValueInner(boolean resolveInner) throws ParametersException {
        // A null value is an error here, whether it was never set or was set to null, and is not
        // treated as an empty collection; callers can test hasValue first.
        if (value == null) {
            throw new ParametersException("The collection [" + getKey() + "] has no value");
        }
        if (value instanceof String) {
            return value;
        }
        if (!(value instanceof List)) {
            throw new ParametersException("The collection [" + getKey() + "] holds a " + value.getClass().getName()
                    + ", not XML text or a list of items");
        }
        StringBuilder xml = new StringBuilder();
        appendCollection(xml, getKey(), (List<?>) value, resolveInner);
        return xml.toString();
    }

    /**
     * Writes one collection under its escaped key, with columns in the row Map's iteration order;
     * for example, key orders with rows [{id=1}] gives <orders><item><id>1</id></item></orders>.
     */
    private static void appendCollection(StringBuilder xml, String key, List<?> rows, boolean resolveInner) {
        String tag = ManifestUtils.escapeXml(key);
        xml.append('<').append(tag).append('>');
        for (Object row : rows) {
            xml.append("<item>");
            if (row instanceof Map) {
                for (Map.Entry<?, ?> cell : ((Map<?, ?>) row).entrySet()) {
                    String cellKey = String.valueOf(cell.getKey());
                    Object cellValue = cell.getValue();
                    // A cell holding another collection writes no column tag of its own. With
                    // resolveInner, a list value is written under the cell's key and a String
                    // value is inserted verbatim. Without resolveInner, or when the inner value is
                    // null or of another type, the cell is dropped.
                    if (cellValue instanceof ObjectCollectionParameter) {
                        ObjectCollectionParameter inner = (ObjectCollectionParameter) cellValue;
                        if (resolveInner && inner.value instanceof List) {
                            appendCollection(xml, cellKey, (List<?>) inner.value, true);
                        } else if (resolveInner && inner.value instanceof String) {
                            xml.append((String) inner.value);
                        }
                        continue;
                    }
                    String cellTag = ManifestUtils.escapeXml(cellKey);
                    xml.append('<').append(cellTag).append('>');
                    // A null cell becomes an empty element; any other value is written through
                    // String.valueOf and then escaped.
                    xml.append(cellValue == null ? "" : escapeText(String.valueOf(cellValue)));
                    xml.append("</").append(cellTag).append('>');
                }
            } else if (row != null) {
                // A row that is not a Map is written as escaped text inside its item; a null row
                // leaves an empty <item></item>.
                xml.append(escapeText(String.valueOf(row)));
            }
            xml.append("</item>");
        }
        xml.append("</").append(tag).append('>');
    }

    private static String escapeText(String text) {
        // The & is replaced first so that the & of the entities added later is not escaped again;
        // for example, a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
