package com.beldevex.platform.shared.standin.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.liquor.dtos.cmm.integration.RecipeOrRoleDto;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.util.JsonParser;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.releasecenter.model.cmm.shared.responses.BootstrapNodeResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefEnvironmentsResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefNodesResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefRecipesAndRolesResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefServerResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.RunChefRunListResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.RunChefWorkstationCommandResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.ValidateChefNodeResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.ValidatePuppetNodeResponse;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chef steps against the knife / chef-client / wget stand-ins of stubs/bin/chef, working on a copy of their
 * sample Chef server state (stubs/bin/chef/state). The run-list and bootstrap steps write under /etc/chef (run as
 * root): whatever was there is put back afterwards. The puppet validation step of the chef package needs
 * /etc/init.d/pe-puppetserver (stubs/bin/setup-cm-standins).
 */
class ChefStepsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.actions.configurationManager.chef.";
    static final Path ETC_CHEF = Path.of("/etc/chef");
    static final String ORG_URL = "https://chef.example.test/organizations/acme";
    @TempDir static Path tmp;
    static Path chefBin, state, repo, etcChefSaved;

    @BeforeAll
    static void chefServerAndRepo() throws IOException {
        Path dir = Path.of("").toAbsolutePath();
        while (!Files.isRegularFile(dir.resolve("stubs/bin/chef/knife"))) {
            dir = dir.getParent();
        }
        chefBin = dir.resolve("stubs/bin/chef");
        state = copy(chefBin.resolve("state"), tmp.resolve("state"));
        repo = Files.createDirectories(tmp.resolve("chef-repo/.chef")).getParent();
        Files.writeString(repo.resolve(".chef/knife.rb"), "log_level :info\nlog_location STDOUT\nnode_name \"admin\"\n"
                + "chef_server_url \"" + ORG_URL + "\"\nstandin_state \"" + state + "\"\n");
        if (Files.exists(ETC_CHEF)) {
            etcChefSaved = copy(ETC_CHEF, tmp.resolve("etc-chef-saved"));
        }
    }

    @AfterAll
    static void putBackEtcChef() throws IOException {
        delete(ETC_CHEF);
        if (etcChefSaved != null) {
            copy(etcChefSaved, ETC_CHEF);
        }
    }

    static Run knifeStep(String step, String... more) {
        String[] a = Arrays.copyOf(more, more.length + 2);
        a[more.length] = "chefRepoPath=" + repo;
        a[more.length + 1] = "knifePath=" + chefBin;
        return AgentStandIn.run(PKG + step, a);
    }

    @Test
    void listsEnvironments() {
        Run r = knifeStep("CMGetChefEnvironmentsAction");
        assertTrue(r.result.isResult(), r.result.getDescription());
        List<String> envs = List.of("_default", "development", "production", "staging");
        assertEquals(envs, List.of((String[]) r.out("environmentList")));
        assertEquals(envs, ((GetChefEnvironmentsResponse) r.out("configReturnResult")).getEnvironments());

        r = knifeStep("CMGetChefEnvironmentsAction", "environmentsWithUri=true");
        assertTrue(List.of((String[]) r.out("environmentList")).contains("staging:" + ORG_URL + "/environments/staging"));
    }

    @Test
    void listsNodesWithTheirAddresses() {
        Run r = knifeStep("CMGetChefNodesAction");
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals(List.of("db01", "web01", "web02"), List.of((String[]) r.out("NodeList")).stream().sorted().toList());
        GetChefNodesResponse res = (GetChefNodesResponse) r.out("configReturnResult");
        assertTrue(res.isSuccess());
        assertEquals(Map.of("web01", "10.20.0.11", "web02", "10.20.0.12", "db01", "10.20.0.21"), res.getNodesAndIPs());

        r = knifeStep("CMGetChefNodesAction", "returnIPAddress=true", "nodesWithUri=true");
        assertTrue(List.of((String[]) r.out("NodeList")).contains("10.20.0.21:" + ORG_URL + "/nodes/db01"));
    }

    @Test
    void aNodeWithoutItsUriFailsTheListing() throws IOException {
        Path bin = Files.createDirectories(tmp.resolve("knife-without-a-uri"));
        Files.writeString(bin.resolve("knife"), "#!/bin/sh\nif [ \"$1 $2\" = \"node list\" ]; then \"" + chefBin
                + "/knife\" \"$@\" | grep -v db01; else exec \"" + chefBin + "/knife\" \"$@\"; fi\n").toFile().setExecutable(true);
        Run r = AgentStandIn.run(PKG + "CMGetChefNodesAction", "nodesWithUri=true", "chefRepoPath=" + repo, "knifePath=" + bin);
        assertFalse(r.result.isResult(), r.result.getDescription());
        assertInstanceOf(ConfigurationErrorResponse.class, r.out("configReturnResult"));
    }

    @Test
    void rolesAndRecipesOfAnEnvironment() {
        Run r = knifeStep("CMGetRolesAndRecipesForEnvironmentAction", "environment=production");
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals(List.of("base", "db", "web"), List.of((String[]) r.out("roleList")));
        GetChefRecipesAndRolesResponse res = (GetChefRecipesAndRolesResponse) r.out("configReturnResult");
        RecipeOrRoleDto apache = res.getRecipes().get(0);
        assertEquals(List.of("apache", "default", "1.0.0"), List.of(apache.getCookBookName(), apache.getName(), apache.getVersion()));
        assertEquals(32, apache.getCheckSum().length());
        assertTrue(Files.exists(repo.resolve(".chef/plugins/knife/caplugin.rb")), "the step installs its knife plugin");

        r = knifeStep("CMGetRolesAndRecipesForEnvironmentAction", "environment=prod;ls");
        assertEquals("Invalid environment name: prod;ls", r.result.getDescription());
        r = knifeStep("CMGetRolesAndRecipesForEnvironmentAction", "environment=qa");
        assertEquals("Could not retrieve roles or recipes", r.result.getDescription());
    }

    @Test
    void readsKnifeRb() throws IOException {
        Run r = knifeStep("CMGetKnifeRBInfo");
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals(ORG_URL, r.out("chefServerURL"));
        assertEquals("acme", r.out("chefOrg"));
        assertEquals("admin", r.out("nodeName"));
        ValidateChefNodeResponse res = (ValidateChefNodeResponse) r.out("configReturnResult");
        assertEquals("chef.example.test", res.getKnifeRB().getChefServer());
        assertTrue(r.result.getDescription().contains("\"logLevel\":\":info\""), r.result.getDescription());

        Path empty = Files.createDirectories(tmp.resolve("no-repo"));
        r = AgentStandIn.run(PKG + "CMGetKnifeRBInfo", "chefRepoPath=" + empty, "knifePath=" + chefBin);
        assertTrue(r.result.getDescription().contains("\"message\":\"Invalid Chef-Repo\""), r.result.getDescription());
        assertEquals(List.of("Invalid Chef-Repo"), ((ValidateChefNodeResponse) r.out("configReturnResult")).getErrorMessages());
        r = AgentStandIn.run(PKG + "CMGetKnifeRBInfo", "chefRepoPath=" + repo, "knifePath=" + empty);
        assertFalse(((ValidateChefNodeResponse) r.out("configReturnResult")).isSuccess());
        assertTrue(r.result.getDescription().contains("knifeLocation"));
    }

    @Test
    void readsTheChefServerOfANode() throws IOException {
        Path clientRb = Files.writeString(tmp.resolve("client.rb"), "log_location STDOUT\nchef_server_url  \"https://chef2.example.test:8443/organizations/ops\"\n");
        Run r = AgentStandIn.run(PKG + "CMGetChefServerFromNodeAction", "clientRBLocation=" + clientRb);
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals("https://chef2.example.test:8443/organizations/ops", r.out("chefServer"));
        assertEquals("chef2.example.test", ((GetChefServerResponse) r.out("configReturnResult")).getChefHost());

        r = AgentStandIn.run(PKG + "CMGetChefServerFromNodeAction", "clientRBLocation=" + tmp.resolve("none.rb"));
        assertEquals("client.rb doesn't exist or is a directory", r.result.getDescription());
    }

    @Test
    void runsAKnifeCommand() throws IOException {
        Run r = knifeStep("CMRunChefCommand", "chefCommandLineString=knife role list");
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals("base\ndb\nweb\n", r.out("stdOutOutput"));
        assertInstanceOf(RunChefWorkstationCommandResponse.class, r.out("configReturnResult"));

        r = knifeStep("CMRunChefCommand", "chefCommandLineString=knife cookbook upload apache");
        assertFalse(r.result.isResult());
        assertEquals(1, r.out("returnValue"));
        assertTrue(((String) r.out("stdErrOutput")).contains("Cannot find subcommand for: 'cookbook upload apache'"));
        Path noKnifeRb = Files.createDirectories(tmp.resolve("repo-without-knife-rb"));
        r = AgentStandIn.run(PKG + "CMRunChefCommand", "chefCommandLineString=knife role list", "chefRepoPath=" + noKnifeRb,
                "knifePath=" + chefBin);
        assertTrue(r.result.getDescription().contains("NO_KNIFE_RB"), r.result.getDescription());
        assertInstanceOf(ConfigurationErrorResponse.class, r.out("configReturnResult"));
    }

    @Test
    void runsARunListWithTheCaraFormatter() throws IOException {
        Files.createDirectories(ETC_CHEF);
        Files.writeString(ETC_CHEF.resolve("client.rb"), "log_location STDOUT\nchef_server_url \"" + ORG_URL + "\"\n"
                + "node_name \"web02\"\nstandin_state \"" + state + "\"\n");
        Files.deleteIfExists(ETC_CHEF.resolve("caclient.rb"));
        String[] names = { "PATH" }, values = { chefBin + File.pathSeparator + System.getenv("PATH") };
        Map<String, Object> f = new LinkedHashMap<>(Map.of("runListItem", "role[web]", "chefEnvironment", "staging",
                "environmentVariablesNames", names, "environmentVariablesValues", values));
        Run r = AgentStandIn.run(PKG + "CMExecuteChefRunListAction", f);
        assertTrue(r.result.isResult(), r.result.getDescription());
        RunChefRunListResponse res = (RunChefRunListResponse) r.out("configReturnResult");
        assertEquals(0, res.getStatus());
        assertTrue(res.getOutput().contains("CARA: 8 Resources updated"), res.getOutput());
        assertTrue(res.getOutput().contains("(run-id: " + r.out("runId") + ")"));
        assertTrue(Files.readString(ETC_CHEF.resolve("caclient.rb")).contains("require '/etc/chef/cara-chef-formatter'"));

        f.putAll(Map.of("runListItem", "recipe[apache::broken]", "chefEnvironment", "development"));
        r = AgentStandIn.run(PKG + "CMExecuteChefRunListAction", f);
        assertFalse(r.result.isResult());
        ConfigurationErrorResponse err = (ConfigurationErrorResponse) r.out("configReturnResult");
        assertEquals(r.out("runId"), err.getRunId());
        assertTrue(err.getErrorMessages().get(0).contains("TemplateError"), err.getErrorMessages().toString());

        f.put("runListItem", "");
        r = AgentStandIn.run(PKG + "CMExecuteChefRunListAction", f);
        assertTrue(r.result.getDescription().contains("Skip the chef-client run as run-list is empty."));
    }

    @Test
    void bootstrapsANode() throws IOException {
        Path work = tmp.resolve("bootstrap"); // made by the step, and removed again after a successful run
        String[] names = { "PATH", "CHEF_STANDIN_STATE" };
        String[] values = { chefBin + File.pathSeparator + System.getenv("PATH"), state.toString() };
        Map<String, Object> f = new LinkedHashMap<>(Map.of("chefServerUrl", ORG_URL, "chefNodeHostName", "boot01",
                "validationPemFileContent", "VALIDATION KEY", "clientPemFileContent", "CLIENT KEY", "chefVersion", "12",
                "workDirectory", work.toString(), "environmentVariablesNames", names, "environmentVariablesValues", values));
        Run r = AgentStandIn.run(PKG + "CMManualBootstrapClientSideAction", f);
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals(0, ((BootstrapNodeResponse) r.out("configReturnResult")).getReturnCode());
        assertTrue(Files.readString(state.resolve("nodes/boot01.json")).contains("\"chef_environment\": \"_default\""));
        assertEquals("12\n", Files.readString(state.resolve("installed_client_version")));
        assertTrue(Files.exists(ETC_CHEF.resolve("trusted_certs/chef_example_test.crt")));
        assertFalse(Files.exists(work));

        f.put("chefVersion", "12 beta");
        r = AgentStandIn.run(PKG + "CMManualBootstrapClientSideAction", f);
        assertFalse(r.result.isResult());
        assertTrue(((String) r.out("stdErrOutput")).contains("Unable to retrieve a valid package!"));
        assertInstanceOf(ConfigurationErrorResponse.class, r.out("configReturnResult"));
    }

    @Test
    void validatesThePuppetServerService() throws Exception {
        String initScript = "/etc/init.d/pe-puppetserver";
        boolean running = new ProcessBuilder(initScript, "status").start().waitFor() == 0;
        try {
            assertEquals(0, new ProcessBuilder(initScript, "start").start().waitFor());
            Run r = AgentStandIn.run(PKG + "CMPuppetServerValidationAction");
            assertTrue(((ValidatePuppetNodeResponse) r.out("configReturnResult")).isSuccess());
            assertEquals(0, new ProcessBuilder(initScript, "stop").start().waitFor());
            r = AgentStandIn.run(PKG + "CMPuppetServerValidationAction");
            assertTrue(r.result.isResult());
            assertEquals(List.of("The Puppet Server is not started yet."), ((ValidatePuppetNodeResponse) r.out("configReturnResult")).getErrorMessages());
        } finally {
            new ProcessBuilder(initScript, running ? "start" : "stop").start().waitFor();
        }
    }

    @Test
    void jsonParserMainReadsANodeShownByKnife() throws Exception {
        Path cwd = Files.createDirectories(tmp.resolve("jsonparser"));
        Path json = Files.createDirectories(cwd.resolve("C:/DATA/Beldevex")).resolve("nodeinfo.json");
        Process knife = new ProcessBuilder(chefBin.resolve("knife").toString(), "node", "show", "web01", "-l", "-F", "json")
                .directory(repo.toFile()).redirectOutput(json.toFile()).start();
        assertEquals(0, knife.waitFor());
        StringBuilder cp = new StringBuilder();
        for (Class<?> c : List.of(JsonParser.class, org.apache.log4j.Logger.class, javax.json.Json.class)) {
            cp.append(Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI())).append(File.pathSeparator);
        }
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                cp.toString(), JsonParser.class.getName()).directory(cwd.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        List<String> lines = out.lines().filter(l -> !l.contains("log4j")).toList();
        assertEquals(List.of("x86_64-linux", "1.16.2-debian", "string", "object", "number", "[eth0]", "10.20.0.11"), lines);
    }

    static Path copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to;
    }

    static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }
}
