/*
 * Holds one mailbox's POP server, login name, password, address and port. Setters exist only for
 * server, login and password, so the address and port are fixed once constructed.
 */
package com.belribex.mail;

public class MailAccount {
	/**
	 * The 110 default never survives, because the only constructor always assigns port.
	 */
	int port = 110;
	String popServer;
	String mailAccount;
	String mailPassword;
	String mailAddress;

	public static String MAIL_POP_SERVER = "MAIL_POP_SERVER";
	public static String MAIL_ACCOUNT = "MAIL_ACCOUNT";
	public static String MAIL_PASSWORD = "MAIL_PASSWORD";

	public MailAccount(String popServer, String mailAccount,
			String mailPassword, String mailAddress, int port) {
		this.popServer = popServer;
		this.mailAccount = mailAccount;
		this.mailPassword = mailPassword;
		this.mailAddress = mailAddress;
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public String getPopServer() {
		return popServer;
	}

	public void setPopServer(String popServer) {
		this.popServer = popServer;
	}

	public String getMailAccount() {
		return mailAccount;
	}

	public void setMailAccount(String mailAccount) {
		this.mailAccount = mailAccount;
	}

	public String getMailPassword() {
		return mailPassword;
	}

	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}

}
