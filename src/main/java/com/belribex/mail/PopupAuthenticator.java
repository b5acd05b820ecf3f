/*
 * Splits a comma-separated string and wraps its first two tokens as user name and password;
 * further tokens are ignored, and fewer than two throw.
 */
package com.belribex.mail;

import java.util.StringTokenizer;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class PopupAuthenticator extends Authenticator {
	 
	 public  PasswordAuthentication getPasswordAuthentication(String s) {

		    StringTokenizer st = new StringTokenizer(s, ",");
		    String username = st.nextToken();
		    String password = st.nextToken();

		    return new PasswordAuthentication(username, password);
		  }
}
