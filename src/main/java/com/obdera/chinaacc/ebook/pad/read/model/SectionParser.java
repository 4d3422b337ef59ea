package com.obdera.chinaacc.ebook.pad.read.model;

public class SectionParser {
	public String rawContent;
	public String coverUrl;
	public String filePath;
	public String remark;
	public String sourceUrl;
	public int total;
	public int count;
	public String firstSection = "";
	public String secondSection = "";
	public String thirdSection = "";
	public boolean parsed = false;
	public String language;
	public String chapterName;
	public String bookName;
	public String version;

	/**
	 * Splits on "<gg>" into at most three sections, and parts past the third are ignored. Missing
	 * parts, or a null rawContent, leave the earlier values unchanged.
	 */
	public void parseSections() {
		if (rawContent != null) {
			String[] arr = rawContent.split("<gg>");
			int index = 0;
			for (String value : arr) {
				if (index == 0) {
					firstSection = value;
				} else if (index == 1) {
					secondSection = value;
				} else if (index == 2) {
					thirdSection = value;
				}
				index++;
			}
		}
	}
}
