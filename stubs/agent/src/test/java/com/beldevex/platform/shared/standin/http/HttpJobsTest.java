package com.beldevex.platform.shared.standin.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.enums.HttpPutPostMethodTypes;
import com.beldevex.platform.shared.logics.HttpAccessUrlLogic;
import com.beldevex.platform.shared.logics.HttpDownloadLogic;
import com.beldevex.platform.shared.logics.HttpRestLogic;
import com.beldevex.platform.shared.logics.HttpUploadLogic;
import com.beldevex.platform.shared.logics.LogicsFactory;
import com.beldevex.platform.shared.logics.RunCommandLineLogic;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP steps (Access URL, REST, SOAP, download, upload, NTLM, repository artifact) and LogicsFactory against a JDK HttpServer on 127.0.0.1. */
class HttpJobsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.actions.";
    @TempDir static Path dir;
    static HttpServer server;
    static String base;
    static final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", HttpJobsTest::echo);
        server.createContext("/soap", HttpJobsTest::soap);
        server.createContext("/files", ex -> files(ex, ex.getRequestURI().getPath()));
        server.createContext("/ntlm-protected", new NtlmServer("DEMO", "alice", HttpJobsTest::route));
        HttpContext repo = server.createContext("/repo", ex -> files(ex, ex.getRequestURI().getPath()));
        repo.setAuthenticator(new BasicAuthenticator("repo") {
            @Override
            public boolean checkCredentials(String user, String pw) {
                return "deploy".equals(user) && "s3cret".equals(pw);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static Run run(String cls, String... fields) {
        return AgentStandIn.run(PKG + cls, fields);
    }

    static void ok(Run r) {
        assertTrue(r.result.isResult(), r.result.getDescription());
    }

    static void fails(Run r, String text) {
        assertFalse(r.result.isResult(), r.result.getDescription());
        assertTrue(r.result.getDescription().contains(text), r.result.getDescription());
    }

    /** Replies "METHOD body" with the status given as ?status=N (default 200) and records the request. */
    static void echo(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String q = ex.getRequestURI().getQuery();
        seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
        reply(ex, q != null && q.startsWith("status=") ? Integer.parseInt(q.substring(7)) : 200, ex.getRequestMethod() + " " + body);
    }

    static void soap(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean good = "urn:add".equals(ex.getRequestHeaders().getFirst("SOAPAction")) && body.contains("<a>2</a>")
                && ex.getRequestHeaders().getFirst("Content-Type").startsWith("text/xml");
        reply(ex, good ? 200 : 500, "<Envelope><Body><" + (good ? "sum>4</sum" : "Fault/") + "></Body></Envelope>");
    }

    /** GET serves a file under the test folder, PUT/POST store the body there. */
    static void files(HttpExchange ex, String path) throws IOException {
        Path f = dir.resolve(path.substring(1));
        if (ex.getRequestMethod().equals("GET")) {
            if (Files.isRegularFile(f)) {
                byte[] b = Files.readAllBytes(f);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            } else {
                reply(ex, 404, "not found");
            }
        } else {
            Files.createDirectories(f.getParent());
            Files.write(f, ex.getRequestBody().readAllBytes());
            reply(ex, ex.getRequestMethod().equals("PUT") ? 201 : 200, "stored");
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        if (p.endsWith("/info")) {
            reply(ex, 200, "info");
        } else if (p.contains("/files/")) {
            files(ex, p.substring("/ntlm-protected".length()));
        } else if (p.endsWith("/soap")) {
            soap(ex);
        } else {
            echo(ex);
        }
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("X-Demo", "yes");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @Test
    void accessUrlGetsAndPostsAndChecksTheCode() {
        Run r = run("AccessURL", "url=" + base + "/echo", "checkResponseCode=true", "expectedCode=200");
        ok(r);
        assertEquals("GET ", r.out("responseAsString"));
        r = run("AccessURL", "url=" + base + "/echo", "isPost=true", "parameters=a=1,b=2");
        ok(r);
        assertEquals("POST a=1&b=2", r.out("responseAsString"));
        fails(run("AccessURL", "url=" + base + "/echo?status=404", "checkResponseCode=true", "expectedCode=200"),
                "returned [404] while expected [200]");
        fails(run("AccessURL", "url=127.0.0.1/echo"), "URL must contain Scheme");
        fails(run("AccessURL", "url=" + base + "/echo", "proxyServer=127.0.0.1"), "Proxy Server Port is empty.");
    }

    @Test
    void restSendsEachVerbWithBodyAndHeaders() throws IOException {
        seen.clear();
        Path out = dir.resolve("rest/out.txt");
        Run r = run("RESTAction", "uri=" + base + "/echo", "restVerb=POST", "body={\"n\":1}", "httpHeaders=X-Token: t1",
                "includeHTTPHeadersInResponse=true", "responseFilePath=" + out);
        ok(r);
        assertTrue(((String) r.out("responseHeadersAsString")).contains("X-demo: yes"), (String) r.out("responseHeadersAsString"));
        assertTrue(Files.readString(out).endsWith("POST {\"n\":1}"));
        ok(run("RESTAction", "uri=" + base + "/echo/7", "restVerb=PUT", "body=seven"));
        ok(run("RESTAction", "uri=" + base + "/echo/7", "restVerb=DELETE"));
        ok(run("RESTAction", "uri=" + base + "/echo/7"));
        assertEquals(List.of("POST /echo {\"n\":1}", "PUT /echo/7 seven", "DELETE /echo/7 ", "GET /echo/7 "), seen);
        fails(run("RESTAction", "uri=" + base + "/echo?status=500", "checkResponseCode=true", "expectedCode=200"),
                "returned [500] while expected [200]");
        fails(run("RESTAction", "uri=" + base + "/echo", "httpHeaders=no colon here"), "Incorrect HTTP header [no colon here]");
    }

    @Test
    void soapPostsTheRequestFileAndSavesTheAnswer() throws IOException {
        Path req = Files.writeString(dir.resolve("req.xml"), "<Envelope><Body><add><a>2</a><b>2</b></add></Body></Envelope>");
        Path resp = dir.resolve("soap/resp.xml");
        Run r = run("webservice.SOAPRequest", "endPoint=" + base + "/soap", "requestFilename=" + req,
                "soapAction=urn:add", "responseFilename=" + resp);
        ok(r);
        assertTrue(Files.readString(resp).contains("<sum>4</sum>"));
        fails(run("webservice.SOAPRequest", "endPoint=" + base + "/soap", "requestFilename=" + req,
                "soapAction=urn:other", "responseFilename=" + resp), "HTTP error code 500");
        fails(run("webservice.SOAPRequest", "endPoint=" + base + "/soap", "requestFilename=" + dir.resolve("none.xml"),
                "responseFilename=" + resp), "Cannot read request file");
    }

    @Test
    void downloadAndUploadFiles() throws IOException {
        Files.createDirectories(dir.resolve("files"));
        Files.writeString(dir.resolve("files/data.txt"), "payload");
        Path got = dir.resolve("down/data.txt");
        ok(run("http.HttpDownloadFile", "url=" + base + "/files/data.txt", "destinationFilePath=" + got));
        assertEquals("payload", Files.readString(got));
        fails(run("http.HttpDownloadFile", "url=" + base + "/files/none.txt", "destinationFilePath=" + dir.resolve("404.txt")),
                "returned [404] while expected value between 200-299");

        ok(run("http.HttpUploadFile", "url=" + base + "/files/up/put.txt", "filePathToUpload=" + got));
        ok(run("http.HttpUploadFile", "url=" + base + "/files/up/post.txt", "filePathToUpload=" + got, "method=POST"));
        assertEquals("payload", Files.readString(dir.resolve("files/up/put.txt")));
        assertEquals("payload", Files.readString(dir.resolve("files/up/post.txt")));
        fails(run("http.HttpUploadFile", "url=" + base + "/files/up/x.txt", "filePathToUpload=" + dir.resolve("none")),
                "was not found");
    }

    @Test
    void ntlmPathOfEachStep() throws IOException {
        String[] auth = {"authMethod=NTLM", "domain=DEMO", "userName=alice", "password=pw"};
        Files.createDirectories(dir.resolve("files"));
        Files.writeString(dir.resolve("files/n.txt"), "ntlm data");
        Path req = Files.writeString(dir.resolve("nreq.xml"), "<Envelope><Body><add><a>2</a></add></Body></Envelope>");
        String nb = base + "/ntlm-protected";
        Run r = run("AccessURL", cat(auth, "url=" + nb + "/echo", "checkResponseCode=true", "expectedCode=200"));
        ok(r);
        assertEquals("GET ", r.out("responseAsString"));
        r = run("RESTAction", cat(auth, "uri=" + nb + "/echo", "restVerb=PUT", "body=b1"));
        ok(r);
        assertEquals("PUT b1", r.out("responseAsString"));
        ok(run("webservice.SOAPRequest", cat(auth, "endPoint=" + nb + "/soap", "requestFilename=" + req, "soapAction=urn:add",
                "responseFilename=" + dir.resolve("nresp.xml"))));
        ok(run("http.HttpDownloadFile", cat(auth, "url=" + nb + "/files/n.txt", "destinationFilePath=" + dir.resolve("n2.txt"))));
        assertEquals("ntlm data", Files.readString(dir.resolve("n2.txt")));
        ok(run("http.HttpUploadFile", cat(auth, "url=" + nb + "/files/n3.txt", "filePathToUpload=" + dir.resolve("n2.txt"))));
        assertEquals("ntlm data", Files.readString(dir.resolve("files/n3.txt")));

        auth[2] = "userName=mallory";
        fails(run("AccessURL", cat(auth, "url=" + nb + "/echo", "checkResponseCode=true", "expectedCode=200")),
                "returned [401] while expected [200]");
        fails(run("AccessURL", "url=" + nb + "/echo", "authMethod=NTLM", "userName=alice", "password=pw"),
                "Domain cannot be null in NTLM Authentication");
    }

    @Test
    void ntlmAccessUrlPostsItsParameters() {
        Run r = run("AccessURL", "authMethod=NTLM", "domain=DEMO", "userName=alice", "password=pw",
                "url=" + base + "/ntlm-protected/echo", "isPost=true", "parameters=a=1,b=2");
        ok(r);
        assertEquals("POST a=1&b=2", r.out("responseAsString"));
    }

    static String[] cat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void repositoryArtifactReleaseAndSnapshot() throws IOException {
        Path v = Files.createDirectories(dir.resolve("repo/com/acme/app/1.0"));
        Files.writeString(v.resolve("app-1.0.jar"), "release");
        Path s = Files.createDirectories(dir.resolve("repo/com/acme/app/1.1-SNAPSHOT"));
        Files.writeString(s.resolve("app-1.1-20260101.120000-1.jar"), "old snapshot");
        Files.writeString(s.resolve("app-1.1-20260102.090000-2.jar"), "new snapshot");
        Files.writeString(s.resolve("maven-metadata.xml"), "<metadata><groupId>com.acme</groupId><artifactId>app</artifactId>"
                + "<versioning><snapshotVersions>"
                + "<snapshotVersion><extension>jar</extension><value>1.1-20260101.120000-1</value><updated>20260101120000</updated></snapshotVersion>"
                + "<snapshotVersion><extension>pom</extension><value>1.1-20260103.000000-3</value><updated>20260103000000</updated></snapshotVersion>"
                + "<snapshotVersion><extension>jar</extension><value>1.1-20260102.090000-2</value><updated>20260102090000</updated></snapshotVersion>"
                + "</snapshotVersions></versioning></metadata>");
        Path target = Files.createDirectories(dir.resolve("artifacts"));
        String[] common = {"repositoryUrl=" + base + "/repo", "groupId=com.acme", "artifactId=app", "type=jar",
                "targetPath=" + target, "username=deploy", "password=s3cret"};
        ok(run("DownloadRepositoryArtifactAction", cat(common, "artifactVersion=1.0")));
        assertEquals("release", Files.readString(target.resolve("app-1.0.jar")));
        Run r = run("DownloadRepositoryArtifactAction", cat(common, "artifactVersion=1.1-SNAPSHOT"));
        ok(r);
        assertTrue(r.result.getDescription().contains("app-1.1-20260102.090000-2.jar"), r.result.getDescription());
        assertEquals("new snapshot", Files.readString(target.resolve("app-1.1-20260102.090000-2.jar")));

        fails(run("DownloadRepositoryArtifactAction", cat(common, "artifactVersion=9.9")),
                "Artifact download failed: Http Get request from url [" + base + "/repo/com/acme/app/9.9/app-9.9.jar] returned [404]");
        common[6] = "password=wrong";
        fails(run("DownloadRepositoryArtifactAction", cat(common, "artifactVersion=1.0")), "returned [401]");
    }

    @Test
    void logicsFactoryGivesEachLogic() throws IOException {
        RunCommandLineLogic cmd = LogicsFactory.getRunCommandLineLogic();
        cmd.setCommandLineString("echo from logic");
        cmd.setWorkDirectory(dir.toString());
        RunCommandLineLogic.Output co = cmd.executeLogic();
        assertTrue(co.getLogicResult().isResult(), co.getLogicResult().getDescription());
        assertEquals(0, co.getReturnValue());
        assertTrue(co.getStdOutOutput().contains("from logic"), co.getStdOutOutput());

        HttpAccessUrlLogic access = LogicsFactory.getHttpAccessUrlLogic();
        access.setUrl(base + "/echo");
        assertEquals("GET ", access.executeLogic().getResponseAsString());

        HttpRestLogic rest = LogicsFactory.getHttpRestLogic();
        rest.setUri(base + "/echo");
        rest.setRestVerb(HTTPMethodType.PUT);
        rest.setBody("via logic");
        HttpRestLogic.Output ro = rest.executeLogic();
        assertTrue(ro.getLogicResult().isResult(), ro.getLogicResult().getDescription());
        assertEquals("PUT via logic", ro.getResponseAsString());

        Path src = Files.writeString(dir.resolve("logic.txt"), "logic file");
        HttpUploadLogic up = LogicsFactory.getHttpUploadLogic();
        up.setUrl(base + "/files/logic/up.txt");
        up.setFileToUploadPath(src.toString());
        up.setMethod(HttpPutPostMethodTypes.PUT);
        assertEquals(201, up.executeLogic().getActualCode());

        HttpDownloadLogic down = LogicsFactory.getHttpDownloadLogic();
        down.setUrl(base + "/files/logic/up.txt");
        down.setDestinationFilePath(dir.resolve("logic-down.txt").toString());
        assertTrue(down.executeLogic().getLogicResult().isResult());
        assertEquals("logic file", Files.readString(dir.resolve("logic-down.txt")));

        RuntimeException e = assertThrows(RuntimeException.class, LogicsFactory::getRunJythonScriptLogic);
        assertTrue(e.getMessage().startsWith("Cannot instantiate run Jython script logic"), e.getMessage());
    }
}
