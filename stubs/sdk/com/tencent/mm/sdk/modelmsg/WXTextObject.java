/*
 * Stand-in for the WeChat SDK (not to be had): a text message body.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;
}
