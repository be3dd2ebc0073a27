/*
 * Sends one email through an SMTP server and reports the outcome as a BooleanResult. execute
 * rejects the run when no recipient array has entries, then filters To, Bcc and Cc through
 * validateAddresses, which gathers rejected entries into one shared problems list. Only the
 * filtered lists reach EmailUtils.send, using the overload with attachments when paths are given.
 * On success, successfulMessage builds an HTML summary and copies the rejected entries into the
 * invalidAddressFormat output. Failures are turned into messages by the root cause of the
 * exception. execute rewrites bodyType, smtpMailServer and smtpUserPassword in place.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.EmailUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.AuthenticationFailedException;
import javax.mail.SendFailedException;

/**
 * This action allows sending an email. <br/>
 */
@ActionDescriptor(name = "Send Email", description = "This action sends an email according to the specified properties.", category = "Email")
public class SendEmailAction extends Action {
	@ParameterDescriptor(description = "The from address to use.", nullable = true, out = false, order = 1)
	private String from;

	/**
	 * Starts as an empty array, not null; isEmpty treats both the same, so either one means no To
	 * recipients.
	 */
	@ParameterDescriptor(name = "To", description = "The list of the targets of the email (the To field).", nullable = true, out = false, order = 2)
	private String[] sendTo = new String[0];

	@ParameterDescriptor(name = "Cc", description = "The list of the CC targets of the email (the CC field).", nullable = true, out = false, order = 3)
	private String[] sendCC;

	@ParameterDescriptor(name = "Bcc", description = "The list of the BCC targets of the email (the BCC field).", nullable = true, out = false, order = 4)
	private String[] sendBCC;

	@ParameterDescriptor(description = "The subject of the mail.", nullable = true, out = false, order = 5)
	private String subject;

	/**
	 * execute turns null or empty into text/plain and then appends ";charset=UTF-8", so
	 * "text/html" reaches the mail call as "text/html;charset=UTF-8".
	 */
	@ParameterDescriptor(description = "The type of the body contents, can be either 'text/html' or 'text/plain'.", nullable = true, out = false, defaultValueAsString = "text/html", order = 6)
	private String bodyType = "text/html";

	@ParameterDescriptor(description = "The body of the mail.", nullable = true, out = false, order = 7)
	private String body;

	@ParameterDescriptor(description = "The out going mail server address (e.g. smtp.somewhere.com)", nullable = false, out = false, order = 10)
	private String smtpMailServer;

	@ParameterDescriptor(description = "The out going mail server port.", nullable = true, out = false, defaultValueAsString = "25", order = 11)
	private int smtpPort = 25;

	@ParameterDescriptor(description = "The out going mail server user name to use.", nullable = true, out = false, order = 12)
	private String smtpUserName;

	/**
	 * When null, execute replaces it with a Password built from an empty string, so getPassword
	 * can always be called on it.
	 */
	@ParameterDescriptor(description = "The out going mail server user password to use.", nullable = true, out = false, order = 13)
	private Password smtpUserPassword;

	@ParameterDescriptor(description = "The list of full paths to the locations of the attachments to use.", nullable = true, out = false, order = 14)
	private String[] attachmentsPaths;

	@ParameterDescriptor(name = "Server requires Authentication", description = "Indicates whether the server requires authentication", defaultValueAsString = "false", out = false, order = 15)
	private Boolean requiresAuthentication = false;

	/**
	 * Output parameter filled only by successfulMessage, so only after a send that succeeded with
	 * some rejected entries; otherwise it keeps its current value. Each entry is the full problem
	 * text, such as "[bob]  is not a valid email address.", not the bare address.
	 */
	@ParameterDescriptor(name = "Failed to send", description = "The list of the emails which were failed to sent", in = false, out = true)
	private String[] invalidAddressFormat = new String[0];

	@Override
	public Result execute() {
		// Checks the raw arrays before validation, so this message covers only null or empty
		// arrays; arrays holding only invalid or empty strings fall through to the next check.
		if (isEmpty(sendBCC) && isEmpty(sendCC) && isEmpty(sendTo)) {
			return new BooleanResult(false, "No recipients have been specified.");
		}

		// The three validateAddresses calls share this one list, so it gathers rejected entries in
		// To, Bcc, Cc order.
		List<String> problems = new LinkedList<String>();
		List<String> sendToVerified = validateAddresses(sendTo, problems);
		List<String> sendBCCVerified = validateAddresses(sendBCC, problems);
		List<String> sendCCVerified = validateAddresses(sendCC, problems);

		// Example: To is ["bob"] and Cc and Bcc are null; problems gets one entry and the result
		// is false, listing "[bob]  is not a valid email address.<br>".
		if (sendCCVerified.isEmpty() && sendBCCVerified.isEmpty() && sendToVerified.isEmpty()) {
			return new BooleanResult(false, "No valid recipients have been specified. Invalid addresses:<br>" + MakeListOfAddresses(problems));
		}

		// The outer catch handles failures in the defaulting steps before the send block; the
		// inner catch handles the send itself.
		try {
			if (bodyType == null || bodyType.isEmpty()) {
				bodyType = "text/plain";
			}
			if (smtpUserPassword == null) {
				smtpUserPassword = new Password("");
			}

			// ---------- Send Email ----------
			try {
				smtpMailServer = smtpMailServer.trim();
				if (bodyType != null && !bodyType.isEmpty()) {
					bodyType = bodyType + ";charset=UTF-8";
				}
				if (attachmentsPaths != null && attachmentsPaths.length > 0) {
					// The verified To, Cc and Bcc lists are passed, so addresses rejected by the
					// pattern do not reach the mail call.
					EmailUtils.send(from, smtpMailServer, smtpPort, nullSafe(smtpUserName), smtpUserPassword.getPassword(), sendToVerified.toArray(new String[0]), sendCCVerified.toArray(new String[0]),
							sendBCCVerified.toArray(new String[0]), nullSafe(subject), nullSafe(body), bodyType, attachmentsPaths, getRequiresAuthentication());
				} else {
					EmailUtils.send(from, smtpMailServer, smtpPort, nullSafe(smtpUserName), smtpUserPassword.getPassword(), sendToVerified.toArray(new String[0]), sendCCVerified.toArray(new String[0]),
							sendBCCVerified.toArray(new String[0]), nullSafe(subject), nullSafe(body), bodyType, getRequiresAuthentication());
				}
				StringBuilder successfulMessage = successfulMessage(problems, sendToVerified, sendBCCVerified, sendCCVerified);
				return new BooleanResult(true, successfulMessage.toString());
			} catch (Exception e) {
				// The checks test the innermost cause rather than e, so a wrapped
				// AuthenticationFailedException still yields the wrong user or password message;
				// any cause not matched gets the generic SMTP settings text.
				Throwable rootCause = getRootCause(e);
				_log.error("Failed to send mail", e);
				if (rootCause instanceof AuthenticationFailedException) {
					return new BooleanResult(false, "Failed to send email - wrong user or password", e);
				} else if (rootCause instanceof IOException) {
					return new BooleanResult(false, "Failed to send email <br/>Error: " + e.getMessage() + " <br/>Reason: "
							+ rootCause.getMessage(), e);
				} else if (rootCause instanceof SendFailedException) {
					return new BooleanResult(false, "Failed to send email <br/>" + rootCause.getMessage(), e);
				} else {
					return new BooleanResult(false, "Failed to send email. Please make sure SMTP settings are correct.<br>Reason: "
							+ e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			_log.error("Failed to send mail", e);
			return new BooleanResult(false, "Failed to send email: " + e.getMessage(), e);
		}
	}

	/**
	 * Used for user name, subject and body, so EmailUtils gets "" in place of null; from is passed
	 * unchanged and may be null.
	 */
	private String nullSafe(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Puts "<br>" after every entry: two entries give "a<br>b<br>", and an empty list gives "".
	 */
	private String MakeListOfAddresses(List<String> list) {
		StringBuilder msg = new StringBuilder();
		for (String address : list) {
			msg.append(address + "<br>");
		}
		return msg.toString();
	}

	/**
	 * Null from and subject show as "[empty]". Besides building the text, this method sets the
	 * invalidAddressFormat output when problems is not empty.
	 */
	private StringBuilder successfulMessage(List<String> problems, List<String> sendToVerify, List<String> sendBCCVerify,
			List<String> sendCCVerify) {
		StringBuilder message = new StringBuilder();
		message.append("Mail sent successfully <br/>");
		message.append("From: ").append(from != null ? from : "[empty]").append("<br/>");
		buildAddressesString(sendToVerify, message, "To :");
		buildAddressesString(sendCCVerify, message, "Cc :");
		buildAddressesString(sendBCCVerify, message, "Bcc :");
		message.append("Subject: ").append(subject != null ? subject : "[empty]").append("<br/>");
		if (attachmentsPaths != null && attachmentsPaths.length > 0) {
			message.append("Attachments: <br/>");
			for (String attachment : attachmentsPaths) {
				message.append(attachment).append("<br/>");
			}
		} else {
			message.append("No attachments<br/>");
		}
		if (!problems.isEmpty()) {
			// The array is reallocated to exactly problems.size() and filled in list order, and
			// the same entries are logged as a warning.
			invalidAddressFormat = new String[problems.size()];
			message.append("<br/>Mail wasn't sent to the following addresses: <br/>");
			int i = 0;
			for (String problem : problems) {
				message.append(problem).append("<br/>");
				invalidAddressFormat[i++] = problem;
			}
			_log.warn("Input validation failed: " + problems);
		}
		return message;
	}

	private void buildAddressesString(List<String> sendList, StringBuilder message, String caption) {
		if (sendList != null && sendList.size() > 0) {
			message.append(caption);
			for (String to : sendList) {
				message.append(to).append(", ");
			}
			message.append("<br/>");
		}
	}

	/**
	 * Follows getCause until it returns null and returns the last throwable, or t itself when t
	 * has no cause.
	 */
	public static Throwable getRootCause(Throwable t) {
		Throwable rootCause = t;
		while (rootCause.getCause() != null) {
			rootCause = rootCause.getCause();
		}
		return rootCause;
	}

	/**
	 * A null or empty array gives an empty list and adds no problems. The pattern asks for a local
	 * part, "@", a domain, a dot and two to four letters. Because find is used rather than a
	 * whole-string match, an entry passes when any part of it matches.
	 */
	private List<String> validateAddresses(String[] addresses, List<String> problems) {
		List<String> verifyAddresses = new LinkedList<String>();
		String regEx = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
		if (!isEmpty(addresses)) {
			for (String address : addresses) {
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(address);
				if (!m.find() && !address.isEmpty()) {
					problems.add("[" + address + "]  is not a valid email address.");
				} else if (!address.isEmpty()) {
					verifyAddresses.add(address);
				}
			}
		}
		return verifyAddresses;
	}

	private static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	// ------------------------- getters and setters ---------------------------

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSmtpMailServer() {
		return smtpMailServer;
	}

	public void setSmtpMailServer(String smtpMailServer) {
		this.smtpMailServer = smtpMailServer;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtpUserName() {
		return smtpUserName;
	}

	public Password getSmtpUserPassword() {
		return smtpUserPassword;
	}

	public void setSmtpUserPassword(Password smtpUserPassword) {
		this.smtpUserPassword = smtpUserPassword;
	}

	public String[] getSendTo() {
		return sendTo;
	}

	public void setSendTo(String[] sendTo) {
		this.sendTo = sendTo;
	}

	public String[] getSendCC() {
		return sendCC;
	}

	public void setSendCC(String[] sendCC) {
		this.sendCC = sendCC;
	}

	public String[] getSendBCC() {
		return sendBCC;
	}

	public void setSendBCC(String[] sendBCC) {
		this.sendBCC = sendBCC;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBodyType() {
		return bodyType;
	}

	public void setBodyType(String bodyType) {
		this.bodyType = bodyType;
	}

	public String[] getAttachmentsPaths() {
		return attachmentsPaths;
	}

	public void setAttachmentsPaths(String[] attachmentsPaths) {
		this.attachmentsPaths = attachmentsPaths;
	}

	public Boolean getRequiresAuthentication() {
		return requiresAuthentication;
	}

	public void setRequiresAuthentication(Boolean requiresAuthentication) {
		this.requiresAuthentication = requiresAuthentication;
	}
}
