/*
 * Keeps the moreapp table of recommended apps: existence checks, insert, update by appId and a
 * full read. Each method swaps in a fresh handle from DatabaseManager when the shared one is
 * closed, and prints and swallows exceptions. insertMoreApp adds a row on every call, so
 * hasMoreApp is what tells whether a given appId already has a row. getMoreApps returns null, not
 * an empty list, when the query fails or the table is empty.
 */
package com.obdera.chinaacc.ebook.pad.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.entity.AppInfo;
import com.obdera.frame.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多应用类别表的操作类
 *
 */
public class MoreAppDao {

	/**
	 * Shared by all methods and replaced whenever a method finds it closed.
	 */
	private SQLiteDatabase db;

	public MoreAppDao() {
		db = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * 判断数据库存是否含有精品应用
	 * 
	 * @return
	 */
	public boolean hasMoreApps() {
		Cursor cursor = null;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery("select * from moreapp", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			// False both when the table is empty and when the query failed.
			boolean exists = cursor.getCount() > 0 ? true : false;
			cursor.close();
			return exists;
		}
		return false;
	}
	/**
	 * 判断数据库中是否存在某个应用
	 * 
	 * @return
	 */
	public boolean hasMoreApp(String appId) {
		Cursor cursor = null;
		// The initial true is overwritten on every path: by the row count when the query ran, by
		// false when it failed.
		boolean exists = true;
		// appId is bound as a query argument instead of being joined into the SQL text.
		String[] id = { appId };
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery("select * from moreapp where appId=?", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			exists = cursor.getCount() > 0 ? true : false;
			cursor.close();
			return exists;
		}else{
			exists = false;
		}
		return exists;
	}


	/**
	 * 将应用插入数据库
	 */
	public void insertMoreApp(AppInfo moreApp) {
		try {
			// Nine values in the same order as the nine columns named in the SQL below.
			Object[] values = new Object[] { moreApp.getAppId(),
					moreApp.getPackageName(), moreApp.getAppName(),
					moreApp.getAppNameRecommend(), moreApp.getPlatForm(),
					moreApp.getSiteName(), moreApp.getDownloadLink(),
					moreApp.getAppUrl(), moreApp.getOrderShow() };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			String sql = "insert into moreapp(appId,packageName,appName,appNameRecommend,platForm,"
					+ "siteName,downloadLink,appUrl,orderShow) values (?,?,?,?,?,"
					+ "?,?,?,?)";
			// No existence check here; inserting a repeated appId adds a second row.
			db.execSQL(sql, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 更新数据库应用
	 */
	public void updateMoreApp(AppInfo moreApp) {
		try {
			// The tenth value repeats appId to bind the where clause; the first nine set the
			// columns, including appId, which is written back to itself.
			Object[] values = new Object[] { moreApp.getAppId(),
					moreApp.getPackageName(), moreApp.getAppName(),
					moreApp.getAppNameRecommend(), moreApp.getPlatForm(),
					moreApp.getSiteName(), moreApp.getDownloadLink(),
					moreApp.getAppUrl(), moreApp.getOrderShow(),moreApp.getAppId() };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			String sql = "update moreapp set appId=?,packageName=?,appName=?,appNameRecommend=?,platForm=?,"
					+ "siteName=?,downloadLink=?,appUrl=?,orderShow=? where appId=?";
			// Every row with this appId gets the same values, and nothing changes when no row has
			// it.
			db.execSQL(sql, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取数据库中的总表下的精品应用
	 * 
	 * @return
	 */
	public List<AppInfo> getMoreApps() {
		Cursor cursor;
		List<AppInfo> moreApps = null;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// Highest orderShow first.
			cursor = db.rawQuery("select * from moreapp order by orderShow desc", null);
		} catch (Exception e) {
			e.printStackTrace();
			return moreApps;
		}
		// moreApps stays null for an empty table.
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				moreApps = new ArrayList<AppInfo>();
				do {
					AppInfo moreApp = new AppInfo();
					moreApp.setAppId(cursor.getString(
							cursor.getColumnIndex("appId")));// 应用编号
					moreApp.setPackageName(cursor.getString(
							cursor.getColumnIndex("packageName")));// Android包名
					moreApp.setAppName(cursor.getString(
							cursor.getColumnIndex("appName")));// 应用名称
					moreApp.setAppNameRecommend(cursor.getString(
							cursor.getColumnIndex("appNameRecommend")));// 应用推荐名称
					moreApp.setPlatForm(cursor.getString(
							cursor.getColumnIndex("platForm")));// 平台
					moreApp.setSiteName(cursor.getString(
							cursor.getColumnIndex("siteName")));// 站点
					moreApp.setDownloadLink(cursor.getString(
							cursor.getColumnIndex("downloadLink")));// 下载地址
					moreApp.setAppUrl(cursor.getString(
							cursor.getColumnIndex("appUrl")));
					moreApp.setOrderShow(cursor.getInt(
							cursor.getColumnIndex("orderShow")));// 显示顺序
					moreApps.add(moreApp);
				} while (cursor.moveToNext());
			}
		}
		// Reached only when the query ran, since the catch above returns before any cursor exists.
		cursor.close();
		return moreApps;
	}

}
