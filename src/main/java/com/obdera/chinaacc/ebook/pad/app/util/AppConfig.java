/*
 * Static accessors over the key-value properties loaded by AssetConfig. Each call looks the key up
 * again, so nothing is cached here. The directory getters prefix the relative paths with the
 * external storage root.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import android.os.Environment;

import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;

/**
 * 项目配置项, 读取自资产目录下的配置文件(AssetConfig)
 * <p>
 * 目录类配置为存储卡根目录下的相对路径; getBookDirPath/getTryDirPath 返回绝对路径。
 */
public class AppConfig {

    /** 书籍目录文件名(小写) */
    private static final String LIST_FILE_NAME = "list.xml";

    private static String get(String key) {
        // Properties.getProperty returns null when the key is absent from the configuration file.
        return AssetConfig.getInstance().getProperties().getProperty(key);
    }

    /**
     * 会员接口地址
     */
    public static String getMemberApi() {
        return get("memberapi");
    }

    /**
     * 接口签名密钥
     */
    public static String getPersonalKey() {
        return get("personal_key");
    }

    /**
     * 推荐应用接口的签名密钥
     */
    public static String getLoginPersonalKey() {
        return get("login_personal_key");
    }

    /**
     * 平台标识
     */
    public static String getPlatformSource() {
        return get("platformsource");
    }

    /**
     * 已购书籍目录(相对)
     */
    public static String getBookPath() {
        return get("bookpath");
    }

    /**
     * 试读书籍目录(相对)
     */
    public static String getTryPath() {
        return get("trypath");
    }

    /**
     * 下载目录(相对)
     */
    public static String getDownloadPath() {
        return get("downloadpath");
    }

    /**
     * 已购书籍目录(绝对)
     */
    public static String getBookDirPath() {
        // Joins the storage root and the relative path with a slash, so a bookpath of
        // "ebook/books" becomes "<storage root>/ebook/books".
        return Environment.getExternalStorageDirectory() + "/" + getBookPath();
    }

    /**
     * 试读书籍目录(绝对)
     */
    public static String getTryDirPath() {
        return Environment.getExternalStorageDirectory() + "/" + getTryPath();
    }

    /**
     * 书籍目录文件名
     */
    public static String getListFileName() {
        return LIST_FILE_NAME;
    }

    /**
     * 分享地址
     */
    public static String getSharePath() {
        return get("shareurl");
    }
}
