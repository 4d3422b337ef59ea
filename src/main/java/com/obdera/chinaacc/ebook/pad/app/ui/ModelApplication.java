/*
 * Application subclass that prepares app-wide state at start-up. onCreate runs the base start-up
 * and then, in order, fills SharedConstants and the Logger debug flag, runs module setup, upgrades
 * the database tables and initialises SyncPrefs. createSdCardDirs makes one directory under
 * external storage for each path property read from AssetConfig. loadProjectConfig gives
 * AssetConfig a project properties file and then url.properties. getContext hands out the
 * inherited application context statically.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import android.content.Context;
import android.os.Environment;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.dao.DatabaseUpgrader;
import com.obdera.chinaacc.ebook.pad.read.cache.SyncPrefs;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.utils.AppContextUtils;
import com.obdera.frame.util.FileUtils;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.StringUtils;

import java.io.File;
import java.util.Properties;

public class ModelApplication extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		// Fills the shared value and the debug flag first, so the module, database and sync steps
		// that follow run with both already set.
		initHelpers();
		initModules();
		// 数据库打开后补齐各表的新增字段
		new DatabaseUpgrader(appContext).execute();
		SyncPrefs.init(appContext);
	}

	/**
	 * 创建项目的相应数据存储目录 更加配置文件来创建
	 */
	@Override
	protected void createSdCardDirs() {
		// Without mounted external storage, no directory is made and only a log call follows.
		if (StorageUtils.isSdCardMounted()) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			Properties prop = AssetConfig.getInstance().getProperties();
			// 创建数据库存放目录
			createDir(path, prop.getProperty("dbpath"));
			// 创建使用SD卡下载目录
			createDir(path, prop.getProperty("downloadpath"));
			// 创建图片缓存目录
			createDir(path, prop.getProperty("imagepath"));
			// 创建电子书下载目录
			createDir(path, prop.getProperty("bookpath"));
			// 创建下载试用电子书目录
			createDir(path, prop.getProperty("trypath"));
			// 创建隐藏目录
			createDir(path, prop.getProperty("hidepath"));
			// 录音备份目录
			createDir(path, prop.getProperty("recordpath"));

		} else {
			Logger.log("BaseApplication", "");
		}

	}

	/**
	 * Joins the root and the relative path with the platform separator, e.g. "/storage/emulated/0"
	 * and "db" give "/storage/emulated/0/db". A missing property arrives as null and is joined as
	 * the text "null". The success log appears only when FileUtils.createDir returns true.
	 */
	private void createDir(String root, String path) {
		if (FileUtils.createDir(root + File.separator + path)) {
			Logger.log("BaseApplication", "成功创建SD卡目录" + path);
		}
	}

	/**
	 * 按项目标识读取本项目的配置文件
	 */
	@Override
	protected void loadProjectConfig() {
		if (StringUtils.isEmpty("")
				|| "".equals("")) {
			// 读取针对本项目特有的配置文件
			PROJECTTAG = "";
			AssetConfig.getInstance().init(appContext,
					"@chinaacc.com.properties");
			SMSSUFFIX = "@first-site.example";
		} else if ("".equals("")) {
			// 读取针对本项目特有的配置文件
			PROJECTTAG = "";
			AssetConfig.getInstance().init(appContext, "@med66.com.properties");
			SMSSUFFIX = "";
		} else if ("".equals("")) {
			// 读取针对本项目特有的配置文件
			PROJECTTAG = "";
			AssetConfig.getInstance().init(appContext, "@jianshe99.com.properties");
			SMSSUFFIX = "@second-site.example";
		} else if ("".equals("flbook7")) {
			// 读取针对本项目特有的配置文件
			PROJECTTAG = "flbook7";
			AssetConfig.getInstance().init(appContext,
					"@chinalawedu.com.properties");
			SMSSUFFIX = "@third-site.example";
		} else if ("".equals("")) {
			// 读取针对本项目特有的配置文件
			PROJECTTAG = "";
			AssetConfig.getInstance().init(appContext, "");
			SMSSUFFIX = "";
		}
		// 读入接口地址配置
		AssetConfig.getInstance().init(appContext, "url.properties");
	}

	/**
	 * 初始化一些需要的参数
	 */
	private void initHelpers() {
		SharedConstants.sharedValue = AppContextUtils.getSharedValue(appContext);
		Logger.isDebug = AppSettings.getInstance().isUsingDebug();
	}

	public static Context getContext() {
		return appContext;
	}

}
