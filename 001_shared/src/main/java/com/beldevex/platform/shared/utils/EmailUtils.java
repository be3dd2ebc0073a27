/*
 * Builds a MimeMessage from the given fields, with a multipart body when there are attachments. It
 * is then sent either through a Transport connected with user and password when authentication is
 * requested, or through the static Transport.send without credentials otherwise.
 */
package com.beldevex.platform.shared.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends e-mail over plain SMTP with javax.mail. Null or blank recipients are skipped, and so are
 * addresses javax.mail cannot parse; javax.mail's own exceptions reach the caller.
 */
public class EmailUtils {

	private static final Logger _log = LoggerFactory.getLogger(EmailUtils.class);

	/**
	 * Milliseconds, used for both the connect and the read timeout: 60 seconds.
	 */
	private static final String TIMEOUT = "60000";

	private EmailUtils() {
	}

	public static void send(String from, String smtpHost, int port, String user, String password, String[] to,
			String[] cc, String[] bcc, String subject, String body, String contentType, Boolean requiresAuth)
			throws MessagingException, IOException {
		send(from, smtpHost, port, user, password, to, cc, bcc, subject, body, contentType, null, requiresAuth);
	}

	/**
	 * With attachments the body becomes the first part of a multipart message and each file is
	 * attached under its own name; a missing file is a FileNotFoundException.
	 */
	public static void send(String from, String smtpHost, int port, String user, String password, String[] to,
			String[] cc, String[] bcc, String subject, String body, String contentType, String[] attachmentPaths,
			Boolean requiresAuth) throws MessagingException, IOException {
		// A null requiresAuth counts as false.
		boolean auth = Boolean.TRUE.equals(requiresAuth);
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", String.valueOf(auth));
		props.put("mail.smtp.connectiontimeout", TIMEOUT);
		props.put("mail.smtp.timeout", TIMEOUT);
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		if (from == null || from.trim().isEmpty()) {
			// With no argument, javax.mail takes the sender from the session's default local
			// address.
			message.setFrom();
		} else {
			message.setFrom(new InternetAddress(from.trim()));
		}
		addRecipients(message, Message.RecipientType.TO, to);
		addRecipients(message, Message.RecipientType.CC, cc);
		addRecipients(message, Message.RecipientType.BCC, bcc);
		// A null subject becomes empty, and the subject is encoded as UTF-8.
		message.setSubject(subject == null ? "" : subject, "UTF-8");

		String text = body == null ? "" : body;
		if (attachmentPaths != null && attachmentPaths.length > 0) {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(text, contentType);
			multipart.addBodyPart(bodyPart);
			for (String path : attachmentPaths) {
				// Blank attachment paths are skipped, not treated as missing files.
				if (path == null || path.trim().isEmpty()) {
					continue;
				}
				File file = new File(path.trim());
				if (!file.isFile()) {
					// Thrown before anything is sent, so one bad path stops the whole mail.
					throw new FileNotFoundException("Attachment [" + path + "] does not exist or is not a file");
				}
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(file);
				multipart.addBodyPart(attachment);
			}
			message.setContent(multipart);
		} else {
			message.setContent(text, contentType);
		}
		// Updates the message headers for the content set above before sending.
		message.saveChanges();

		_log.debug("Sending mail through [" + smtpHost + ":" + port + "]");
		if (auth) {
			Transport transport = session.getTransport("smtp");
			try {
				// Connects with the given credentials, and getAllRecipients includes the BCC
				// addresses as well as TO and CC.
				transport.connect(smtpHost, port, user, password);
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				// Closed even when connecting or sending fails.
				transport.close();
			}
		} else {
			Transport.send(message);
		}
	}

	private static void addRecipients(MimeMessage message, Message.RecipientType type, String[] addresses)
			throws MessagingException {
		if (addresses == null) {
			return;
		}
		for (String address : addresses) {
			if (address == null || address.trim().isEmpty()) {
				continue;
			}
			try {
				message.addRecipient(type, new InternetAddress(address.trim(), true));
			} catch (AddressException e) {
				_log.warn("Skipping address [" + address + "]: " + e.getMessage());
			}
		}
	}
}
