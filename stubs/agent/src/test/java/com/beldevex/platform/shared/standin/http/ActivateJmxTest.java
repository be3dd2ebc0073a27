package com.beldevex.platform.shared.standin.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Activate JMX against a second JVM that the test starts with remote JMX (RMI) on 127.0.0.1. */
class ActivateJmxTest {
    static final String STEP = "com.beldevex.platform.shared.executables.actions.ActivateJMX";
    static Process jvm;
    static int port;

    @BeforeAll
    static void startJvm(@TempDir Path dir) throws Exception {
        // the JVM the test starts only waits to be asked over JMX
        Path idle = Files.writeString(dir.resolve("Idle.java"), "class Idle { public static void main(String[] a) throws Exception"
                + " { Thread.sleep(" + TimeUnit.MINUTES.toMillis(5) + "L); } }");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        jvm = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Dcom.sun.management.jmxremote.port=" + port, "-Dcom.sun.management.jmxremote.rmi.port=" + port,
                "-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
                idle.toString()).inheritIO().start();
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        for (int i = 0; i < 300; i++) {
            try (JMXConnector c = JMXConnectorFactory.connect(url)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the JMX JVM did not answer on port " + port);
    }

    @AfterAll
    static void stopJvm() {
        jvm.destroyForcibly();
    }

    static Run jmx(String... more) {
        String[] f = {"serverURL=/jndi/rmi://127.0.0.1", "port=" + port, "JMXName=java.lang:type=Threading"};
        String[] all = java.util.Arrays.copyOf(f, f.length + more.length);
        System.arraycopy(more, 0, all, f.length, more.length);
        return AgentStandIn.run(STEP, all);
    }

    @Test
    void invokesAnOperationWithConvertedParameters() {
        Run r = jmx("operationName=getThreadCpuTime", "operationParameters=1", "operationParameterTypes=long");
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertTrue(r.out("returnObject") instanceof Long && (Long) r.out("returnObject") > 0, String.valueOf(r.out("returnObject")));
    }

    @Test
    void reportsWhatWentWrong() {
        String d = jmx("JMXName=demo:type=Missing", "operationName=run").result.getDescription();
        assertTrue(d.contains("The MBean specified is not registered in the MBean server"), d);
        d = jmx("operationName=getThreadCpuTime", "operationParameters=one", "operationParameterTypes=long").result.getDescription();
        assertTrue(d.contains("Exception caught while trying to convert string one"), d);
        d = jmx("operationName=getThreadCpuTime", "operationParameters=1,2", "operationParameterTypes=long").result.getDescription();
        assertTrue(d.contains("Length of operationParameterTypes and operationParameters is not equal"), d);
        d = jmx("operationName=getThreadCpuTime", "isSSL=true").result.getDescription();
        assertTrue(d.contains("One or more of the essential parameters for SSL enabled connection are missing"), d);
        Run r = jmx("operationName=getThreadCpuTime", "port=1");
        assertFalse(r.result.isResult());
        assertTrue(r.result.getDescription().startsWith("Connection cannot be made because of a communication problem"),
                r.result.getDescription());
    }
}
