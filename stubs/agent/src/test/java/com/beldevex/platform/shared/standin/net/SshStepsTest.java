package com.beldevex.platform.shared.standin.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH steps against an in-process Apache MINA SSHD on 127.0.0.1 (password and key login, exec
 * through /bin/sh, SFTP). The "Convert format to Unix" branch needs dos2unix on this machine.
 */
class SshStepsTest {

	private static final String PKG = "com.beldevex.platform.shared.executables.actions.ssh.";

	@TempDir
	static Path dir;
	static SshServer sshd;
	static String keyFile;

	@BeforeAll
	static void startServer() throws Exception {
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		keyFile = dir.resolve("id_rsa").toString();
		key.writePrivateKey(keyFile, "keypass".getBytes(StandardCharsets.UTF_8));
		key.writePublicKey(dir.resolve("authorized_keys").toString(), "test");
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
		sshd.setPasswordAuthenticator((user, pass, session) -> "tester".equals(user) && "secret".equals(pass));
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("authorized_keys")));
		sshd.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		sshd.stop(true);
	}

	private static Run run(String step, String login, String... fields) {
		String[] all = new String[fields.length + 4];
		all[0] = "hostName=127.0.0.1";
		all[1] = "sshPort=" + sshd.getPort();
		all[2] = "userName=tester";
		all[3] = login;
		System.arraycopy(fields, 0, all, 4, fields.length);
		return AgentStandIn.run(PKG + step, all);
	}

	private static Run withPassword(String step, String... fields) {
		return run(step, "password=secret", fields);
	}

	private static Run withKey(String step, String... fields) {
		String[] all = new String[fields.length + 1];
		all[0] = "keystorePassword=keypass";
		System.arraycopy(fields, 0, all, 1, fields.length);
		return run(step, "keystoreFile=" + keyFile, all);
	}

	@Test
	void runCommandCapturesOutputsAndExitCode() throws Exception {
		Path outFile = dir.resolve("out/stdout.txt");
		Run r = withPassword("SSHRunCommand", "command=seq 1 1000; echo oops >&2; exit 3", "expectedReturnValue=3",
				"outputMaxSize=8", "standardOutputFilePath=" + outFile);
		assertTrue(r.result.isResult(), r.result.getDescription());
		assertEquals(3, r.out("returnValue"));
		assertEquals("1\n2\n3\n4\n", r.out("commandStandardOutput"));
		assertEquals("oops\n", r.out("commandErrorOutput"));
		assertEquals(1000, Files.readAllLines(outFile).size());
	}

	@Test
	void putCheckAndGetFileWithKeyLogin() throws Exception {
		Path local = Files.writeString(dir.resolve("local.txt"), "one\r\ntwo\r\n");
		Files.createDirectories(dir.resolve("remote"));
		String remote = dir.resolve("remote/conf.txt").toString();

		Run put = withKey("SSHPutFile", "fullSourceFilePath=" + local, "fullTargetFilePath=" + remote, "convertDosToUnix=true");
		assertTrue(put.result.isResult(), put.result.getDescription());
		assertEquals("one\ntwo\n", Files.readString(Path.of(remote)));

		Run exists = withKey("SSHCheckIfFileOrFolderExist", "fullPath=" + remote);
		assertTrue(exists.result.isResult(), exists.result.getDescription());

		Files.setPosixFilePermissions(Path.of(remote), PosixFilePermissions.fromString("rw----r--"));
		Path back = dir.resolve("back/sub/conf.txt");
		Run get = withKey("SSHGetFile", "fullSourceFilePath=" + remote, "fullTargetFilePath=" + back, "preservePermissions=true");
		assertTrue(get.result.isResult(), get.result.getDescription());
		assertEquals("one\ntwo\n", Files.readString(back));
		assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(back)));
	}

	@Test
	void loginAndPathMistakesFailWithTheirReason() {
		Run wrongPassword = run("SSHRunCommand", "password=wrong", "command=true");
		assertFalse(wrongPassword.result.isResult());
		assertTrue(wrongPassword.result.getDescription().startsWith("Can not create the connection"));

		Run wrongKeyPass = run("SSHCheckIfFileOrFolderExist", "keystoreFile=" + keyFile, "keystorePassword=nope", "fullPath=/");
		assertFalse(wrongKeyPass.result.isResult());
		assertTrue(wrongKeyPass.result.getDescription().contains("private key file"), wrongKeyPass.result.getDescription());

		Run noSource = withPassword("SSHPutFile", "fullSourceFilePath=" + dir.resolve("missing.txt"), "fullTargetFilePath=/tmp/x.txt");
		assertTrue(noSource.result.getDescription().contains("does not exist"), noSource.result.getDescription());

		Run noRemote = withPassword("SSHGetFile", "fullSourceFilePath=" + dir.resolve("nothing.txt"),
				"fullTargetFilePath=" + dir.resolve("got.txt"));
		assertFalse(noRemote.result.isResult());
		assertTrue(noRemote.result.getDescription().contains("No such file"), noRemote.result.getDescription());

		Run absentAsExpected = withPassword("SSHCheckIfFileOrFolderExist", "fullPath=" + dir.resolve("nothing/"), "shouldExist=false");
		assertTrue(absentAsExpected.result.isResult(), absentAsExpected.result.getDescription());
	}

	@Test
	void putFileWithConversionLeftBlank() throws Exception {
		Path local = Files.writeString(dir.resolve("plain.txt"), "a\r\n");
		String remote = dir.resolve("plain-copy.txt").toString();
		Run put = withPassword("SSHPutFile", "fullSourceFilePath=" + local, "fullTargetFilePath=" + remote, "convertDosToUnix=<null>");
		assertTrue(put.result.isResult(), put.result.getDescription());
		assertEquals("a\r\n", Files.readString(Path.of(remote)));
	}

	@Test
	void commandTimeoutWithoutRetryFails() {
		Run r = withPassword("SSHRunCommand", "command=sleep 5", "timeOut=1", "retryIfTimedOut=false");
		assertFalse(r.result.isResult());
		assertTrue(r.result.getDescription().contains("timed out"), r.result.getDescription());
	}
}
