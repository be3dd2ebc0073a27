package com.beldevex.platform.shared.standin.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP steps (ftp4j stand-in over commons-net) against Apache FtpServer on 127.0.0.1: one server with a plain,
 * an explicit-FTPS and an implicit-FTPS listener, its certificate made by keytool and trusted through
 * javax.net.ssl.trustStore while the FTPS test runs.
 */
class FtpJobsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.actions.ftp.";
    @TempDir static Path dir;
    static Path root;
    static FtpServer server;
    static int plain, explicit, implicit;
    static final byte[] BIN = new byte[200_000];

    @BeforeAll
    static void start() throws Exception {
        root = Files.createDirectories(dir.resolve("root"));
        Path keystore = dir.resolve("ftp.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor(), "keytool");
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("changeit");

        FtpServerFactory factory = new FtpServerFactory();
        for (String mode : new String[] { "default", "explicit", "implicit" }) { // "default" replaces the factory's port-21 listener
            ListenerFactory lf = new ListenerFactory();
            lf.setServerAddress("127.0.0.1");
            lf.setPort(0);
            if (!mode.equals("default")) {
                lf.setSslConfiguration(ssl.createSslConfiguration());
                lf.setImplicitSsl(mode.equals("implicit"));
            }
            factory.addListener(mode, lf.createListener());
        }
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("deploy");
        user.setPassword("s3cret");
        user.setHomeDirectory(root.toString());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        plain = factory.getListener("default").getPort();
        explicit = factory.getListener("explicit").getPort();
        implicit = factory.getListener("implicit").getPort();
        new Random(7).nextBytes(BIN);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A remote tree under /name: a.txt, b.bin, sub/c.xml, sub/deeper/d.txt. */
    static Path tree(String name) throws Exception {
        Path top = root.resolve(name);
        Files.createDirectories(top.resolve("sub/deeper"));
        Files.writeString(top.resolve("a.txt"), "alpha\nbeta\n");
        Files.write(top.resolve("b.bin"), BIN);
        Files.writeString(top.resolve("sub/c.xml"), "<c/>\n");
        Files.writeString(top.resolve("sub/deeper/d.txt"), "delta\n");
        return top;
    }

    static Run run(String cls, int port, String... fields) {
        List<String> all = new ArrayList<>(Arrays.asList("host=127.0.0.1", "port=" + port, "username=deploy", "password=s3cret"));
        all.addAll(Arrays.asList(fields));
        return AgentStandIn.run(PKG + cls, all.toArray(new String[0]));
    }

    static void ok(Run r) {
        assertTrue(r.result.isResult(), r.result.getDescription());
    }

    static void fails(Run r, String text) {
        assertFalse(r.result.isResult(), r.result.getDescription());
        assertTrue(r.result.getDescription().contains(text), r.result.getDescription());
    }

    @Test
    void listFiles() throws Exception {
        Path top = tree("list");
        Files.setLastModifiedTime(top.resolve("a.txt"), java.nio.file.attribute.FileTime.fromMillis(1_000_000_000_000L));
        Run all = run("FtpListAction", plain, "directory=/list");
        ok(all);
        assertEquals(3, all.out("resultCount"));
        assertEquals("/list/a.txt", ((String[]) all.out("resultList"))[2]); // oldest last
        assertTrue(all.result.getDescription().contains("/list/sub<br>"), all.result.getDescription());
        Run files = run("FtpListAction", plain, "directory=/list/sub", "includeDirectories=false", "returnFullPath=false");
        ok(files);
        assertArrayEquals(new String[] { "c.xml" }, (String[]) files.out("resultList"));
        assertEquals("c.xml", files.out("firstResult"));
    }

    @Test
    void createDirectory() throws Exception {
        tree("mk");
        ok(run("FtpCreateDirectoryAction", plain, "baseDirectory=/mk", "newDirName=made"));
        assertTrue(Files.isDirectory(root.resolve("mk/made")));
        fails(run("FtpCreateDirectoryAction", plain, "baseDirectory=/mk", "newDirName=made"), "Cannot create directory");
    }

    @Test
    void uploadFile() throws Exception {
        tree("up");
        Path local = Files.write(dir.resolve("upload.bin"), BIN);
        ok(run("FtpUploadAction", plain, "directory=/up/sub", "fileToUpload=" + local));
        assertArrayEquals(BIN, Files.readAllBytes(root.resolve("up/sub/upload.bin")));
        fails(run("FtpUploadAction", plain, "fileToUpload=" + dir), "It is possible to upload only files");
    }

    @Test
    void getFile() throws Exception {
        tree("get");
        Path dest = dir.resolve("got");
        ok(run("FtpGetAction", plain, "sourceFile=/get/b.bin", "destinationFile=" + dest.resolve("copy.bin")));
        assertArrayEquals(BIN, Files.readAllBytes(dest.resolve("copy.bin")));
        ok(run("FtpGetAction", plain, "sourceFile=/get/a.txt", "destinationFile=" + dest, "transferType=Text"));
        assertEquals("alpha\nbeta\n", Files.readString(dest.resolve("a.txt")));
        // a missing remote file: 550, and no empty local file is left behind
        fails(run("FtpGetAction", plain, "sourceFile=/get/none.txt", "destinationFile=" + dest.resolve("none.txt")),
                "File or folder was not found");
        assertFalse(Files.exists(dest.resolve("none.txt")));
    }

    @Test
    void getDirectory() throws Exception {
        tree("getdir");
        Path dest = Files.createDirectories(dir.resolve("gotdir"));
        ok(run("FtpGetDirectoryAction", plain, "sourceDir=/getdir", "destinationDir=" + dest));
        assertArrayEquals(BIN, Files.readAllBytes(dest.resolve("getdir/b.bin")));
        assertEquals("delta\n", Files.readString(dest.resolve("getdir/sub/deeper/d.txt")));
        fails(run("FtpGetDirectoryAction", plain, "sourceDir=/nowhere", "destinationDir=" + dest), "Cannot find directory [ /nowhere]");
    }

    @Test
    void deleteFileAndDirectory() throws Exception {
        Path top = tree("del");
        ok(run("FtpDeleteFileAction", plain, "fileToDelete=/del/a.txt"));
        assertFalse(Files.exists(top.resolve("a.txt")));
        fails(run("FtpDeleteFileAction", plain, "fileToDelete=/del/a.txt"), "Cannot delete file");
        fails(run("FtpDeleteDirectoryAction", plain, "dirToDelete=/del/sub"), "Directory [/del/sub] is not empty.");
        ok(run("FtpDeleteDirectoryAction", plain, "dirToDelete=/del/sub", "deleteRecursively=true"));
        assertFalse(Files.exists(top.resolve("sub")));
        assertTrue(Files.exists(top.resolve("b.bin")));
    }

    @Test
    void wrongPasswordAndUnknownHost() {
        fails(AgentStandIn.run(PKG + "FtpListAction", "host=127.0.0.1", "port=" + plain, "username=deploy", "password=wrong"),
                "Cannot list files: Authentication failed");
        fails(AgentStandIn.run(PKG + "FtpListAction", "host=no-such-host.invalid", "username=deploy"), "Unknown host");
    }

    @Test
    void ftpsExplicitAndImplicit() throws Exception {
        tree("tls");
        String oldStore = System.getProperty("javax.net.ssl.trustStore");
        String oldPass = System.getProperty("javax.net.ssl.trustStorePassword");
        try {
            // an untrusted server certificate fails the handshake
            fails(run("FtpListAction", explicit, "connection=FTPS_Explicit", "directory=/tls"), "Fail to list files");
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("ftp.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            Run list = run("FtpListAction", explicit, "connection=FTPS_Explicit", "directory=/tls");
            ok(list);
            assertEquals(3, list.out("resultCount"));
            File copy = dir.resolve("tls-copy.bin").toFile();
            ok(run("FtpGetAction", implicit, "connection=FTPS_Implicit", "sourceFile=/tls/b.bin", "destinationFile=" + copy));
            assertArrayEquals(BIN, Files.readAllBytes(copy.toPath()));
        } finally {
            restore("javax.net.ssl.trustStore", oldStore);
            restore("javax.net.ssl.trustStorePassword", oldPass);
        }
    }

    static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
