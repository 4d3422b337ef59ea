/*
 * Carries a record's fields and splits rawContent into up to three section strings.
 */
package com.obdera.chinaacc.ebook.pad.read.model;

public class SectionParser {
	public String rawContent;
	public String noteContent;
	public String chapterName;
	public String oid;
	public String htmlIndex;
	public int syncState;
	public int type;
	public String firstSection = "";
	public String secondSection = "";
	public String thirdSection = "";
	public boolean isChapterHeader = false;
	public String date;
	public String chapterId;
	public String jsonText;
	public String noteId;

	public void parseSections() {
		if (rawContent != null) {
			// For example, "a<gg>b" sets firstSection to "a" and secondSection to "b", leaves
			// thirdSection unchanged, and any fourth part onward is ignored. A null rawContent
			// changes nothing.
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
