/*
 * Wraps a private map that accepts only the keys "code" and "map"; put ignores any other key and
 * get returns null for it.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.order;

import java.util.HashMap;
import java.util.Map;

/**
 * 继承BaseResult
 */
public class OrderResult extends BaseResult {
    private Map<String, Object> data;

    public OrderResult() {
        data = new HashMap<String, Object>();
    }

    /**
     * OrderApi stores code "1" and the full response map here.
     */
    public void put(Object key, Object value) {
        if ("code".equals(key)) {
            data.put("code", value);
        }
        if ("map".equals(key)) {
            data.put("map", value);
        }
    }

    public Object get(Object key) {
        if ("code".equals(key)) {
            return data.get("code");
        } else if ("map".equals(key)) {
            return data.get("map");
        } else {
            return null;
        }
    }
}
