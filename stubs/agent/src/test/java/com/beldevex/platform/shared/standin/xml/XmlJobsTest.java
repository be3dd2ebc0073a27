package com.beldevex.platform.shared.standin.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.platform.shared.test.ParameterDescriptionAssertion;
import com.beldevex.platform.shared.utils.ClassUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XPath steps, the XML loop pre-evaluator and the steps' ParameterDescriptor check. */
class XmlJobsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.actions.";
    static final String NS = "<root xmlns=\"urn:d\" xmlns:p=\"urn:p\"><item id=\"1\"><name>alpha</name></item>"
            + "<item id=\"2\"><name>beta</name></item><p:extra>e1</p:extra></root>";
    @TempDir Path dir;

    String file(String text) throws Exception {
        return Files.writeString(Files.createTempFile(dir, "x", ".xml"), text).toString();
    }

    static Run run(boolean expected, String step, String... fields) {
        Run r = AgentStandIn.run(PKG + step, fields);
        assertEquals(expected, r.result.isResult(), r.result.getDescription());
        return r;
    }

    @Test
    void queries() throws Exception {
        String ns = file(NS), plain = file("<root><item id=\"1\"/><item id=\"2\"/></root>");
        Run r = run(true, "xml.XpathExecuteQuery", "XMLFilePath=" + ns, "XPathQuery=/d:root/d:item/d:name/text()", "isNamespaceAware=true", "defaultNamespacePrefix=d");
        assertArrayEquals(new String[] { "alpha", "beta" }, (String[]) r.out("XMLElementsValues"));
        assertEquals(1, run(true, "xml.XpathExecuteQuery", "XMLFilePath=" + ns, "XPathQuery=//p:extra", "isNamespaceAware=true").out("XMLElementsCount"));
        run(false, "xml.XpathExecuteQuery", "XMLFilePath=" + ns, "XPathQuery=//item[");
        assertArrayEquals(new String[] { "1", "2" }, (String[]) run(true, "XpathQuery", "XMLFilePath=" + plain, "XPathQuery=/root/item/@id").out("XMLElementsValues"));
        run(false, "XpathQuery", "XMLFilePath=" + dir.resolve("none.xml"), "XPathQuery=/root");
    }

    @Test
    void multiQueries() throws Exception {
        String ns = file(NS);
        Run r = run(true, "xml.XpathMultiQueriesAction", "xmlContent=" + ns, "xpathMainQuery=//item[@id='2']", "xpathQuery1=name/text()", "xpathQuery2=@id");
        assertEquals("beta|2", r.out("xpathResult1") + "|" + r.out("xpathResult2"));
        r = run(true, "xml.XpathMultiQueriesAction", "xmlContent=" + ns, "xpathMainQuery=//p:extra", "xpathQuery1=text()", "ignoreNamespaces=false");
        assertEquals("e1", r.out("xpathResult1"));
        run(false, "xml.XpathMultiQueriesAction", "xmlContent=<r><a>1</a></r>", "xpathMainQuery=/r", "xpathQuery1=a", "xpathQuery2=b", "failIfElementIsNotFull=true");
    }

    @Test
    void insertUpdateDeleteElementsAndAttributes() throws Exception {
        String f = file("<root><item id=\"1\"><name>alpha</name></item><item id=\"2\"><name>beta</name></item></root>");
        assertEquals(true, run(true, "XpathInsert", "XMLFilePath=" + f, "XPathQuery=/root", "XMLElement=<item id=\"3\"><name>gamma</name></item>", "insertedElementLocation=LastChild").out("XMLElementWasFound"));
        run(true, "XpathUpdate", "XMLFilePath=" + f, "XPathQuery=/root/item[@id='1']/name", "newXMLElementValue=ALPHA");
        assertEquals(true, run(true, "XpathInsertAttribute", "XMLFilePath=" + f, "XPathQuery=/root/item", "XMLAttributeName=color", "XMLAttributeValue=red", "insertionMethod=InsertToAll").out("XMLAttributeFound"));
        run(true, "XpathUpdateAttribute", "XMLFilePath=" + f, "XPathQuery=/root/item[@id='2']", "XMLAttributeName=color", "newXMLAttributeValue=blue");
        run(true, "XpathDeleteAttribute", "XMLFilePath=" + f, "XPathQuery=/root/item[@id='3']", "XMLAttributeName=color");
        run(true, "XpathDelete", "XMLFilePath=" + f, "XPathQuery=/root/item[@id='1']");
        run(false, "XpathDelete", "XMLFilePath=" + f, "XPathQuery=/root/item[@id='9']");
        String xml = Files.readString(Path.of(f)).replaceAll(">\\s+<", "><");
        assertTrue(xml.contains("<root><item color=\"blue\" id=\"2\"><name>beta</name></item><item id=\"3\"><name>gamma</name></item></root>"), xml);
        String ns = file(NS);
        run(true, "XpathUpdate", "XMLFilePath=" + ns, "XPathQuery=/d:root/p:extra", "newXMLElementValue=E2", "isNamespaceAware=true", "defaultNamespacePrefix=d");
        assertTrue(Files.readString(Path.of(ns)).contains("<p:extra>E2</p:extra>"));
    }

    @Test
    void insertIntoFileWhoseDeclarationHasNoEncoding() throws Exception {
        String f = file("<?xml version=\"1.0\"?>\n<root>\n   <a/>\n</root>\n");
        run(true, "XpathInsert", "XMLFilePath=" + f, "XPathQuery=/root", "XMLElement=<n/>", "insertedElementLocation=LastChild");
        assertTrue(Files.readString(Path.of(f)).contains("<n/>"));
    }

    @Test
    void xmlLoopPreEvaluator() throws Exception {
        String ns = file(NS);
        Run r = run(true, "loops.XmlLoopPreEvaluator", "xmlContent=" + ns, "xpathMainQuery=//item", "xpathQuery1=name/text()", "xpathQuery2=@id");
        assertEquals("2 alpha 1", r.out("numberOfElements") + " " + r.out("xpathResult1") + " " + r.out("xpathResult2"));
        r = run(true, "loops.XmlLoopPreEvaluator", "xmlContent=" + ns, "xpathMainQuery=//p:extra", "xpathQuery1=text()", "ignoreNamespaces=false");
        assertEquals("e1", r.out("xpathResult1"));
        run(false, "loops.XmlLoopPreEvaluator", "xmlContent=" + ns, "xpathMainQuery=//nothing");
    }

    @Test
    void stepsHaveNoFinalParameterFields() {
        assertTrue(ClassUtils.getClasses("com.beldevex.platform.shared.executables").size() > 200);
        assertEquals("[]", ParameterDescriptionAssertion.checkFieldsAreNotFinal("com.beldevex.platform.shared.executables").toString());
    }
}
