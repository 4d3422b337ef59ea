/*
 * Stand-in for the WeChat SDK (not to be had): only the members the app calls. There is no WeChat app behind
 * it: isWXAppInstalled() answers false, so the share popup shows its "not installed" message, and nothing is
 * ever sent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
