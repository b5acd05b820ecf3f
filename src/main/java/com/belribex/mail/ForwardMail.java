/*
 * Forwards one mail from a POP3 inbox to another address over SMTP. It connects to the inbox with
 * the given login and searches it for the message whose sent time, subject and sender equal the
 * given values. It then sends a new multipart message whose first part is a short note and whose
 * second part carries the matched message's content. Any exception is printed and rethrown, and
 * the store is closed in every case.
 */
package com.belribex.mail;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ForwardMail {

	public static void forward(String popHost,
			String popPort, final String user, final String pwd,
			String emailAddress, String subject, String sender, String sendTime,
			String forwardMailAddress)
			throws IOException, MessagingException {
		// The SMTP host is the POP host with everything before the first dot replaced by "smtp",
		// so pop.example.com gives smtp.example.com. A host with no dot makes indexOf return -1,
		// and substring then throws.
		int pos = popHost.indexOf(".");
		String smtpHost = "smtp" + popHost.substring(pos);
		Authenticator au = new SmtpAuth(user, pwd);
		Properties properties = new Properties();
		properties.put("mail.smtp.host", smtpHost);
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.pop3.starttls.enable", "true");
		properties.put("mail.transport.protocol", "smtp");
		Session session = Session.getInstance(properties, au);

		Store store = null;
		try {
			store = session.getStore("pop3");
			store.connect(popHost, user, pwd);

			javax.mail.Folder folder = store.getFolder("inbox");
			folder.open(javax.mail.Folder.READ_ONLY);
			javax.mail.Message[] messages = folder.getMessages();
			// Walks from the last message backwards, so the newest match wins, and stops after the
			// first one is sent; with no match the caller is told it is missing.
			for (int i = messages.length - 1; i >= 0; i--) {
				Message currMessage = messages[i];

				MailReceiver rm = new MailReceiver((MimeMessage)messages[i]);
				// Reopens the message's folder read-only if it has been closed before its fields
				// are read.
				if(!messages[i].getFolder().isOpen())
					messages[i].getFolder().open(Folder.READ_ONLY);
				// Single quotes are stripped from the inbox subject before comparing, so the
				// caller's subject must be given without them to match.
				String currSubject = rm.getSubject();
				String currSender = rm.getFrom();
				String currMailTime = rm.getSentDate();
				
				// 按发件人,主题,发件时间三个条件检查邮件是否是该邮件
				if (!sendTime.equals(currMailTime)
						|| !subject.equals(currSubject.replace("'", ""))
						|| !sender.equals(currSender)) {
					continue;
				}
				
				Message fwdMsg = new MimeMessage(session);
				fwdMsg.setSubject(new StringBuilder().append("FW:")
						.append(subject).toString());
				// 设置发件人地址
				fwdMsg.setFrom(new InternetAddress(emailAddress));
				fwdMsg.addRecipient(Message.RecipientType.TO,
						new InternetAddress(forwardMailAddress, "idodo待办"));

				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setText("来自idodo待办转发邮件\n");
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);

				MimeBodyPart mdp = new MimeBodyPart();
				// Reuses the original message's data handler, so its whole content travels as the
				// second body part behind the note.
				mdp.setDataHandler(currMessage.getDataHandler());
				multipart.addBodyPart(mdp);

				fwdMsg.setContent(multipart);

				Transport.send(fwdMsg);
				return;
			}
			// Reached only when no message matched; the catch below prints this and passes it on
			// to the caller.
			throw new MessagingException("邮件未找到");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (store != null) {
				// Runs after a send, a miss or a failure alike, so the POP3 connection is never
				// left open by this method.
				store.close();
			}
		}
	}
}
