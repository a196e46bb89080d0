package com.zalledor.ths;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text e-mail through the user's SMTP server.
 */
public class MailSenderClass {

	private Session session;

	public MailSenderClass(final String user, final String password, String host, String port, Boolean ssl) {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", "true");
		if (ssl) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
	}

	/** recipients is a comma list of addresses. */
	public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		Transport.send(message);
	}
}
