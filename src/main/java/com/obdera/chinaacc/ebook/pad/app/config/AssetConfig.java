package com.obdera.chinaacc.ebook.pad.app.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.obdera.frame.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 配置文件工具类
 */
public class AssetConfig {

    protected static AssetConfig instance;

    protected static Properties properties;

    protected static String logTag = "BaseConfig";

    protected Context context;
    protected String fileName;

    public static AssetConfig getInstance() {
        if (instance == null)
            instance = new AssetConfig();
        return instance;
    }

    /**
     * Read method file, load the configuration parameters into memory
     */
    public Properties getProperties() {

        // Loaded once into a static field shared by all instances; before init runs it returns
        // null, and another read is tried on the next call.
        if (properties == null && context != null) {
            try {
                // 读取资产目录下配置文件
                AssetManager am = context.getAssets();
                // If open fails, properties stays null; if load fails, properties is already set
                // and may be left partly filled.
                InputStream inputStream = am.open(fileName);
                properties = new Properties();
                properties.load(inputStream);

                Logger.info(logTag, "读取配置文件成功");
            } catch (IOException e) {
                Logger.error(logTag, "读取配置文件失败" + e.toString());
                e.printStackTrace();
            }
        }

        return properties;
    }

    /**
     * Must run before getProperties; once properties is cached, calling init again does not reload
     * it.
     */
    public void init(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

}
