package com.beldevex.platform.shared.standin.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.beldevex.platform.shared.standin.process.ProcessJobsTest.fails;
import static com.beldevex.platform.shared.standin.process.ProcessJobsTest.ok;
import static com.beldevex.platform.shared.standin.process.ProcessJobsTest.run;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.platform.shared.util.linux.GeneralLinuxUtils;
import com.beldevex.platform.shared.utils.OSType;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RPM (into a --root folder of the test), InstallAnywhere / InstallShield (installer scripts made here), OS and system checks. */
class InstallAndSystemJobsTest {
    @TempDir Path dir;

    static Path script(Path file, String body) throws Exception {
        Files.writeString(file, "#!/bin/sh\n" + body);
        assertTrue(file.toFile().setExecutable(true));
        return file;
    }

    static int sh(Path cwd, String command) throws Exception {
        return new ProcessBuilder("/bin/sh", "-c", command).directory(cwd.toFile()).inheritIO().start().waitFor();
    }

    @Test
    void rpmPackageLifecycleInsideATestRoot() throws Exception {
        Files.writeString(dir.resolve("demo.spec"), "Name: hpdemo\nVersion: 1.0\nRelease: 1\nSummary: demo\nLicense: none\n"
                + "BuildArch: noarch\n%description\ndemo\n%install\nmkdir -p %{buildroot}/opt/hpdemo\n"
                + "echo hello > %{buildroot}/opt/hpdemo/hello.txt\n%files\n/opt/hpdemo/hello.txt\n");
        assertEquals(0, sh(dir, "rpmbuild -bb --quiet --define \"_topdir " + dir.resolve("top") + "\" demo.spec"));
        Path root = Files.createDirectories(dir.resolve("root"));
        // Unlike calling /usr/bin/rpm directly, which works on the system's package database, this
        // wrapper always passes --root with the test's root folder and then the step's own
        // arguments, so every RPM step installs into, queries and removes from that folder only.
        String rpm = "rpmExecutablePath=" + script(dir.resolve("rpm"), "exec /usr/bin/rpm --root " + root + " \"$@\"\n");
        assertEquals(0, sh(dir, "./rpm --initdb"));
        String pkg = dir.resolve("top/RPMS/noarch/hpdemo-1.0-1.noarch.rpm").toString();

        Run r = run("RPMGetPackageName", rpm, "RPMFilePath=" + pkg);
        ok(r);
        assertEquals("hpdemo-1.0-1.noarch", r.out("RPMPackageName"));
        fails(run("RPMGetPackageName", rpm, "RPMFilePath=" + dir.resolve("demo.spec")), "generated errors");
        r = run("RPMCheckIfInstalled", rpm, "packageName=hpdemo");
        ok(r);
        assertEquals(false, r.out("wasInstalled"));
        assertEquals("RPM package is not installed", r.result.getDescription());

        r = run("RPMInstall", rpm, "RPMPackagePath=" + pkg);
        ok(r);
        assertEquals("hpdemo-1.0-1.noarch", r.out("RPMPackageName"));
        assertTrue(Files.isRegularFile(root.resolve("opt/hpdemo/hello.txt")));
        assertEquals(true, run("RPMCheckIfInstalled", rpm, "packageName=hpdemo").out("wasInstalled"));
        assertTrue(GeneralLinuxUtils.rpmListLast(dir.resolve("rpm").toString()).getOutput().startsWith("hpdemo-1.0-1.noarch"));
        ok(run("RPMInstall", rpm, "RPMPackagePath=" + pkg));
        fails(run("RPMInstall", rpm, "RPMPackagePath=" + dir.resolve("none.rpm")), "The RPM package is missing or not a file");

        r = run("RPMUnInstall", rpm, "RPMPackageName=hpdemo");
        ok(r);
        assertEquals("Package hpdemo was successfully uninstalled", r.result.getDescription());
        assertFalse(Files.exists(root.resolve("opt/hpdemo/hello.txt")));
        assertEquals("Package hpdemo is not installed", run("RPMUnInstall", rpm, "RPMPackageName=hpdemo").result.getDescription());
        fails(run("RPMCheckIfInstalled", "rpmExecutablePath=" + dir.resolve("no-rpm"), "packageName=hpdemo"), "not found");
    }

    /** InstallAnywhere stand-in: reads installer.properties beside it and writes an XML log where the properties say. */
    static Path installAnywhere(Path folder) throws Exception {
        // Unlike a real installer, this script installs nothing. It exits 1 unless INSTALLER_UI is
        // silent. It then writes a log that always reports success and holds only the PORT value.
        // The log goes to INSTALL_LOG_DESTINATION/INSTALL_LOG_NAME, or to
        // INSTALL_DESTINATION/INSTALL_NAME when no log destination is set.
        return script(folder.resolve("install.bin"), "p=\"$(dirname \"$0\")/installer.properties\"\n"
                + "get() { sed -n \"s/^$1=//p\" \"$p\"; }\n[ \"$(get INSTALLER_UI)\" = silent ] || exit 1\n"
                + "d=$(get INSTALL_LOG_DESTINATION); [ -n \"$d\" ] && log=\"$d/$(get INSTALL_LOG_NAME)\""
                + " || log=\"$(get INSTALL_DESTINATION)/$(get INSTALL_NAME)\"\n"
                + "printf '<InstallationLog>\\n\\t<InstallationSummary status=\"Installation: Successful.\"/>\\n"
                + "\\t<Property name=\"PORT\" value=\"%s\"/>\\n</InstallationLog>\\n' \"$(get PORT)\" > \"$log\"\n");
    }

    @Test
    void installAnywhereWithPropertiesAndWithAnswerFile() throws Exception {
        Path logs = Files.createDirectories(dir.resolve("logs"));
        String setup = "installerPath=" + installAnywhere(dir);
        Run r = run("RunInstallAnywhereInstall", setup, "logFileDirectory=" + logs, "logFileName=ia.xml",
                "listKeys=PORT", "listValues=8080");
        ok(r);
        assertEquals(logs.resolve("ia.xml").toString(), r.out("generatedLogFileFullPath"));
        assertTrue(Files.readString(logs.resolve("ia.xml")).contains("value=\"8080\""));
        fails(run("RunInstallAnywhereInstall", setup, "logFileDirectory=" + logs, "logFileName=ia.xml", "isXMLLogFormat=false"),
                "Installation failed. Error:");
        fails(run("RunInstallAnywhereInstall", setup, "logFileDirectory=" + logs, "logFileName=ia.xml",
                "listKeys=PORT,HOST", "listValues=1"), "Invalid input for keys or values variables.");

        Files.writeString(dir.resolve("installer.properties"), "INSTALLER_UI=silent\nPORT=9090\n");
        r = run("RunInstallAnywhereInstallWithAnswerFile", setup, "logFileDirectory=" + logs, "logFileName=ia2.xml");
        ok(r);
        assertEquals(logs.resolve("ia2.xml").toString(), r.out("generatedLogFileFullPath"));
        assertTrue(Files.readString(logs.resolve("ia2.xml")).contains("value=\"9090\""));
        Files.writeString(dir.resolve("installer.properties"), "PORT=9090\n");
        fails(run("RunInstallAnywhereInstallWithAnswerFile", setup, "logFileDirectory=" + logs + "/", "logFileName=ia2.xml"),
                "does not contain the INSTALLER_UI=silent");
    }

    @Test
    void installAnywhereFromAFolderWithASpace() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("ia setup"));
        Files.writeString(folder.resolve("installer.properties"), "INSTALLER_UI=silent\n");
        ok(run("RunInstallAnywhereInstallWithAnswerFile", "installerPath=" + installAnywhere(folder), "logFileDirectory=" + dir, "logFileName=ia.xml"));
    }

    @Test
    void installShieldWithAnswerFile() throws Exception {
        // Unlike a real setup program, this script installs nothing. It takes the answer file from
        // the -f1 argument and the log path from -f2, and exits 2 when the answer file is missing.
        // Otherwise it writes as ResultCode whatever follows Result= in the answer file, so
        // good.iss yields 0 and bad.iss yields -3.
        String setup = "installerPath=" + script(dir.resolve("setup"), "for a; do case \"$a\" in -f1*) ans=${a#-f1};; -f2*) log=${a#-f2};; esac; done\n"
                + "[ -f \"$ans\" ] || exit 2\nprintf '[ResponseResult]\\nResultCode=%s\\n' \"$(sed -n 's/^Result=//p' \"$ans\")\" > \"$log\"\n");
        Path good = Files.writeString(dir.resolve("good.iss"), "[InstallShield Silent]\nResult=0\n");
        Path bad = Files.writeString(dir.resolve("bad.iss"), "[InstallShield Silent]\nResult=-3\n");
        try {
            Run r = run("RunInstallShieldInstallWithAnswerFile", setup, "answerFilePath=" + good);
            ok(r);
            assertEquals(new File("setup.log").getAbsolutePath(), r.out("generatedLogFilePath"));
            fails(run("RunInstallShieldInstallWithAnswerFile", setup, "answerFilePath=" + bad), "Installation failed. Error:ResultCode=-3");
            fails(run("RunInstallShieldInstallWithAnswerFile", setup, "answerFilePath=" + dir.resolve("none.iss")),
                    "The answer file " + dir.resolve("none.iss") + " is missing or is not a file.");
        } finally {
            new File("setup.log").delete();
        }
    }

    @Test
    void osDetailsAndType() {
        Run r = run("os.DetermineNonWindowsPlatformType");
        ok(r);
        assertEquals("Linux", r.out("osName"));
        assertEquals(System.getProperty("os.version"), r.out("osRelease"));
        assertEquals(!System.getProperty("os.arch").contains("64"), r.out("is32bit"));
        r = AgentStandIn.run("com.beldevex.platform.shared.executables.evaluators.OSTypeEvaluator", "expectedOSType=LINUX");
        ok(r);
        assertEquals(OSType.LINUX, r.out("actualOSType"));
        fails(AgentStandIn.run("com.beldevex.platform.shared.executables.evaluators.OSTypeEvaluator", "expectedOSType=WINDOWS"),
                "Local OS Type [Linux] is not as expected [Windows].");
    }

    @Test
    void systemChecksPassAndFail() {
        int cpus = Runtime.getRuntime().availableProcessors();
        Run r = run("checks.CPUNumberCheck", "expectedNumberOfCPUs=" + cpus, "operator=EQUAL");
        ok(r);
        assertEquals(cpus, r.out("actualNumberOfCPUs"));
        fails(run("checks.CPUNumberCheck", "expectedNumberOfCPUs=" + cpus), "which is not greater than expected " + cpus);
        fails(run("checks.CPUNumberCheck", "expectedNumberOfCPUs=-1"), "Expected CPU number cannot be negative.");

        long freeMb = dir.toFile().getUsableSpace() / (1024 * 1024);
        ok(run("checks.FreeDiskSpaceCheck", "driveName=" + dir.resolve("not/yet/there"), "expectedDiskSpace=1"));
        fails(run("checks.FreeDiskSpaceCheck", "driveName=" + dir, "expectedDiskSpace=" + freeMb * 1000), "mb which is not greater than expected");

        ok(run("checks.MemoryAmountCheck", "expectedMemoryAmount=16", "operator=GREATER_OR_EQUAL"));
        r = run("checks.MemoryAmountCheck", "expectedMemoryAmount=16", "operator=LESS");
        assertFalse(r.result.isResult());
        assertTrue((Long) r.out("actualMemoryAmount") > 16L * 1024 * 1024, r.result.getDescription());
    }
}
