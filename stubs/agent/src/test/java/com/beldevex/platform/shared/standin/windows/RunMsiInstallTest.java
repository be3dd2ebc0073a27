package com.beldevex.platform.shared.standin.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.jniwrapper.win32.host.JdkPlatform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Run MSI Installer on the Windows path against the msiexec stand-in (stubs/bin/msiexec on PATH; its state folder is
 * $MSIEXEC_STATE_DIR, else msiexec-standin under the temp folder), and the Linux-only guard of Get Unix/Linux OS Details.
 */
class RunMsiInstallTest {
    static final String STEP = "com.beldevex.platform.shared.executables.actions.RunMSIInstall";
    @TempDir Path dir;

    @BeforeAll
    static void processesStartOnThisHost() {
        JdkPlatform.prepare();
    }

    static Path state() {
        String s = System.getenv("MSIEXEC_STATE_DIR");
        return Path.of(s != null ? s : System.getProperty("java.io.tmpdir"), s != null ? "" : "msiexec-standin");
    }

    @Test
    void installsAndRemovesAPackage() throws Exception {
        String product = "hpapp" + ProcessHandle.current().pid();
        Path msi = Files.write(dir.resolve(product + ".msi"), HexFormat.of().parseHex("d0cf11e0a1b11ae100"));
        Path log = dir.resolve("install.log");
        Run r = AgentStandIn.run(STEP, "installerPath=" + msi, "logFilePath=" + log, "listKeys=PORT,MODE", "listValues=8080,full");
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals(0, r.out("exitCode"));
        assertTrue(Files.readString(log).contains("Adding PORT property. Its value is '8080'."));
        Path record = state().resolve("installed/" + product + ".properties");
        assertTrue(Files.readString(record).contains("MODE=full"));

        assertTrue(AgentStandIn.run(STEP, "installerPath=" + msi, "MSIExecutionMode=UNINSTALL").result.isResult());
        assertFalse(Files.exists(record));
        r = AgentStandIn.run(STEP, "installerPath=" + msi, "MSIExecutionMode=UNINSTALL");
        assertFalse(r.result.isResult());
        assertEquals(1605 & 0xff, r.out("exitCode"), "msiexec's ERROR_UNKNOWN_PRODUCT, as far as a POSIX exit status carries it");

        Path notMsi = Files.writeString(dir.resolve("text.msi"), "not an installer");
        r = AgentStandIn.run(STEP, "installerPath=" + notMsi);
        assertFalse(r.result.isResult());
        assertTrue(r.result.getDescription().startsWith("Installation failed. Error:" + (1620 & 0xff)), r.result.getDescription());
        r = AgentStandIn.run(STEP, "installerPath=" + msi, "listKeys=PORT");
        assertEquals("Keys list is not empty while values list is empty", r.result.getDescription());
        r = AgentStandIn.run(STEP, "installerPath=" + dir.resolve("none.msi"));
        assertEquals("The setup file " + dir.resolve("none.msi") + " is missing or is not a file.", r.result.getDescription());
    }

    @Test
    void unixOsDetailsRefuseWindows() {
        Run r = AgentStandIn.run("com.beldevex.platform.shared.executables.actions.os.DetermineNonWindowsPlatformType");
        assertFalse(r.result.isResult());
        assertEquals("Underlying OS is not POSIX compatible.", r.result.getDescription());
    }
}
