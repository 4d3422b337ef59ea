/*
 * Checks TimeFormatter's relative and absolute date wording, and the offline ask flow from the
 * reader. The offline test cuts the network, asks about a selected line, and expects a failure
 * toast, the dialog still open and one local draft. It then restores the saved NetworkInfo and
 * sends again, expecting that same single record to reach the server and lose its draft flag.
 */
package com.obdera.chinaacc.ebook.pad.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.util.TimeFormatter;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 答疑的规则：列表上的时间说法、离线提问存为草稿再发
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaqRulesTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Test
	public void timeIsDescribedWithItsUnit() {
		assertEquals("30秒前", ago(TimeUnit.SECONDS.toMillis(30)));
		assertEquals("5分钟前", ago(TimeUnit.MINUTES.toMillis(5)));
		assertEquals("3小时前", ago(TimeUnit.HOURS.toMillis(3)));
		assertEquals("昨天", ago(TimeUnit.HOURS.toMillis(30)));
		assertEquals("5天前", ago(TimeUnit.DAYS.toMillis(5)));
		assertEquals("2个月前", ago(TimeUnit.DAYS.toMillis(65)));
		assertEquals("1年前", ago(TimeUnit.DAYS.toMillis(400)));
		// The absolute format drops the leading zeros of month and day but keeps the minutes two
		// digits: 03-01 10:05 gives 3.1 10:05.
		assertEquals("2024.3.1 10:05", TimeFormatter.formatDateString("2024-03-01 10:05"));
		// 没有提交时间的提问(如回复中缺createTime)不描述时间
		assertEquals("", TimeFormatter.describeDateString(""));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void questionAskedOfflineStaysADraftAndIsSentOnRetry() {
		FaqFixture.signIn();
		FaqFixture.buyBook("9001");
		ActivityController<ReadActivity> reader = FaqFixture.openReader();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saves the current network so it can be restored later. Setting null makes the app see no
		// connection.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		FaqFixture.selectTextAndAsk(reader.get());
		// The ask dialog fragment is tagged "faqDia" on the reader's own fragment manager.
		Dialog dialog = ((DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("faqDia")).getDialog();
		((TextView) dialog.findViewById(R.id.ask_content)).setText("离线时问的");
		dialog.findViewById(R.id.ask_commit).performClick();
		FaqFixture.settle();

		// The toast text ends with a space, and assertEquals needs it exactly.
		assertEquals("网络异常 提交失败 请稍后重试 ", ShadowToast.getTextOfLatestToast());
		// The dialog stays open for a retry, the text is already kept locally as one draft, and
		// nothing was sent.
		assertTrue(dialog.isShowing());
		List<Faq> local = FaqFixture.localFaqs("9001");
		assertEquals(1, local.size());
		assertEquals("1", local.get(0).getIsDraft());
		assertTrue(server.server.list("faq").isEmpty());

		// 联网后再点发送：发出同一条记录，不另加一条
		shadowOf(cm).setActiveNetworkInfo(network);
		dialog.findViewById(R.id.ask_commit).performClick();
		StubServerRule.waitFor(() -> !server.server.list("faq").isEmpty());
		assertEquals("离线时问的", server.server.list("faq").get(0).get("content"));
		// The draft flag clears only after the server replies, so this polls for it.
		StubServerRule.waitFor(() -> "0".equals(FaqFixture.localFaqs("9001").get(0).getIsDraft()));
		assertEquals(1, FaqFixture.localFaqs("9001").size());
		reader.pause().stop().destroy();
	}

	private static String ago(long millis) {
		// Builds a Date that many milliseconds before now. The few milliseconds the call takes
		// stay far inside each unit.
		return TimeFormatter.describeDate(new Date(System.currentTimeMillis() - millis));
	}
}
