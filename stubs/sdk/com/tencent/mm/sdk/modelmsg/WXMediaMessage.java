/*
 * Stand-in for the WeChat SDK (not to be had): the shared message, plain fields only.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** 消息内容, 如WXTextObject */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
}
