/*
 * Serializable holder of a media title, url and path, each with a plain getter and setter and no
 * checks, so any of them may be null.
 */
package com.obdera.chinaacc.ebook.pad.read.player.entity;

import java.io.Serializable;

public class MediaItem implements Serializable {

	private String title;
	private String url;
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
