/*
 * Application base that exposes itself as a static instance and runs the subclass hooks
 * loadProjectConfig, then createSdCardDirs, at startup. It owns the shared Volley queue and the
 * ActivityStack. initModules, which a subclass calls, brings up the queue, the image loader and
 * the database; onLogout clears the request cache, and release shuts all three down. Other classes
 * reach the queue and the stack through getInstance, so they rely on onCreate having run first.
 */
package com.obdera.frame.activity;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obdera.frame.db.DatabaseManager;

/**
 * 应用基类：保存全局上下文，启动时读取项目配置、创建存储目录，并初始化网络队列、图片加载和数据库
 */
public class BaseApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static BaseApplication instance;

    protected static Context appContext;

    /** 项目标识与短信后缀，由子类在 loadProjectConfig 中设置 */
    protected static String PROJECTTAG, SMSSUFFIX;

    private RequestQueue requestQueue;

    private ActivityStack activityStack = new ActivityStack();

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the hooks run, so code they call can already use getInstance.
        instance = this;
        appContext = this;
        // 先读配置，目录的位置来自配置
        loadProjectConfig();
        createSdCardDirs();
    }

    /**
     * 读取项目配置文件，由子类实现
     */
    protected void loadProjectConfig() {
    }

    /**
     * 创建存储卡上的数据目录，由子类实现
     */
    protected void createSdCardDirs() {
    }

    /**
     * 初始化网络请求队列、图片加载器和数据库（子类在 onCreate 中调用一次）
     */
    protected void initModules() {
        // Creates the queue now rather than on the first request.
        getRequestQueue();
        // Guard, so a second call does not initialise the image loader again.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        // 打开数据库，首次打开时建表
        DatabaseManager.getInstance().getDatabase();
    }

    /**
     * Lazily created and then reused; after release sets it to null, the next call builds a new
     * queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public ActivityStack getActivityStack() {
        return activityStack;
    }

    /**
     * 用户注销后调用：清除网络请求的缓存，其中有该用户的数据
     */
    public void onLogout() {
        // 在缓存线程上清除
        getRequestQueue().add(new ClearCacheRequest(getRequestQueue().getCache(), null));
    }

    /**
     * 释放全局资源：关闭数据库，停止请求队列，清空图片缓存
     */
    public void release() {
        DatabaseManager.getInstance().close();
        if (requestQueue != null) {
            requestQueue.stop();
            // Cleared so that getRequestQueue makes a fresh queue if the app keeps running after
            // release.
            requestQueue = null;
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
    }
}
