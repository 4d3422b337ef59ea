/*
 * Tests of mark syncing through SyncActionService. The reader only queues the service intent, and
 * runSync builds and starts the last queued one by hand. The main test makes a highlight by long
 * press, uploads it when the reader stops, then signs out and in and checks that reopening fetches
 * the server copy. The second test shows that a trial book queues no service.
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.read.cache.SyncPrefs;
import com.obdera.chinaacc.ebook.pad.read.service.SyncActionService;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * 标记同步: 已登录读已购书时, 进出阅读页启动同步服务, 上传本地标记、取回服务器上的标记
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ReadBooks.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadSyncTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
	}

	/** 阅读页最近启动的同步服务跑一遍 */
	private Intent runSync() {
		Intent sync = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			sync = i;
		}
		Robolectric.buildService(SyncActionService.class, sync).create().startCommand(0, 1);
		return sync;
	}

	@Test
	public void marksAreUploadedOnLeavingAndFetchedBackOnOpening() throws Exception {
		ReadBooks.buy("9001");
		ActivityController<ReadActivity> c = ReadBooks.open("9001", true);
		// The long press at (150, 92) picks text on the page, and high_btn saves it as a mark. The
		// mark is expected to upload with actionType 1 and the quoted text.
		ReadBooks.longPress(c.get(), 150, 92);
		c.get().findViewById(R.id.high_btn).performClick();
		// Pausing and stopping queues the synctime_read_out sync. destroy waits until the upload
		// has been checked.
		c.pause().stop();
		assertEquals("synctime_read_out", runSync().getStringExtra("syncTime"));
		StubServerRule.waitFor(() -> !server.server.list("read_action").isEmpty());
		Map<String, String> uploaded = server.server.list("read_action").get(0);
		assertEquals("1", uploaded.get("actionType"));
		assertTrue(uploaded.get("quoteContent").contains("会计是以货币为主要计量单位"));
		c.destroy();
		// 上传后取回, 记下了同步时间
		StubServerRule.waitFor(() -> !SyncPrefs.getInstance().getString("9001" + ReadBooks.UID).isEmpty());
		// 服务器上的这条标记是早先更新的
		Map<String, String> earlier = server.server.list("read_action").get(0);
		// The uploaded row is given an earlier update time and added to read_action again, so the
		// server holds a copy older than the local one.
		earlier.put("updateTime", "2024-01-01 00:00:00");
		server.server.add("read_action", earlier);

		// 退出登录又登录: 本地没有标记, 从头取回
		AppUtils.logout(app);
		// Waits until logout has emptied the local action table, so the type 3 row checked below
		// can only come from the fetch.
		StubServerRule.waitFor(() -> ReadBooks.query("select oid from user_action_record") == null);
		ReadBooks.signIn();
		ReadBooks.open("9001", true);
		assertEquals("synctime_read_in", runSync().getStringExtra("syncTime"));
		StubServerRule.waitFor(() -> "3".equals(ReadBooks.query("select type from user_action_record")));
	}

	@Test
	public void trialBookIsNotSynced() {
		ReadBooks.signIn();
		ReadBooks.open("9002", false);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
