package com.beldevex.platform.shared.standin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.AddArrayValueAction;
import com.beldevex.platform.shared.executables.actions.GetSystemProperty;
import com.beldevex.platform.shared.persistency.XStreamPersistencyUtils;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.util.exceptions.ValidationResultFriendlyException;
import com.beldevex.platform.shared.util.results.QuietActionsExecutor;

/** QuietActionsExecutor called directly, and both TestUtils.createTestXml step-template writers. */
class UtilitiesTest {

    @Test
    void quietActionsExecutor() {
        QuietActionsExecutor executor = new QuietActionsExecutor("Deploy failed");
        AtomicBoolean cleaned = new AtomicBoolean();
        Result ok = executor.executeLogic(() -> new BooleanResult(true, "done"), () -> cleaned.set(true));
        assertTrue(ok.isResult());
        assertEquals("done", ok.getDescription());
        assertTrue(cleaned.get(), "the cleaner runs");

        Result invalid = executor.executeLogic(() -> {
            throw new ValidationResultFriendlyException("port is empty");
        });
        assertFalse(invalid.isResult());
        assertTrue(invalid.getDescription().matches("Deploy failed.*Validation Failed:.*port is empty.*"), invalid.getDescription());

        Result crash = executor.executeLogic(() -> {
            throw new IllegalStateException("disk <full>");
        });
        assertFalse(crash.isResult());
        assertTrue(crash.getDescription().contains("Internal Error:"), crash.getDescription());
        assertTrue(crash.getDescription().contains("disk &lt;full&gt;"), crash.getDescription());
    }

    @Test
    void createTestXmlWithExpectedResult(@TempDir Path dir) throws Exception {
        AgentStandIn.Run run = AgentStandIn.run(GetSystemProperty.class.getName(), "propertyName=java.version");
        File file = dir.resolve("full.xml").toFile();
        com.beldevex.platform.shared.util.TestUtils.createTestXml((GetSystemProperty) run.step, run.result, file.getPath());
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("root/param.folder/in.propertyName"), xml);
        assertTrue(xml.contains("<targetField>propertyName</targetField>"), xml);
        assertTrue(xml.contains("root/param.folder/out.propertyValue"), xml);
        assertTrue(xml.contains(System.getProperty("java.version")), xml);
        Object bean = XStreamPersistencyUtils.getInstance().getStepXmlStreamer().fromXML(xml);
        assertEquals("com.beldevex.platform.shared.temp.StepTestBean", bean.getClass().getName());
        com.beldevex.platform.shared.executables.actions.TestUtils.createTestXml((GetSystemProperty) run.step, new BooleanResult(false, "given result"), file.getPath());
        assertTrue(Files.readString(file.toPath()).contains("given result"));
    }

    @Test
    void createTestXmlSample(@TempDir Path dir) throws Exception {
        File file = dir.resolve("sample.xml").toFile();
        com.beldevex.platform.shared.executables.actions.TestUtils.createTestXml(new AddArrayValueAction(), file.getPath());
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<targetField>inputArray</targetField>"), xml);
        assertTrue(xml.contains("<sourceField>result</sourceField>"), xml);
        assertTrue(xml.contains("string.value.parameter.1"), xml);
    }
}
