/*
 * Describes the required first input, which accepts either a path to an XML file or the XML text
 * itself.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.in;

public interface XmlContentDescriptor {
    String NAME = "XML Content/ File Path"; 
    String DESCRIPTION = "The path to the xml file or a string in xml format."; 
    boolean NULLABLE = false;
    boolean IN = true, OUT = false;
    int ORDER = 1;
}
