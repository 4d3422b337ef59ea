/*
 * Checks the application's startup work: the test config points memberapi at the stub server, a
 * device key is set, and the database opens with its base tables plus upgrades.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.dao.UserDao;
import com.obdera.chinaacc.ebook.pad.app.entity.KeyValue;
import com.obdera.frame.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 应用启动：读取配置、设置设备密钥、按基础表结构打开数据库并执行升级
 */
@RunWith(RobolectricTestRunner.class)
public class ModelApplicationTest {

	@Test
	public void startLoadsConfigAndOpensDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ModelApplication);
		assertEquals("http://127.0.0.1:18080",
				AssetConfig.getInstance().getProperties().getProperty("memberapi"));
		assertNotNull(AssetConfig.getInstance().getProperties().getProperty("dbpath"));
		assertTrue(SharedConstants.sharedValue.length() >= 8);

		UserDao dao = new UserDao(app);
		// insertUser takes the id, the user name and the password. findUser returns the user name
		// as the value and the password as the name.
		dao.insertUser("1001", "zhangsan", "secret");
		KeyValue user = dao.findUser("1001");
		assertEquals("zhangsan", user.getValue());
		assertEquals("secret", user.getName());

		// 升级步骤在基础表结构之后执行，最后一步也已完成
		Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(
				"select orderNum from major_topic", null);
		// Reaching this line means the query ran, because rawQuery fails when major_topic lacks
		// orderNum, so the last upgrade step is done.
		cursor.close();
	}
}
