package com.beldevex.platform.shared.standin.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.communication.service.configurationmanagement.PuppetNodeData;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.releasecenter.model.cmm.shared.requests.GetPuppetEnvironmentsRequest;
import com.beldevex.releasecenter.model.cmm.shared.requests.GetPuppetRolesRequest;
import com.beldevex.releasecenter.model.cmm.shared.requests.PuppetMasterServerConfigRequest;
import com.beldevex.releasecenter.model.cmm.shared.requests.ValidatePuppetNodeRequest;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetPuppetEnvironmentsResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetPuppetNodesResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetPuppetRolesResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.RunPuppetAgentResponse;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The puppet steps against Debian's puppet-agent (`puppet config print`, `puppet apply`) and the PE stand-ins that
 * stubs/bin/setup-cm-standins installs (/opt/puppet/bin/puppet). Each run gets its own environment under the real
 * environmentpath (removed after); the node list comes from a PuppetDB stand-in on the fixed 127.0.0.1:8080.
 */
class PuppetStepsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.actions.configurationManager.puppet.";
    static final String PE_BIN = "/opt/puppet/bin";
    static final String ENV = "cmtest" + ProcessHandle.current().pid();
    @TempDir static Path tmp;
    static Path envPath, envDir, site;
    static boolean madeEnvPath;
    static String certname, confdir;

    @BeforeAll
    static void environment() throws Exception {
        envPath = Path.of(puppet("config", "print", "environmentpath"));
        madeEnvPath = !Files.exists(envPath);
        envDir = envPath.resolve(ENV);
        Path roles = Files.createDirectories(envDir.resolve("modules/role/manifests"));
        Files.writeString(roles.resolve("web.pp"), "class role::web {\n  notify { 'role::web applied': }\n}\n");
        Files.writeString(roles.resolve("db.pp"), "class role::db {\n  notify { 'role::db applied': }\n}\n");
        site = Files.createDirectories(envDir.resolve("manifests")).resolve("site.pp");
        Files.writeString(site, "node default { }\n");
        certname = puppet("config", "print", "certname");
        confdir = puppet("config", "print", "confdir");
    }

    @AfterAll
    static void removeEnvironment() throws Exception {
        ChefStepsTest.delete(madeEnvPath ? envPath : envDir);
    }

    static String puppet(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "/usr/bin/puppet";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    static Run step(String step, Object request, Object... more) {
        Map<String, Object> f = new java.util.LinkedHashMap<>();
        f.put("configureRequest", request);
        for (int i = 0; i < more.length; i += 2) {
            f.put((String) more[i], more[i + 1]);
        }
        return AgentStandIn.run(PKG + step, f);
    }

    static <T> T response(Run r, Class<T> type) {
        return type.cast(r.out("configReturnResult"));
    }

    @Test
    void listsEnvironments() {
        GetPuppetEnvironmentsRequest req = new GetPuppetEnvironmentsRequest();
        req.setPuppetExePath("/usr/bin");
        Run r = step("CMGetPuppetEnvironmentsAction", req);
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertTrue(response(r, GetPuppetEnvironmentsResponse.class).getEnvironments().contains(ENV));

        req.setPuppetExePath(tmp.toString());
        r = step("CMGetPuppetEnvironmentsAction", req);
        assertFalse(r.result.isResult());
        assertTrue(response(r, ConfigurationErrorResponse.class).getErrorMessages().get(0).endsWith("Reason:No permission to get Puppet environmentpath value"));
    }

    @Test
    void listsTheRolesOfAnEnvironment() {
        GetPuppetRolesRequest req = new GetPuppetRolesRequest();
        req.setPuppetExePath(PE_BIN);
        Run r = step("CMGetPuppetRolesAction", req, "environmentName", ENV);
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals(List.of("role::db", "role::web"), response(r, GetPuppetRolesResponse.class).getRoles().stream().sorted().toList());
    }

    /** Stage 0 gives this node a role in the environment's site.pp, the agent run applies it, stage 1 restores site.pp. */
    @Test
    void assignsARoleRunsTheAgentAndRestores() throws Exception {
        PuppetMasterServerConfigRequest req = new PuppetMasterServerConfigRequest();
        req.setPuppetExePath(PE_BIN);
        req.setPuppetNodes(List.of(new PuppetNodeData(ENV, certname, "role::web")));
        Run r = step("CMPuppetMasterServerConfigAction", req);
        assertTrue(response(r, ConfigurationResponse.class).isSuccess(), String.valueOf(response(r, ConfigurationResponse.class).getErrorMessages()));
        assertEquals("node '" + certname + "'{\r\ninclude role::web\r\n}\r\n", Files.readString(site));

        String[] names = { "PUPPETDB_STANDIN_STATE" }, values = { tmp.resolve("puppetdb").toString() };
        r = step("CMExecutePuppetAgentAction", null, "puppetEnvironment", ENV, "environmentVariablesNames", names,
                "environmentVariablesValues", values);
        RunPuppetAgentResponse run = response(r, RunPuppetAgentResponse.class);
        assertEquals(2, run.getReturnCode(), run.getOutput());
        assertEquals(0, run.getStatus());
        assertTrue(run.getOutput().contains("Notice: role::web applied"), run.getOutput());
        assertTrue(Files.readString(tmp.resolve("puppetdb/nodes/" + certname + ".json")).contains("\"facts-environment\": \"" + ENV + "\""));

        r = step("CMExecutePuppetAgentAction", null, "puppetEnvironment", ENV + "; reboot");
        assertEquals(1, response(r, RunPuppetAgentResponse.class).getStatus(), "an illegal environment name fails before any run");
        r = step("CMExecutePuppetAgentAction", null, "puppetEnvironment", ENV + "x");
        assertTrue(response(r, ConfigurationErrorResponse.class).getErrorMessages().get(0).contains("Could not find environment '" + ENV + "x'"));

        req.setRunStage(1);
        r = step("CMPuppetMasterServerConfigAction", req);
        assertTrue(response(r, ConfigurationResponse.class).isSuccess());
        assertEquals("node default { }\n", Files.readString(site));
        assertFalse(Files.exists(Path.of(site + ".backup")));

        req.setRunStage(0);
        req.setPuppetNodes(List.of(new PuppetNodeData("production-" + ENV, certname, "role::db")));
        r = step("CMPuppetMasterServerConfigAction", req);
        assertTrue(response(r, ConfigurationResponse.class).getErrorMessages().get(0).endsWith("site.pp cannot be renamed to backup."));
    }

    @Test
    void aSecondStageZeroKeepsTheOriginalSitePp() throws Exception {
        Path env = envPath.resolve(ENV + "again"), sitePp = Files.createDirectories(env.resolve("manifests")).resolve("site.pp");
        Files.writeString(sitePp, "node default { }\n");
        PuppetMasterServerConfigRequest req = new PuppetMasterServerConfigRequest();
        req.setPuppetExePath(PE_BIN);
        req.setPuppetNodes(List.of(new PuppetNodeData(ENV + "again", certname, "role::web")));
        try {
            step("CMPuppetMasterServerConfigAction", req);
            step("CMPuppetMasterServerConfigAction", req);
            req.setRunStage(1);
            Run r = step("CMPuppetMasterServerConfigAction", req);
            assertTrue(response(r, ConfigurationResponse.class).isSuccess());
            assertEquals("node default { }\n", Files.readString(sitePp));
        } finally {
            ChefStepsTest.delete(env);
        }
    }

    @Test
    void listsNodesFromPuppetDb() throws IOException {
        HttpServer db = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        db.createContext("/v4/nodes", ex -> {
            byte[] body = "[{\"certname\":\"web1.example.test\",\"facts-environment\":\"production\"},{\"certname\":\"db1.example.test\",\"facts-environment\":\"staging\"}]"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        db.start();
        Run r;
        try {
            r = step("CMGetPuppetNodesAction", null);
        } finally {
            db.stop(0);
        }
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals(Map.of("web1.example.test", "production", "db1.example.test", "staging"), response(r, GetPuppetNodesResponse.class).getNodesAndEnv());

        r = step("CMGetPuppetNodesAction", null);
        assertFalse(r.result.isResult());
        assertTrue(r.result.getDescription().contains("Failed to connect to localhost port 8080"), r.result.getDescription());
    }

    @Test
    void listsAPuppetDbOfManyNodes() throws IOException {
        StringBuilder nodes = new StringBuilder("[");
        for (int i = 0; i < 2000; i++) {
            nodes.append(i == 0 ? "" : ",").append("{\"certname\":\"node").append(i).append(".example.test\",\"facts-environment\":\"production\"}");
        }
        byte[] body = nodes.append("]").toString().getBytes(StandardCharsets.UTF_8);
        HttpServer db = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        db.createContext("/v4/nodes", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        db.start();
        try {
            Run r = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> step("CMGetPuppetNodesAction", null));
            assertTrue(r.result.isResult(), r.result.getDescription());
            assertEquals(2000, response(r, GetPuppetNodesResponse.class).getNodesAndEnv().size());
        } finally {
            db.stop(0);
        }
    }

    @Test
    void validatesThePuppetServer() {
        ValidatePuppetNodeRequest req = new ValidatePuppetNodeRequest();
        req.setConfLocation(confdir);
        req.setExecutionLocation(PE_BIN);
        Run r = step("CMPuppetServerValidationAction", req);
        assertTrue(response(r, ConfigurationResponse.class).isSuccess());

        req.setConfLocation(tmp.toString());
        r = step("CMPuppetServerValidationAction", req);
        assertTrue(r.result.isResult());
        assertEquals(List.of("Exit code of [ test -e " + tmp + "/puppet.conf ] is 1. Exit code of [ " + PE_BIN + "/puppet master --version ] is 0."),
                response(r, ConfigurationResponse.class).getErrorMessages());
    }
}
