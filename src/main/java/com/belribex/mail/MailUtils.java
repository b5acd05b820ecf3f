package com.belribex.mail;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.belribex.taskkiller.Constant;

/**
 * 用服务邮箱(Constant里的ServerHost等)发邮件
 */
public class MailUtils {

	private static final Pattern MAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** 邮件地址格式是否正确 */
	public static boolean isValidMailAddress(String address) {
		return address != null && MAIL_PATTERN.matcher(address).matches();
	}

	/**
	 * 发邮件, 发完才返回, 出错返回false.
	 * 
	 * @param to 收件人, 可以是"名字<地址>"
	 * @param filePaths 附件的路径, 可以为null
	 * @param withAttachments true: 正文加附件(用户发给自己的待办,总结,清单); false: 只有正文(回执,合作)
	 */
	public static boolean sendMail(String to, String subject, String body, List<String> filePaths,
			boolean withAttachments) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", Constant.ServerHost);
			props.put("mail.smtp.port", Constant.ServerPort);
			props.put("mail.smtp.auth", "true");
			Session session = Session.getInstance(props,
					new SmtpAuth(Constant.ServiceMailUserName, Constant.ServiceMailPassword));

			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(Constant.ServicAddress));
			msg.setRecipient(Message.RecipientType.TO, toAddress(to));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			if (withAttachments) {
				Multipart multipart = new MimeMultipart();
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setText(body, "UTF-8");
				multipart.addBodyPart(textPart);
				if (filePaths != null) {
					for (String path : filePaths) {
						MimeBodyPart filePart = new MimeBodyPart();
						filePart.attachFile(path);
						multipart.addBodyPart(filePart);
					}
				}
				msg.setContent(multipart);
			} else {
				msg.setText(body, "UTF-8");
			}
			Transport.send(msg);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// "名字<地址>"或者"地址"
	private static InternetAddress toAddress(String to) throws Exception {
		int pos = to.indexOf('<');
		if (pos < 0) {
			return new InternetAddress(to.trim());
		}
		String personal = to.substring(0, pos).trim();
		String address = to.substring(pos + 1, to.indexOf('>', pos)).trim();
		return new InternetAddress(address, personal.length() == 0 ? null : personal, "UTF-8");
	}
}
