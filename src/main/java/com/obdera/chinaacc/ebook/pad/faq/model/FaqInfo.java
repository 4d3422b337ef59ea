package com.obdera.chinaacc.ebook.pad.faq.model;

import java.io.Serializable;

/**
 * A code, a label and detail text, all kept as strings.
 */
public class FaqInfo implements Serializable {
	private String code;
	private String label;
	private String detail;
	private String pointId;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}


	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getPointId() {
		return pointId;
	}
}
