package com.belribex.mail;

import java.security.Provider;

/**
 * SSL连接邮箱(995等端口)前加入的安全提供者. 不提供任何服务, SSL由系统默认的SSLSocketFactory完成.
 */
public final class JSSEProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public JSSEProvider() {
		super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
	}
}
