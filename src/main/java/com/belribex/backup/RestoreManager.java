package com.belribex.backup;

import android.content.Context;

public class RestoreManager {
	
	Context ctx;


	/**
	 * 构造函数
	 * @param ctx 活动上下文
	 * @param phonenumber 手机号码
	 */
	public RestoreManager(Context ctx, String phonenumber) {
		this.ctx = ctx;
	}
	

}
