/*
 * Plain bean for one recommended app, filled either from a moreapp row or from a built-in entry.
 * Built-in entries carry resource IDs for the name and the icon, and orderShow gives the position
 * in the list. AppInstaller reads packageName and downloadLink to open or fetch the app.
 */
package com.obdera.frame.entity;

/**
 * 推荐应用（表 moreapp 的一行，或本地内置的一项）
 */
public class AppInfo {

    /**
     * String fields stay null and int fields stay 0 until set.
     */
    private String appId;// 应用编号
    private String packageName;// Android包名
    private String appName;// 应用名称
    private String appNameRecommend;// 应用推荐名称
    private String platForm;// 平台
    private String siteName;// 站点
    private String downloadLink;// 下载地址
    private String appUrl;// 图标地址
    private int orderShow;// 显示顺序
    private int nameRes;// 内置应用的名称资源
    private int iconRes;// 内置应用的图标资源，0 表示从 appUrl 加载

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * AppInstaller uses this to look up a launch intent for the package.
     */
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppNameRecommend() {
        return appNameRecommend;
    }

    public void setAppNameRecommend(String appNameRecommend) {
        this.appNameRecommend = appNameRecommend;
    }

    public String getPlatForm() {
        return platForm;
    }

    public void setPlatForm(String platForm) {
        this.platForm = platForm;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * Opened in a browser by AppInstaller when the package cannot be launched; if it is empty,
     * install only logs an error.
     */
    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public int getOrderShow() {
        return orderShow;
    }

    public void setOrderShow(int orderShow) {
        this.orderShow = orderShow;
    }

    public int getNameRes() {
        return nameRes;
    }

    public void setNameRes(int nameRes) {
        this.nameRes = nameRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
