/*
 * Holds one mailbox connection attempt: the address, the error message (empty after a successful
 * connection) and the attempt time as text.
 */
package com.belribex.mail;

public class MailBoxConnection {
	String mailBox;
	String msg;
	String connectTime;
	public MailBoxConnection(String mailBox,String msg,String connectTime){
		this.mailBox=mailBox;
		this.msg=msg;
		this.connectTime=connectTime;
	}
	public String getMailBox() {
		return mailBox;
	}
	public String getMsg() {
		return msg;
	}
	public String getConnectTime() {
		return connectTime;
	}
	
	
	
}
