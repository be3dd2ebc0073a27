package com.beldevex.platform.shared.standin.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Send Email against GreenMail's SMTP server on 127.0.0.1, which keeps one copy per recipient.
 */
class SendEmailTest {

	private static final String STEP = "com.beldevex.platform.shared.executables.actions.SendEmailAction";

	@TempDir
	Path dir;
	GreenMail mail;
	String port;

	@BeforeEach
	void startServer() {
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.setUser("robot@example.com", "robot", "mailpass");
		mail.start();
		port = "smtpPort=" + mail.getSmtp().getPort();
	}

	@AfterEach
	void stopServer() {
		mail.stop();
	}

	@Test
	void sendsHtmlWithAttachmentToSeveralRecipients() throws Exception {
		Path report = Files.writeString(dir.resolve("report.txt"), "attached text");
		Run r = AgentStandIn.run(STEP, "from=robot@example.com", "sendTo=ann@example.com,,bob@example.com",
				"sendCC=cid@example.com", "sendBCC=dan@example.com,not-an-address", "subject=Nightly report",
				"body=<b>all green</b>", "smtpMailServer=127.0.0.1", port, "attachmentsPaths=" + report,
				"requiresAuthentication=true", "smtpUserName=robot", "smtpUserPassword=mailpass");
		assertTrue(r.result.isResult(), r.result.getDescription());
		assertTrue(r.result.getDescription().contains("[not-an-address]  is not a valid email address."));

		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(4, got.length);
		MimeMessage m = got[0];
		assertEquals("Nightly report", m.getSubject());
		assertEquals("robot@example.com", GreenMailUtil.getAddressList(m.getFrom()));
		assertEquals("ann@example.com, bob@example.com", GreenMailUtil.getAddressList(m.getRecipients(Message.RecipientType.TO)));
		assertEquals("cid@example.com", GreenMailUtil.getAddressList(m.getRecipients(Message.RecipientType.CC)));
		Multipart parts = (Multipart) m.getContent();
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		assertEquals("<b>all green</b>", parts.getBodyPart(0).getContent());
		assertEquals("report.txt", parts.getBodyPart(1).getFileName());
		assertEquals("attached text", GreenMailUtil.getBody(parts.getBodyPart(1)));
	}

	@Test
	void rejectedAddressGetsNoMail() throws Exception {
		Run r = AgentStandIn.run(STEP, "sendTo=ann@example.com,ops@localhost", "smtpMailServer=127.0.0.1", port);
		assertTrue(r.result.isResult(), r.result.getDescription());
		assertTrue(r.result.getDescription().contains("[ops@localhost]  is not a valid email address."), r.result.getDescription());
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	void mistakesAreReportedWithTheirReason() throws Exception {
		Run wrongPassword = AgentStandIn.run(STEP, "sendTo=ann@example.com", "smtpMailServer=127.0.0.1", port,
				"requiresAuthentication=true", "smtpUserName=robot", "smtpUserPassword=wrong");
		assertFalse(wrongPassword.result.isResult());
		assertEquals("Failed to send email - wrong user or password", wrongPassword.result.getDescription());

		Run missingAttachment = AgentStandIn.run(STEP, "sendTo=ann@example.com", "smtpMailServer=127.0.0.1", port,
				"attachmentsPaths=" + dir.resolve("missing.pdf"));
		assertFalse(missingAttachment.result.isResult());
		assertTrue(missingAttachment.result.getDescription().contains("missing.pdf] does not exist"),
				missingAttachment.result.getDescription());

		Run emptyRecipient = AgentStandIn.run(STEP, "sendTo=,", "smtpMailServer=127.0.0.1", port);
		assertFalse(emptyRecipient.result.isResult());
		assertTrue(emptyRecipient.result.getDescription().startsWith("No valid recipients"));

		Run plainNoAuth = AgentStandIn.run(STEP, "sendTo=ann@example.com", "smtpMailServer=127.0.0.1", port, "bodyType=text/plain",
				"body=plain");
		assertTrue(plainNoAuth.result.isResult(), plainNoAuth.result.getDescription());
		assertArrayEquals(new String[0], (String[]) plainNoAuth.out("invalidAddressFormat"));
		assertEquals(1, mail.getReceivedMessages().length);
		assertTrue(mail.getReceivedMessages()[0].getContentType().startsWith("text/plain"));
	}
}
