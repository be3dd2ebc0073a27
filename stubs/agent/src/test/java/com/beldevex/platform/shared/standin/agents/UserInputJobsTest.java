package com.beldevex.platform.shared.standin.agents;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldevex.platform.shared.communication.CommunicationNetwork;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.platform.shared.standin.ExecutionServerStandIn;

/** The user-input steps, answered on the execution server stand-in's console. */
class UserInputJobsTest {
    private static final String A = "com.beldevex.platform.shared.executables.actions.";

    @TempDir
    Path dir;
    private ExecutionServerStandIn server;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** Starts the server with the user's answers, one a line. */
    private void userAnswers(String... lines) throws Exception {
        Path network = Files.write(dir.resolve("network.txt"), List.of("agent node-1 127.0.0.1 localhost es-1 reachable"));
        byte[] typed = (String.join("\n", lines) + (lines.length > 0 ? "\n" : "")).getBytes(StandardCharsets.UTF_8);
        server = new ExecutionServerStandIn(network.toFile(), new ByteArrayInputStream(typed), new PrintStream(console, true)).start(0);
        System.setProperty(CommunicationNetwork.PORT_PROPERTY, String.valueOf(server.getPort()));
    }

    private String shown() {
        return console.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
        System.clearProperty(CommunicationNetwork.PORT_PROPERTY);
    }

    @Test
    void askForParameterValue() throws Exception {
        userAnswers("2.4.1");
        Run run = AgentStandIn.run(A + "EnterFreeText", "operationDescription=Which <b>version</b>?");
        assertEquals("2.4.1", run.out("enteredText"));
        assertTrue(shown().contains("User Input - Ask For Parameter Value"), shown());
    }

    @Test
    void chooseOneOption() throws Exception {
        userAnswers("3");
        Run run = AgentStandIn.run(A + "ChooseAction", "description=Target?", "options=dev,qa,prod");
        assertTrue(run.result.isResult(), run.result.getDescription());
        assertEquals("prod", run.out("chosenOption"));
        assertTrue(shown().contains("  3) prod"), shown());
    }

    @Test
    void chooseMultipleOptions() throws Exception {
        userAnswers("1, 3");
        Run run = AgentStandIn.run(A + "ChooseAction", "description=Targets?", "options=dev,qa,prod", "allowMultipleSelection=true");
        assertArrayEquals(new String[] { "dev", "prod" }, (String[]) run.out("chosenOptions"));
        assertEquals("dev", run.out("chosenOption"));
    }

    @Test
    void chooseWithNothingChosenOrNoOptions() throws Exception {
        userAnswers("");
        Run run = AgentStandIn.run(A + "ChooseAction", "description=Targets?", "options=dev,qa", "allowMultipleSelection=true");
        assertTrue(run.result.getDescription().endsWith("Nothing was chosen."), run.result.getDescription());
        assertNull(run.out("chosenOption"));
        run = AgentStandIn.run(A + "ChooseAction", "description=Targets?", "options=");
        assertEquals("The list of available options is empty", run.result.getDescription());
    }

    @Test
    void stopForManualOperation() throws Exception {
        userAnswers("2");
        Run run = AgentStandIn.run(A + "ManualOperation", "operationDescription=Swap <disk>", "descriptionIsHTML=false",
                "successLabel=Done", "failureLabel=Broken");
        assertFalse(run.result.isResult());
        assertEquals("Manual operation failed", run.result.getDescription());
        assertTrue(shown().contains("Swap <disk>") && shown().contains("  2) Broken"), shown());
    }

    @Test
    void noAnswerWhenTheConsoleIsClosedOrTheServerIsGone() throws Exception {
        userAnswers();
        Run run = AgentStandIn.run(A + "ChooseAction", "description=Target?", "options=dev,qa");
        assertTrue(run.result.getDescription().endsWith("could not receive user input."), run.result.getDescription());
        server.close();
        run = AgentStandIn.run(A + "EnterFreeText", "operationDescription=Version?", "failOnEmptyString=true");
        assertFalse(run.result.isResult());
        assertEquals("User entered :null", run.result.getDescription());
    }
}
