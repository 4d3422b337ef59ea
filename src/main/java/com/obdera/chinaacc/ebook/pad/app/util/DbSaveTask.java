/*
 * Runnable that upserts recommended apps one by one, using a fresh MoreAppDao each run and the app
 * id as the key; an empty list writes nothing.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import com.obdera.chinaacc.ebook.pad.app.dao.MoreAppDao;
import com.obdera.frame.entity.AppInfo;

import java.util.List;

/**
 * 保存推荐应用到数据库(moreapp表): 已有的更新, 没有的插入
 */
public class DbSaveTask implements Runnable {

    private List<AppInfo> apps;

    public DbSaveTask(List<AppInfo> apps) {
        this.apps = apps;
    }

    @Override
    public void run() {
        MoreAppDao dao = new MoreAppDao();
        for (AppInfo app : apps) {
            if (dao.hasMoreApp(app.getAppId())) {
                dao.updateMoreApp(app);
            } else {
                dao.insertMoreApp(app);
            }
        }
    }
}
