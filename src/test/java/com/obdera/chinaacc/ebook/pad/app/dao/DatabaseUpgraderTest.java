/*
 * Tests DatabaseUpgrader against tables recreated with old column sets. It checks that missing
 * columns are appended and that the upgrade goes on through later tables.
 */
package com.obdera.chinaacc.ebook.pad.app.dao;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 数据库升级: 旧版本的表缺少的字段被逐表补齐, 前面的表不会挡住后面的表
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgraderTest {

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		cursor.close();
		return names;
	}

	@Test
	public void oldTablesGetTheirNewColumns() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		// Replacing the tables with older schemas gives the upgrader columns to add.
		db.execSQL("DROP TABLE QZ_QUESTION");
		db.execSQL("CREATE TABLE QZ_QUESTION (_id INTEGER PRIMARY KEY AUTOINCREMENT, questionid TEXT, sequence INTEGER)");
		db.execSQL("DROP TABLE major_topic");
		db.execSQL("CREATE TABLE major_topic (majorid INTEGER, topicid INTEGER UNIQUE)");

		new DatabaseUpgrader(RuntimeEnvironment.getApplication()).execute();

		// New columns must come after the old ones, in the upgrader's order.
		assertEquals("[_id, questionid, sequence, status, user_answer, uid]",
				columns(db, "QZ_QUESTION").toString());
		assertEquals("[majorid, topicid, topicName, orderNum]", columns(db, "major_topic").toString());
	}

	@Test
	public void columnNamesWithACapitalIAreFoundUnderATurkishLocale() {
		Locale saved = Locale.getDefault();
		// In the Turkish locale, "I".toLowerCase() yields a dotless i, so a locale-dependent
		// comparison would miss a name such as sectionID.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
			db.execSQL("DROP TABLE major_topic");
			db.execSQL("CREATE TABLE major_topic (majorid INTEGER, topicid INTEGER UNIQUE)");

			// QZ_MEMBER_FAV_QUES already has sectionID; the last table is still reached
			new DatabaseUpgrader(RuntimeEnvironment.getApplication()).execute();

			assertEquals("[majorid, topicid, topicName, orderNum]", columns(db, "major_topic").toString());
		} finally {
			// Restores the default locale so later tests run unchanged.
			Locale.setDefault(saved);
		}
	}
}
