/*
 * Stand-in for the Alipay SDK's PayTask (the SDK is not to be had). No payment is ever made:
 * pay(...) always answers "user cancelled" (resultStatus 6001), so an order stays unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
