/*
 * Serializable resource description whose byte size is stored as text.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

import java.io.Serializable;

import com.obdera.frame.util.StringUtils;

@SuppressWarnings("serial")
public class ResourceInfo implements Serializable {
	public String title;
	/** 资源大小，单位为byte */
	public String sizeBytes;
	public String path;
	public String checksum;

	/** 获取忽略小数位的资源大小，单位为KB */
	public long getSizeKb() {
		// Integer division truncates, so "1500" gives 1. Non-numeric text makes Long.valueOf
		// throw.
		return StringUtils.isNotEmpty(sizeBytes) ? Long.valueOf(sizeBytes) / 1024 : 0;
	}
}
