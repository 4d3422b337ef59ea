package com.obdera.chinaacc.ebook.pad.app.config;

import android.content.Context;

import com.obdera.frame.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 配置文件工具类
 */
public class AssetConfig {

    protected static AssetConfig instance;

    /**
     * All asset files read so far, merged into one set shared by all instances. Empty until the
     * first file is read.
     */
    protected static Properties properties = new Properties();

    protected static String logTag = "BaseConfig";

    public static AssetConfig getInstance() {
        if (instance == null)
            instance = new AssetConfig();
        return instance;
    }

    /**
     * Returns the merged configuration of every file loaded so far.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Reads an asset file (UTF-8) and merges its keys into the configuration; a key read again
     * takes the later value. A file that cannot be read is logged and leaves the configuration as
     * it was.
     */
    public void init(Context context, String assetName) {
        InputStream inputStream = null;
        try {
            // 读取资产目录下配置文件
            inputStream = context.getAssets().open(assetName);
            Properties loaded = new Properties();
            loaded.load(new InputStreamReader(inputStream, "UTF-8"));
            properties.putAll(loaded);
            Logger.info(logTag, "读取配置文件成功 " + assetName);
        } catch (IOException e) {
            Logger.error(logTag, "读取配置文件失败 " + assetName + " " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // 已读完
                }
            }
        }
    }

}
