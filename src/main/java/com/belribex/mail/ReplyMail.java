/*
 * Replies to one message that is located again on the POP3 server. reply connects with the given
 * credentials, walks the inbox newest first, and for the first message whose send time,
 * quote-stripped subject and sender all match, builds a reply whose body is the caller's text
 * followed by the original content, then sends it over SMTP.
 */
package com.belribex.mail;

import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class ReplyMail {


	/**
	 * 快速回复邮件
	 */
	public static void reply(String popHost, String popPort,String user, String pwd, String replyAddress, String subject, String sender, String sendTime, String mailText) throws IOException, MessagingException {
		// The SMTP host is the POP host with everything before the first dot replaced:
		// pop.example.com gives smtp.example.com; a host with no dot makes substring(-1) throw.
		int pos = popHost.indexOf(".");
		String smtpHost = "smtp" + popHost.substring(pos);
		Authenticator auth = new SmtpAuth(user, pwd);
		Properties prop = new Properties();
		prop.put("mail.smtp.host", smtpHost);
		prop.put("mail.smtp.auth", "true");
		prop.put("mail.transport.protocol", "smtp");
		Session session = Session.getInstance(prop, auth);
		Store store = null;
		try {
			store = session.getStore("pop3");
			store.connect(popHost, user, pwd);
			Folder folder = store.getFolder("inbox"); // 不区分大小写
			folder.open(Folder.READ_ONLY);
			Message[] messages = folder.getMessages();
			for (int i = messages.length - 1; i >= 0; i--) {
				Message message = messages[i];
				MailReceiver rm = new MailReceiver((MimeMessage) messages[i]);
				if (!messages[i].getFolder().isOpen()) {
					messages[i].getFolder().open(Folder.READ_ONLY);
				}
				final String _subject = rm.getSubject();
				final String _sender = rm.getFrom();
				final String _sendTime = rm.getSentDate();
				if (sendTime.equals(_sendTime) && subject.equals(_subject.replace("'", "")) && sender.equals(_sender)) {
					// reply(false) addresses only the original sender; the recipient added below
					// is the address extracted from sender.
					MimeMessage replyMessage = (MimeMessage) message.reply(false);
					replyMessage.setSubject("回复:" + subject);
					replyMessage.setFrom(new InternetAddress(replyAddress)); // 自己的地址
					String validEmail = getValidEmailAdress(sender);
					replyMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(validEmail, "idodo待办"));
					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setText(mailText + "\n\n回复邮件来自idodo待办\n");
					Multipart multipart = new MimeMultipart();
					multipart.addBodyPart(messageBodyPart);
					// The second part carries the original message's content through its data
					// handler.
					messageBodyPart = new MimeBodyPart();
					message.getSubject();
					messageBodyPart.setDataHandler(message.getDataHandler());
					multipart.addBodyPart(messageBodyPart);
					replyMessage.setContent(multipart);
					Transport.send(replyMessage);
					return;
				}
			}
			// Reached only when no inbox message matches; like any other failure it is printed and
			// rethrown to the caller, and the store is still closed.
			throw new MessagingException("邮件未找到");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (store != null) {
				store.close();
			}
		}
	}

	private static String getValidEmailAdress(String emailAddress) {
		String msg = "";
		final String regex = "[\\w.+-]+@(\\w+.)+[a-z]{2,3}"; // 邮箱的正则表达式
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(emailAddress);
		while (m.find()) {
			msg = m.group();
		}
		return msg;
	}
}
