package com.beldevex.platform.shared.flowcontrol;

import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.FolderParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.ObjectCollectionParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.StringValueParameter;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Controls the flow this agent runs: it knows the agent's execution network device id (system
 * property {@value #DEVICE_ID_PROPERTY}, default the host name), holds the flow's parameters (a
 * folder named {@value #ROOT_KEY}) and can pause the flow.
 * <p>
 * The flow's parameters may be given in an XML file named by the system property
 * {@value #PARAMETERS_PROPERTY}: each child of the document element is a parameter; an element
 * holding <code>&lt;item&gt;</code> elements is a collection whose columns are the items' child
 * elements, another element with child elements is a folder, and any other element a string.
 */
public class LocalFlowController {
    private static final Logger _log = LoggerFactory.getLogger(LocalFlowController.class);

    public static final String DEVICE_ID_PROPERTY = "beldevex.agent.deviceId";
    public static final String PARAMETERS_PROPERTY = "beldevex.flow.parameters";
    public static final String ROOT_KEY = "root";

    /**
     * Volatile so flow threads see a pause without locking; this class has no way to clear it.
     */
    private volatile boolean paused;
    private FolderParameter parameters;

    /**
     * The id of this agent in the execution network.
     */
    public String getExecutionNetworkDeviceId() {
        String deviceId = System.getProperty(DEVICE_ID_PROPERTY);
        // The property wins over the host name; "localhost" is used when the host name can't be
        // found.
        if (deviceId != null) {
            return deviceId;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * Pauses the flow: no further step of it is started.
     */
    public void pause() {
        _log.info("Pausing flow of device [" + getExecutionNetworkDeviceId() + "]");
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The flow's parameters.
     */
    public synchronized FolderParameter getParameters() {
        // Synchronized so the file is read only once, by the first caller; without the property
        // the root folder stays empty.
        if (parameters == null) {
            parameters = new FolderParameter(ROOT_KEY);
            String file = System.getProperty(PARAMETERS_PROPERTY);
            if (file != null) {
                loadParameters(new File(file));
            }
        }
        return parameters;
    }

    private void loadParameters(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document with a DOCTYPE declaration is rejected, so no DTD or external entity is
            // loaded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
            for (Element e : children(root)) {
                parameters.addChildParameter(toParameter(e));
            }
            _log.info("Flow parameters read from [" + file + "]");
        } catch (Exception e) {
            // Unchecked, so the failure reaches the caller of getParameters().
            throw new IllegalStateException("Cannot read the flow parameters from [" + file + "]: " + e.getMessage(), e);
        }
    }

    private static Parameter toParameter(Element e) throws Exception {
        Set<Element> children = children(e);
        if (children.isEmpty()) {
            // An element with no child elements becomes a string holding all its text, whitespace
            // included.
            StringValueParameter p = new StringValueParameter(e.getTagName());
            p.setValue(e.getTextContent());
            return p;
        }
        // Only the first child's tag decides; its siblings are taken as items even if they have
        // other names.
        if ("item".equals(children.iterator().next().getTagName())) {
            ObjectCollectionParameter p = new ObjectCollectionParameter(e.getTagName());
            Set<String> columns = new LinkedHashSet<String>();
            for (Element item : children) {
                for (Element cell : children(item)) {
                    // Columns are the union of the items' tags in first-seen order: items
                    // <host/><port/> and <host/><user/> give host, port, user.
                    columns.add(cell.getTagName());
                }
            }
            for (String column : columns) {
                p.addChildParameter(new StringValueParameter(column));
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter xml = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(xml));
            // The collection's value is the whole element as XML, without an XML declaration.
            p.setValue(xml.toString());
            return p;
        }
        FolderParameter p = new FolderParameter(e.getTagName());
        for (Element child : children) {
            p.addChildParameter(toParameter(child));
        }
        return p;
    }

    private static Set<Element> children(Element e) {
        // Only element nodes are kept, in document order; text and comments between them are
        // dropped.
        Set<Element> children = new LinkedHashSet<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
