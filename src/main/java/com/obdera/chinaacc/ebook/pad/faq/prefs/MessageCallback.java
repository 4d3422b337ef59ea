/*
 * One-method callback that receives an Android Message.
 */
package com.obdera.chinaacc.ebook.pad.faq.prefs;

import android.os.Message;

public interface MessageCallback {
	public void onMessage(Message message);
}
