package com.beldevex.platform.shared.standin.agents;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldevex.platform.shared.communication.CommunicationNetwork;
import com.beldevex.platform.shared.flowcontrol.LocalFlowController;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.platform.shared.standin.ExecutionServerStandIn;

/** The jobs that talk to the execution server: agent lists, environment assignments, file transfers, log lines. */
class AgentNetworkJobsTest {
    private static final String A = "com.beldevex.platform.shared.executables.actions.";
    private static final String E = A + "requests.environment.";
    private static final String F = A + "files.";

    @TempDir
    Path dir;
    private ExecutionServerStandIn server;

    @BeforeEach
    void startServer() throws Exception {
        Path network = dir.resolve("network.txt");
        Files.write(network, List.of("agent node-1 127.0.0.1 localhost es-1 reachable", "agent node-2 127.0.0.2 build02 es-1 reachable",
                "agent node-3 127.0.99.3 db03 es-1 unreachable  # down", "environment shop prod web db", "user admin secret"));
        server = new ExecutionServerStandIn(network.toFile(), new ByteArrayInputStream(new byte[0]),
                new PrintStream(new ByteArrayOutputStream())).start(0);
        System.setProperty(CommunicationNetwork.PORT_PROPERTY, String.valueOf(server.getPort()));
        System.setProperty(LocalFlowController.DEVICE_ID_PROPERTY, "node-1");
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
        System.clearProperty(CommunicationNetwork.PORT_PROPERTY);
        System.clearProperty(LocalFlowController.DEVICE_ID_PROPERTY);
    }

    @Test
    void getAgentsForExecutionServer() {
        Run run = AgentStandIn.run(A + "GetAgentsForESAction", "executionServerNodeId=es-1");
        assertTrue(run.result.isResult(), run.result.getDescription());
        assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2" }, (String[]) run.out("agentIps"));
        assertArrayEquals(new String[] { "localhost", "build02" }, (String[]) run.out("hostNames"));

        run = AgentStandIn.run(A + "GetAgentsForESAction", "executionServerNodeId=es-9");
        assertEquals("Unknown execution server node id [es-9]", run.result.getDescription());
    }

    @Test
    void getUnreachableAgents() {
        Run run = AgentStandIn.run(A + "GetUnreachableAgentsAction");
        assertEquals("1 Unreachable Agents retrieved successfully", run.result.getDescription());
        assertArrayEquals(new String[] { "node-3" }, (String[]) run.out("agentNodeIds"));
    }

    @Test
    void assignServersReportsUnidentifiedOnes() {
        Run run = AgentStandIn.run(E + "AssignServersAction", "applicationName=shop", "environmentName=prod", "serverTypeName=web",
                "serverIdentifiers=localhost,nosuch", "asapUsername=admin", "asapPassword=secret");
        assertFalse(run.result.isResult());
        assertArrayEquals(new String[] { "nosuch" }, (String[]) run.out("unidentifiedServers"));
        assertArrayEquals(new String[] { "node-1" }, (String[]) assigned("web").out("serverNodeIds"));
    }

    @Test
    void getAssignedServers() {
        AgentStandIn.run(E + "AssignServersAction", "applicationName=shop", "environmentName=prod", "serverTypeName=db",
                "serverIdentifiers=127.0.0.2");
        Run run = assigned("db");
        assertTrue(run.result.isResult(), run.result.getDescription());
        assertArrayEquals(new String[] { "127.0.0.2" }, (String[]) run.out("serverIps"));
        assertArrayEquals(new String[] { "build02" }, (String[]) run.out("serverNames"));
    }

    @Test
    void unassignServers() {
        AgentStandIn.run(E + "AssignServersAction", "applicationName=shop", "environmentName=prod", "serverTypeName=web",
                "serverIdentifiers=node-1,node-2");
        Run run = AgentStandIn.run(E + "UnassignServersAction", "applicationName=shop", "environmentName=prod", "serverTypeName=web",
                "serverIdentifiers=build02");
        assertTrue(run.result.isResult(), run.result.getDescription());
        assertArrayEquals(new String[] { "node-1" }, (String[]) assigned("web").out("serverNodeIds"));
    }

    @Test
    void assignmentErrorsComeBackAsTheirKind() throws Exception {
        Run run = AgentStandIn.run(E + "GetAssignedServersAction", "applicationName=shop", "environmentName=staging", "serverTypeName=web");
        assertTrue(run.result.getDescription().contains("Validation Failed:<br/>Environment [staging] does not exist"), run.result.getDescription());
        run = AgentStandIn.run(E + "UnassignServersAction", "applicationName=shop", "environmentName=prod", "serverTypeName=web",
                "serverIdentifiers=node-1", "asapUsername=admin", "asapPassword=wrong");
        assertTrue(run.result.getDescription().contains("Authentication Failed"), run.result.getDescription());
        try (ServerSocket nobodyListens = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(CommunicationNetwork.PORT_PROPERTY, String.valueOf(nobodyListens.getLocalPort()));
        }
        run = assigned("web");
        assertFalse(run.result.isResult());
        assertTrue(run.result.getDescription().contains("Internal Error"), run.result.getDescription());
    }

    private static Run assigned(String serverType) {
        return AgentStandIn.run(E + "GetAssignedServersAction", "applicationName=shop", "environmentName=prod", "serverTypeName=" + serverType);
    }

    @Test
    void getFolderFromRemoteAgentMergesIntoDestination() throws Exception {
        Files.createDirectories(dir.resolve("remote/conf/sub"));
        Files.writeString(dir.resolve("remote/conf/sub/app.conf"), "new");
        Files.createDirectories(dir.resolve("local/conf"));
        Files.writeString(dir.resolve("local/conf/keep.conf"), "kept");
        Run run = AgentStandIn.run(F + "LegacyGetFileFromRemoteAgent", "agentIp=127.0.0.2", "sourcePath=" + dir.resolve("remote/conf"),
                "destinationPath=" + dir.resolve("local/conf"));
        assertTrue(run.result.isResult(), run.result.getDescription());
        assertEquals("new", Files.readString(dir.resolve("local/conf/sub/app.conf")));
        assertEquals("kept", Files.readString(dir.resolve("local/conf/keep.conf")));

        run = AgentStandIn.run(F + "LegacyGetFileFromRemoteAgent", "agentIp=127.0.12.3", "sourcePath=" + dir.resolve("remote/conf"),
                "destinationPath=" + dir.resolve("local/x"));
        assertEquals("could not find Agent id for IP [127.0.12.3].", run.result.getDescription());
        run = AgentStandIn.run(F + "LegacyGetFileFromRemoteAgent", "agentIp=node-2", "sourcePath=" + dir.resolve("remote/conf/sub/app.conf"),
                "destinationPath=" + dir.resolve("local/conf"));
        assertTrue(run.result.getDescription().contains("Cannot replace folder"), run.result.getDescription());
    }

    @Test
    void putFileInRemoteAgent() throws Exception {
        Path source = Files.writeString(dir.resolve("put.txt"), "payload");
        Path target = dir.resolve("remote/in/put.txt");
        Run run = AgentStandIn.run(F + "LegacyPutFileInRemoteAgent", "agentIp=node-2", "sourcePath=" + source, "destinationPath=" + target);
        assertTrue(run.result.isResult(), run.result.getDescription());
        assertEquals("payload", Files.readString(target));

        run = AgentStandIn.run(F + "LegacyPutFileInRemoteAgent", "agentIp=node-2", "sourcePath=" + source, "destinationPath=" + target,
                "overwrite=false");
        assertTrue(run.result.getDescription().contains("already exists and can not be overwritten"), run.result.getDescription());
        run = AgentStandIn.run(F + "LegacyPutFileInRemoteAgent", "agentIp=127.0.99.3", "sourcePath=" + source, "destinationPath=" + target);
        assertEquals("failed to connect remote agent: node-3.", run.result.getDescription());
    }

    @Test
    void logToFileOnCenterMachine() throws Exception {
        Path txt = dir.resolve("center/deploy.log");
        Path csv = dir.resolve("center/deploy.csv");
        assertTrue(AgentStandIn.run(A + "LogAction", "filePath=" + txt, "message=started").result.isResult());
        assertTrue(AgentStandIn.run(A + "LogAction", "filePath=" + csv, "arrMsgs=a,b", "fileType=CSV").result.isResult());
        assertTrue(Files.readString(txt).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tnode-1\tstarted\\R"), Files.readString(txt));
        assertTrue(Files.readString(csv).matches("\"[-0-9 :]+\",\"node-1\",\"a\",\"b\"\\R"), Files.readString(csv));

        Run run = AgentStandIn.run(A + "LogAction", "filePath=" + txt, "message=x", "arrMsgs=a");
        assertTrue(run.result.getDescription().startsWith("A message was entered both"), run.result.getDescription());
        Files.writeString(dir.resolve("put.txt"), "a file, not a folder");
        run = AgentStandIn.run(A + "LogAction", "filePath=" + dir.resolve("put.txt/x.log"), "message=x");
        assertTrue(run.result.getDescription().contains("Cannot write to"), run.result.getDescription());
    }
}
