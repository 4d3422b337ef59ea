/*
 * Serializable holder for a name, a value and an optional extra string, with plain getters and
 * setters and no checks on any of them.
 */
package com.obdera.chinaacc.ebook.pad.app.entity;

import java.io.Serializable;

/**
 * Description: key/value
 * 
 */

public class KeyValue implements Serializable {

    private String name;

    private String value;

    /**
     * Starts as null and stays null until setExtra is called. Callers should not expect an empty
     * string here.
     */
    private String extra = null;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

}
