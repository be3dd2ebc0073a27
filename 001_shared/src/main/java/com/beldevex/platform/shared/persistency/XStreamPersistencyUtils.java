/*
 * Holds one XStream, built once when the class loads and shared by every caller, that writes steps
 * and step test templates as XML elements named step and stepTest.
 */
package com.beldevex.platform.shared.persistency;

import com.beldevex.platform.shared.datamodel.Step;
import com.beldevex.platform.shared.temp.StepTestBean;
import com.thoughtworks.xstream.XStream;

/**
 * Gives the XStream that writes and reads steps (and step test templates) as XML.
 */
public final class XStreamPersistencyUtils {

    private static final XStreamPersistencyUtils INSTANCE = new XStreamPersistencyUtils();

    private final XStream stepXmlStreamer;

    private XStreamPersistencyUtils() {
        stepXmlStreamer = new XStream();
        // Lets XStream read back classes under the com.beldevex packages at any depth, as the **
        // wildcard means.
        stepXmlStreamer.allowTypesByWildcard(new String[] { "com.beldevex.**" });
        stepXmlStreamer.alias("step", Step.class);
        stepXmlStreamer.alias("stepTest", StepTestBean.class);
    }

    public static XStreamPersistencyUtils getInstance() {
        return INSTANCE;
    }

    public XStream getStepXmlStreamer() {
        return stepXmlStreamer;
    }
}
