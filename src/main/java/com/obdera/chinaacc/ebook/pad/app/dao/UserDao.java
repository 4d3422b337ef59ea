/*
 * Reads and writes rows of the USER table, maps them to KeyValue objects and records a last login
 * time per user id. Each method first re-fetches the database from DatabaseManager if the held
 * handle has been closed, then runs a parameterised statement. SQL errors are printed and
 * swallowed, so callers see them only as null, false or no change.
 */
package com.obdera.chinaacc.ebook.pad.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.pad.app.entity.KeyValue;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * 用户DAO类
 * </p>
 */
public class UserDao {
	private SQLiteDatabase db;

	public UserDao(Context context) {
		db = DatabaseManager.getInstance().getDatabase();
	}

	// 保存用户信息
	public void insertUser(String userId, String userName,
			String userPWD) {
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// Values go in as bind arguments, not SQL text; a failure such as a constraint
			// violation is printed and not reported to the caller.
			db
					.execSQL(
							"insert into USER(_id,UserName,UserPsw)  values (?,?,?)",
							new String[] { userId, userName, userPWD });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 修改密码
	public void updatePassword(String userId, String newPwd) {
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			db.execSQL("update USER set UserPsw =? where _id = ?", new String[] {
					newPwd, userId });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void updateLastLoginTime(String userId, String time) {
		try {
			String sql = "update USER set LastLoginTime = ? where _id = ?";
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// If no row has this _id, the update matches nothing and no time is stored.
			db.execSQL(sql, new String[] {time, userId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 根据用户Id查询用户
	 */
	public  KeyValue findUser(String userId) {
		KeyValue user = null;
		// Returns null for a null or empty id, on a query error, or when no row matches.
		if (StringUtils.isNotEmpty(userId)) {
			Cursor cursor;
			try {
				if (!db.isOpen()) {
					db = DatabaseManager.getInstance().getDatabase();
				}
				cursor = db.rawQuery(
						"select _id,UserName,UserPsw "
								+ "from USER where _id = ?",
						new String[] { userId });
			} catch (Exception e) {
				e.printStackTrace();
				return user;
			}
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				user =new KeyValue();
				// Columns map as _id to extra, UserName to value and UserPsw to name; getAllUsers
				// uses the same mapping.
				user.setExtra(cursor.getString(0));
				user.setValue(cursor.getString(1));
				user.setName(cursor.getString(2));
			}
			cursor.close();
		}
		return user;
	}

	/**
	 * 查询所有数据库中的用户
	 */
	public List<KeyValue> getAllUsers() {
		// Stays null, not an empty list, when the table has no rows or the query fails.
		List<KeyValue> list = null;

		Cursor cursor;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery("select _id,UserName,UserPsw "
					+ "from USER", null);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			list =new ArrayList<KeyValue>();
			do {
				KeyValue user =new KeyValue();
				user.setExtra(cursor.getString(0));
				user.setValue(cursor.getString(1));
				user.setName(cursor.getString(2));
				list.add(user);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * 删除用户
	 */
	public  boolean deleteUser(String userId) throws Exception {
		boolean isDelete = false;
		String[] whereValue = { userId };
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// SQLite table names are case-insensitive, so User is the same table as USER; zero
			// deleted rows yields false.
			if (db.delete("User", "_id= ?", whereValue) == 0) {
				return isDelete;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return isDelete;
		}
		return true;
	}

	/**
	 * 查询数据库是否已经保存了用户信息
	 */
	public  boolean hasUser(String userId) {
		// Android rejects null bind arguments, so null becomes an empty string and the lookup then
		// matches only a row whose _id is empty.
		if (userId == null)
			userId = "";
		boolean isHas = false;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			Cursor cursor = db.rawQuery("select _id from USER where _id = ?",
					new String[] { userId });
			isHas = (cursor != null && cursor.getCount() > 0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isHas;
	}

	public  String getLastLoginUserId() {
		Cursor cursor = null;
		String userId = null;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// Rows are sorted descending on LastLoginTime; SQLite orders NULL below all values, so
			// users never given a login time come last.
			cursor = db
					.rawQuery(
							"select _id from USER order by LastLoginTime desc limit 1",
							null);
		} catch (Exception e) {
			e.printStackTrace();
			return userId;
		}
		// userId stays null when the table is empty or the query failed.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			userId = cursor.getString(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return userId;
	}
}
