/*
 * Runs one connection attempt to an account's receive server on its own thread, then counts the
 * shared latch down whether the attempt succeeds or throws, so a waiting caller always resumes.
 */
package com.belribex.mail;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/**
 * 邮件连接线程
 */
public class MailConnectWorker extends Thread {
	MailAccount account;// 邮件帐户对象
	CountDownLatch latch;
	Context ctx;

	public MailConnectWorker(Context ctx, MailAccount account,
			CountDownLatch latch) {
		this.account = account;
		this.latch = latch;
		this.ctx = ctx;
	}

	public void run() {
		try {
			// 去连接邮件服务器
			MailAccountManager.getReceiveConnectedStore(ctx, account);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			latch.countDown();
		}

	}
}
