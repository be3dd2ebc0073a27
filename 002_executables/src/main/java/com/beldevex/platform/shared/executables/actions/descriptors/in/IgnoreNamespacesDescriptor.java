/*
 * Describes an optional input, defaulting to True, that lets Xpath omit namespace prefixes; order
 * 21 places it after the fail flag.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.in;

public interface IgnoreNamespacesDescriptor {
    String NAME = "Ignore Namespaces"; 
    /**
     * The description embeds an HTML line-break tag, so it contains markup rather than plain text.
     */
    String DESCRIPTION = "When set to True Xpath can be written without the namespace prefix. " +
    		             "<BR>If set to False - Do NOT use the default namespace within the target XML.";
    boolean NULLABLE = true;
    boolean IN = true, OUT = false;
    String DEFAULT_VALUE_STRING = "True";
    int ORDER = 21;  
}
