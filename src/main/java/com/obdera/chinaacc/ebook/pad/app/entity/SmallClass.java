/*
 * Mutable bean for a sub-category under a major. ClassListRequest fills it from a smallClassType
 * element and hands it to MajorDao instead of returning it.
 */
package com.obdera.chinaacc.ebook.pad.app.entity;

public class SmallClass {

    /**
     * Numeric form of the parent LeadMajor's majorId string, parsed with Integer.valueOf during
     * XML parsing.
     */
    private int parentMajorId;
    private int smallClassId;
    private String smallClassName;
    /**
     * Order inside the parent major, taken from an orderNum tag nested in smallClassType.
     */
    private int orderNum;





    public int getParentMajorId() {
        return parentMajorId;
    }

    public void setParentMajorId(int parentMajorId) {
        this.parentMajorId = parentMajorId;
    }

    public int getSmallClassId() {
        return smallClassId;
    }

    public void setSmallClassId(int smallClassId) {
        this.smallClassId = smallClassId;
    }

    public String getSmallClassName() {
        return smallClassName;
    }

    public void setSmallClassName(String smallClassName) {
        this.smallClassName = smallClassName;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }
}
