/*
 * Holds one static string shared across the app, null until assigned.
 */
package com.obdera.chinaacc.ebook.pad.app.config;

/**
 * 常用共享引用
 */
public class SharedConstants {

    public static String sharedValue;
}
