package com.belribex.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 发信(SMTP)登录用的用户名和密码
 */
public class SmtpAuth extends Authenticator {
	private String user;
	private String pwd;

	public SmtpAuth(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, pwd);
	}
}
