/*
 * Exercises sign-in and sign-out through the real screens against the stub server. It checks where
 * the session ends up: in the PageExtra statics, the saved uid, the user table and the request the
 * server recorded. Each test starts with reset state and one chosen major, so MainActivity stays
 * open instead of redirecting to major choice.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import static com.obdera.chinaacc.ebook.pad.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.UserDao;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.OrderActivity;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * 登录和注销: 从"我的"登录, 启动时恢复登录用户, 设置中注销
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		AppTestState.reset();
		AppTestState.chooseMajor();
	}

	/**
	 * Builds LoginActivity from the given intent, fills both fields and presses login. The request
	 * may still be in flight when this returns.
	 */
	private LoginActivity login(Intent intent, String name, String psw) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.userNameEditText)).setText(name);
		((EditText) login.findViewById(R.id.userPswEditText)).setText(psw);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	@Test
	public void signInFromMyPaneAndRestoreAtStart() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.tv_my).performClick();
		main.findViewById(R.id.btn_user_login_txt).performClick();
		// The intent the My pane produced is reused, so the login screen sees the same extras.
		Intent intent = shadowOf(main).getNextStartedActivity();

		LoginActivity login = login(intent, "zhangsan", "secret");
		waitFor(login::isFinishing);
		// The uid is the one the stub server issued, read from the first recorded login request.
		String uid = (String) server.server.list("login").get(0).get("uid");
		assertEquals("zhangsan", server.server.list("login").get(0).get("userName"));
		assertEquals(uid, PageExtra.getMemberId());
		assertEquals(uid, AppSettings.getInstance().getUid());
		// Signing in marks the bookshelf for syncing.
		assertTrue(PageExtra.isShelfSyncPending());
		// The user table keeps the password in the name field, as ModelApplicationTest also shows.
		assertEquals("secret", new UserDao(login).findUser(uid).getName());
		// Without an order to go on to, login only closes itself.
		assertNull(shadowOf(login).getNextStartedActivity());

		// Pausing and resuming makes MainActivity refresh the My pane.
		controller.pause().resume();
		assertEquals("zhangsan", ((TextView) main.findViewById(R.id.tv_username)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.btn_user_login_txt).getVisibility());

		// 进程重启后, 启动时从保存的uid和用户表恢复
		PageExtra.setAutoPlay(false);
		PageExtra.setUserName("");
		// With autoPlay and the user name cleared to mimic a restarted process, a new MainActivity
		// must rebuild the session from the saved uid and the user table.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(PageExtra.isAutoPlay());
		assertEquals(uid, PageExtra.getMemberId());
		again.findViewById(R.id.tv_my).performClick();
		assertEquals("zhangsan", ((TextView) again.findViewById(R.id.tv_username)).getText().toString());
	}

	@Test
	public void signInFromOrderGoesOnToOrder() {
		// A selectBooks extra means login must continue to OrderActivity, passing the same extra
		// along.
		Intent intent = new Intent().putExtra("selectBooks", "9001");
		LoginActivity login = login(intent, "lisi", "pw");
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9001", next.getStringExtra("selectBooks"));
	}

	@Test
	public void emptyPasswordOrOfflineKeepsSignedOut() {
		LoginActivity login = login(new Intent(), "zhangsan", "");
		// An empty password is rejected locally with a toast.
		assertEquals("请输入密码", AppTestState.latestToast());

		AppTestState.goOffline();
		((EditText) login.findViewById(R.id.userPswEditText)).setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("网络不可用，请检查网络设置", AppTestState.latestToast());
		// Drains the main looper so any posted work has run before the server log is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// No request reached the server, and the session stays signed out.
		assertTrue(server.server.list("login").isEmpty());
		assertFalse(PageExtra.isAutoPlay());
		assertFalse(login.isFinishing());
	}

	@Test
	public void signOutClearsSessionAndReturnsToMajors() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity is created first so that it exists to sign out from after login.
		login(new Intent().putExtra("isBackSetResult", true), "zhangsan", "secret");
		waitFor(PageExtra::isAutoPlay);
		String uid = PageExtra.getMemberId();
		// Sign-out must delete this FAQ and a note owned by the user.
		Faq faq = new Faq();
		faq.setFaqId("f1");
		new UserFaqDao().insert(faq);
		ReadAction note = new ReadAction();
		note.oid = "n1";
		note.userId = uid;
		new NoteManager().addAction(note);

		main.findViewById(R.id.tv_my).performClick();
		main.findViewById(R.id.tv_setting).performClick();
		// Idling lets the settings fragment transaction commit before the quit view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.quit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("cancelLoginDialog");
		// Confirms sign-out with the dialog's right button.
		dialog.getDialog().findViewById(R.id.dialog_bottom_right_btn).performClick();

		assertTrue(main.isFinishing());
		assertEquals(LeadMajorActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(PageExtra.isAutoPlay());
		assertEquals("", AppSettings.getInstance().getUid());
		// The selection is cleared asynchronously, hence the wait.
		waitFor(() -> "".equals(AppSettings.getInstance().getMajorSelectIdList()));
		assertNull(new UserFaqDao().getFaqByFaqId("f1"));
		assertNull(new NoteManager().findAction(uid, "n1"));
	}
}
