package com.beldevex.platform.shared.standin.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldevex.platform.shared.flowcontrol.FlowManager;
import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.ObjectCollectionParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.StringValueParameter;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;

/**
 * The Folder loop over the flow's parameters, and the steps that pause the flow and stop or
 * restart the agent: those end their process, so they run in an agent JVM of their own.
 */
class FlowAndLifecycleJobsTest {
    private static final String A = "com.beldevex.platform.shared.executables.actions.";

    @TempDir
    Path dir;

    @Test
    void folderLoopIteratesOverTheFlowCollection() throws Exception {
        ObjectCollectionParameter servers = new ObjectCollectionParameter("loopServers");
        servers.addChildParameter(new StringValueParameter("host"));
        servers.addChildParameter(new StringValueParameter("port"));
        servers.setValue("<loopServers><item><host>web01</host><port>8080</port></item><item><host>web02</host><port>8081</port></item></loopServers>");
        FlowManager.getMyFlowController().getParameters().addChildParameter(servers);
        FlowManager.getMyFlowController().getParameters().addChildParameter(new ObjectCollectionParameter("emptyServers"));

        Run run = AgentStandIn.run(A + "loops.FolderLoopPreEvaluator", "collectionParameter=root/loopServers");
        assertTrue(run.result.isResult(), run.result.getDescription());
        assertEquals("web01", value(servers.getChildParameters().get("host")));
        assertEquals("8080", value(servers.getChildParameters().get("port")));

        run = AgentStandIn.run(A + "loops.FolderLoopPreEvaluator", Map.of("collectionParameter", "emptyServers"));
        assertEquals("Collection has no value", run.result.getDescription());
    }

    private static Object value(Parameter p) throws Exception {
        Field f = Parameter.class.getDeclaredField("value");
        f.setAccessible(true);
        return f.get(p);
    }

    @Test
    void restartAgentStartsItAgainWithTheSameCommandLine() throws Exception {
        Files.writeString(dir.resolve("new.properties"), "version=2");
        String out = agent(A + "agentdeployment.RestartAgentAction", "updatePropertiesPath=new.properties");
        assertTrue(out.contains("DESCRIPTION=Restart agent sequence finished."), out);
        assertTrue(out.contains("DESCRIPTION=Agent restarted"), out);
        assertEquals("version=2", Files.readString(dir.resolve("update.properties")));
    }

    @Test
    void waitForManualRestartStopsTheAgent() throws Exception {
        long start = System.nanoTime();
        String out = agent(A + "WaitForManualRestartAction");
        assertTrue(out.contains("Pausing flow") && out.contains("Stopping the agent."), out);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(9), "the agent should end on stop(), not on the wait's timeout");
    }

    @Test
    void restartHostRunsTheRebootCommandAfterStoppingTheAgent() throws Exception {
        Path marker = dir.resolve("rebooted");
        String out = agent(A + "RestartMachineAction", "rebootCommand=touch " + marker);
        assertTrue(out.contains("DESCRIPTION=Restart sequence finished.") && out.contains("Stopping the agent."), out);
        for (int i = 0; i < 50 && !Files.exists(marker); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(marker), out);
        assertFalse(out.contains("Exception"), out);
    }

    /** Runs a step through the agent stand-in's main in a JVM of its own, in the test folder. */
    private String agent(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classPath(),
                AgentStandIn.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // a file, not a pipe: an agent started again by a restart writes to it after this process ended
        File log = dir.resolve("agent.log").toFile();
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < 100 && out.contains("Restarting the agent") && !out.contains("DESCRIPTION=Agent restarted"); i++) {
            Thread.sleep(100);
            out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        }
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    private static String classPath() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                cp.append(File.pathSeparator).append(new File(url.toURI()).getPath());
            }
        }
        return cp.toString();
    }
}
