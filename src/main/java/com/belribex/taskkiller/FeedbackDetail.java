package com.belribex.taskkiller;

/**
 * 反馈回复
 */
public class FeedbackDetail extends Feedback {
	private String phoneid;

	public String getPhoneid() {
		return phoneid;
	}

	public void setPhoneid(String phoneid) {
		this.phoneid = phoneid;
	}
}
