package com.beldevex.platform.shared.standin.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.jniwrapper.win32.host.JdkPlatform;
import com.jniwrapper.win32.host.Services;
import com.jniwrapper.win32.host.WindowsHost;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service steps, chained as a flow would (install, start, query, modify, stop, delete), on the stand-in. */
class WindowsServiceJobsTest {
    static final String A = "com.beldevex.platform.shared.executables.actions.";
    static final String SVC = "AcmeSvc" + ProcessHandle.current().pid();
    static final String USER = "svcuser" + ProcessHandle.current().pid();

    @BeforeAll
    static void prepare() {
        JdkPlatform.prepare();
        WindowsHost.addAccount(USER, "Pa55word", WindowsHost.USERS);
    }

    @AfterAll
    static void removeAccount() {
        WindowsHost.removeAccount(USER);
    }

    static Result run(String step, String... fields) {
        return AgentStandIn.run(A + step, fields).result;
    }

    static String field(String name) {
        return WindowsHost.read(s -> Services.get(s, SVC, name));
    }

    @Test
    void installStartQueryModifyStopDelete() {
        Result r = run("InstallService", "serviceName=" + SVC, "serviceDisplayName=Acme " + SVC,
                "executablePath=C:\\acme\\acme.exe", "startupType=Manual");
        assertEquals("Acme " + SVC + " service was installed successfully", r.getDescription());
        assertEquals("Failed to install service. Service " + SVC.toLowerCase() + " already exists.",
                run("InstallService", "serviceName=" + SVC.toLowerCase(), "serviceDisplayName=x",
                        "executablePath=C:\\x.exe").getDescription());
        assertTrue(run("services.CheckIfServiceExists", "serviceName=" + SVC).isResult());

        r = run("StartService", "serviceName=Acme " + SVC);
        assertEquals("Action [Start Windows Service] finished successfully: <BR>Service [C:\\acme\\acme.exe] was found in "
                + "state [STOPPED] and is now in state [RUNNING]<BR>", r.getDescription());
        assertTrue(run("services.CheckServiceStatus", "serviceName=" + SVC, "expectedStatus=RUNNING").isResult());
        Run old = AgentStandIn.run(A + "CheckServiceStatus", "serviceName=" + SVC, "expectedStatus=STOPPED");
        assertFalse(old.result.isResult());
        assertEquals("RUNNING", old.out("actuallStatus"));
        assertTrue(run("RestartService", "serviceName=" + SVC).isResult());

        assertTrue(run("ModifyServiceProperties", "serviceName=" + SVC, "serviceDescription=Does acme things",
                "serviceStartupType=Automatic", "firstFailureAction=Restart_Service", "restartServiceDelayMinutes=2",
                "resetPeriodDays=1", "commandToRun=C:\\acme\\alert.cmd").isResult());
        assertEquals("1:120000,0:0,0:0", field("failure.actions"));
        // a second change reads the actions back first (size probe, last error 122) and keeps the first one
        assertTrue(run("ModifyServiceProperties", "serviceName=" + SVC, "secondFailureAction=Run_Command").isResult());
        assertEquals("1:120000,3:0,0:0", field("failure.actions"));
        assertEquals("C:\\acme\\alert.cmd", field("failure.command"));

        Run get = AgentStandIn.run(A + "GetServiceProperties", "serviceName=" + SVC.toUpperCase());
        assertTrue(get.result.isResult(), get.result.getDescription());
        assertEquals("Does acme things", get.out("serviceDescription"));
        assertEquals("Automatic", get.out("serviceStartupType").toString());
        assertEquals("LocalSystem", get.out("userName"));

        assertTrue(run("ChangeServiceCredentials", "serviceName=" + SVC, "startAccount=.\\" + USER,
                "password=Pa55word", "startupType=Disabled").isResult());
        assertEquals(".\\" + USER, field("startAccount"));
        assertFalse(run("ChangeServiceCredentials", "serviceName=" + SVC, "startAccount=.\\" + USER,
                "password=wrong").isResult());

        assertTrue(run("StopService", "serviceName=" + SVC).isResult());
        r = run("StartService", "serviceName=" + SVC);
        assertTrue(r.getDescription().contains("The service cannot be started, either because it is disabled"), r.getDescription());
        assertEquals("Service " + SVC + " has been successfully deleted",
                run("DeleteWindowsService", "serviceName=" + SVC).getDescription());
        assertFalse(run("services.CheckIfServiceExists", "serviceName=" + SVC).isResult());
        assertEquals("Action [Stop Windows Service] failed: Service [" + SVC + "] was not found.",
                run("StopService", "serviceName=" + SVC).getDescription());
    }

    @Test
    void installWithAccountGrantsServiceLogonAndRejectsBadPassword() {
        String svc = SVC + "b";
        assertFalse(run("InstallService", "serviceName=" + svc, "serviceDisplayName=B", "executablePath=C:\\b.exe",
                "startAccount=.\\" + USER, "password=nope").isResult());
        assertTrue(run("InstallService", "serviceName=" + svc, "serviceDisplayName=B", "executablePath=C:\\b.exe",
                "startAccount=.\\" + USER, "password=Pa55word").isResult());
        assertTrue(WindowsHost.get("acct." + USER + ".rights").contains("SeServiceLogonRight"));
        assertTrue(run("DeleteWindowsService", "serviceName=" + svc).isResult());
        // a bare account name is the whole user name
        assertTrue(run("InstallService", "serviceName=" + svc + "d", "serviceDisplayName=D", "executablePath=C:\\d.exe",
                "startAccount=" + USER, "password=Pa55word").isResult());
        assertTrue(run("DeleteWindowsService", "serviceName=" + svc + "d").isResult());
    }

    @Test
    void restartServiceWithoutDelayKeepsTheExistingDelay() {
        String svc = SVC + "e";
        assertTrue(run("InstallService", "serviceName=" + svc, "serviceDisplayName=E", "executablePath=C:\\e.exe").isResult());
        assertTrue(run("ModifyServiceProperties", "serviceName=" + svc, "firstFailureAction=Restart_Service",
                "restartServiceDelayMinutes=2").isResult());
        Result r = run("ModifyServiceProperties", "serviceName=" + svc, "firstFailureAction=Restart_Service",
                "secondFailureAction=Restart_Service");
        assertTrue(r.isResult(), r.getDescription());
        assertEquals("1:120000,1:0,0:0", WindowsHost.read(s -> Services.get(s, svc, "failure.actions")));
        assertTrue(run("DeleteWindowsService", "serviceName=" + svc).isResult());
    }

    @Test
    void serviceStillOpenIsOnlyMarkedForDeletion() throws Exception {
        String svc = SVC + "c";
        assertTrue(run("InstallService", "serviceName=" + svc, "serviceDisplayName=C", "executablePath=C:\\c.exe").isResult());
        Service held = new ServiceManager().open(svc, new Service.AccessRights());
        Result r = run("DeleteWindowsService", "serviceName=" + svc);
        assertEquals("Failed to immediately delete service " + svc + ", It has been marked for deletion", r.getDescription());
        assertFalse(r.isResult());
        held.close();
    }
}
