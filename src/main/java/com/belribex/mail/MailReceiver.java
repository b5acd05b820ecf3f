package com.belribex.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import com.belribex.utils.FileUtils;

/**
 * 解析一封收到的邮件: 主题, 发件人, 发送时间, 正文, 附件
 */
public class MailReceiver {
	private MimeMessage mimeMessage;
	private StringBuilder bodyText = new StringBuilder(); // 正文(html)
	private List<String> attachments = new ArrayList<String>(); // 附件名

	/** 构造方法 */
	public MailReceiver(MimeMessage mimeMessage) {
		this.mimeMessage = mimeMessage;
	}

	/** 邮件主题, 没有时为"" */
	public String getSubject() throws MessagingException, IOException {
		String subject = mimeMessage.getSubject();
		if (subject == null) {
			return "";
		}
		return MimeUtility.decodeText(subject);
	}

	/** 发件人: "名字<地址>", 没有名字时只有地址 */
	public String getFrom() throws MessagingException {
		Address[] from = mimeMessage.getFrom();
		if (from == null || from.length == 0) {
			return "";
		}
		if (!(from[0] instanceof InternetAddress)) {
			return from[0].toString();
		}
		InternetAddress address = (InternetAddress) from[0];
		String personal = address.getPersonal();
		if (personal == null || personal.length() == 0) {
			return address.getAddress();
		}
		return personal + "<" + address.getAddress() + ">";
	}

	/** 发送时间 yyyy-MM-dd HH:mm:ss, 没有时为"" */
	public String getSentDate() throws MessagingException {
		Date sentDate = mimeMessage.getSentDate();
		if (sentDate == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sentDate);
	}

	/** 解析邮件各部分, 正文放入bodyText, 附件名放入attachments */
	public void getMailContent(Part part) throws MessagingException, IOException {
		if (part.getFileName() != null) {
			attachments.add(getFileName(part));
		} else if (part.isMimeType("text/html")) {
			bodyText.append((String) part.getContent());
		} else if (part.isMimeType("text/plain")) {
			String text = (String) part.getContent();
			bodyText.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\r\n", "\n").replace("\n", "<br>"));
		} else if (part.isMimeType("multipart/alternative")) {
			// 同一正文的几种格式, 取最后一种(通常是html)
			Multipart multipart = (Multipart) part.getContent();
			getMailContent(multipart.getBodyPart(multipart.getCount() - 1));
		} else if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				getMailContent(multipart.getBodyPart(i));
			}
		} else if (part.isMimeType("message/rfc822")) {
			getMailContent((Part) part.getContent());
		}
	}

	/** 正文, 先调用getMailContent */
	public String getBodyText() {
		return bodyText.toString();
	}

	/** 附件名, 先调用getMailContent */
	public List<String> getAttachments() {
		return attachments;
	}

	/** 把名字在names(逗号分隔)里的附件存到临时目录 */
	public void saveAttachment(String names) throws MessagingException, IOException {
		saveAttachment(mimeMessage, Arrays.asList(names.split(",")));
	}

	private void saveAttachment(Part part, List<String> names) throws MessagingException, IOException {
		if (part.getFileName() != null) {
			String fileName = getFileName(part);
			if (names.contains(fileName)) {
				saveFile(part.getInputStream(), FileUtils.getTempDir() + File.separator + fileName);
			}
		} else if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				saveAttachment(multipart.getBodyPart(i), names);
			}
		} else if (part.isMimeType("message/rfc822")) {
			saveAttachment((Part) part.getContent(), names);
		}
	}

	private String getFileName(Part part) throws MessagingException, IOException {
		return MimeUtility.decodeText(part.getFileName());
	}

	private void saveFile(InputStream in, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
