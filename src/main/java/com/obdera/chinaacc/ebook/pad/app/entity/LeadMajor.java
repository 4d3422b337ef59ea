/*
 * Mutable bean for one major (zone) entry: id, display name, colour string, sort sequence and
 * image path. ClassListRequest creates one per classType element and fills it from child tags.
 * toString prints all five fields for logging.
 */
package com.obdera.chinaacc.ebook.pad.app.entity;

public class LeadMajor {

    private String majorId ;
    private String majorName;
    private String majorColor;
    /**
     * Filled from an orderNum tag that appears outside any smallClassType block. Stays 0 when no
     * such tag is present.
     */
    private int majorSequence;
    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getMajorSequence() {
        return majorSequence;
    }

    public void setMajorSequence(int majorSequence) {
        this.majorSequence = majorSequence;
    }

    public String getMajorId() {
        return majorId;
    }

    public void setMajorId(String majorId) {
        this.majorId = majorId;
    }

    public String getMajorName() {
        return majorName;
    }

    public void setMajorName(String majorName) {
        this.majorName = majorName;
    }

    public String getMajorColor() {
        return majorColor;
    }

    public void setMajorColor(String majorColor) {
        this.majorColor = majorColor;
    }

    /**
     * The output labels the sequence "majorSeqence" and the image "imgPath", not the field names.
     * Any code that matches on this text must use those labels.
     */
    @Override
    public String toString() {
        return "LeadMajor{" +
                "majorId='" + majorId + '\'' +
                ", majorName='" + majorName + '\'' +
                ", majorColor='" + majorColor + '\'' +
                ", majorSeqence=" + majorSequence +
                ", imgPath='" + imagePath + '\'' +
                '}';
    }
}
