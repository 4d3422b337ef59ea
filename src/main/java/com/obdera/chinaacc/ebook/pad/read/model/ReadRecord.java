package com.obdera.chinaacc.ebook.pad.read.model;

/**
 * Public fields with no checks on offset or length.
 */
public class ReadRecord {
	public String name;
	public String text;
	public String value;
	public String label;
	public int offset;
	public int length;
}
