/*
 * Shared test helpers that reset static state between tests, seed majors, sign in through the real
 * login screen, cut the network, and read the last toast.
 */
package com.obdera.chinaacc.ebook.pad.app;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.entity.LeadMajor;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * 测试用：每个测试有新的应用，进程内的静态状态（偏好设置单例、会话）要重新开始
 */
public class AppTestState {

	public static void reset() throws Exception {
		// Nulls the private singleton field through reflection, so the next getInstance builds a
		// fresh AppSettings instead of reusing the one from an earlier test.
		Field instance = AppSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PageExtra.setMemberId("");
		PageExtra.setUserName("");
		PageExtra.setUserNick("");
		PageExtra.setAutoPlay(false);
		PageExtra.setShelfSyncPending(false);
	}

	/** 专业表中有专业1、2，已选专业1（应用选择专业后的存法） */
	public static void chooseMajor() {
		MajorDao dao = new MajorDao(null);
		for (int i = 1; i <= 2; i++) {
			LeadMajor major = new LeadMajor();
			major.setMajorId(String.valueOf(i));
			major.setMajorName("专业" + i);
			major.setMajorSequence(i);
			dao.insertMajor(major);
		}
		// The selection is stored as a JSON array of id strings, here major 1 only.
		AppSettings.getInstance().setMajorSelectIdList("[\"1\"]");
	}

	/** 用登录页向替身服务器登录 */
	public static void signIn(String name) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userNameEditText)).setText(name);
		((EditText) login.findViewById(R.id.userPswEditText)).setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		// Login completion is observed through the autoPlay flag, which a successful login sets.
		StubServerRule.waitFor(PageExtra::isAutoPlay);
	}

	/** 断开网络 */
	public static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, NetworkUtils.isNetworkAvailable returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** 最后一个提示的文字（普通提示和带图标的提示） */
	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		if (view instanceof ViewGroup) {
			// A ViewGroup view is taken as a toast with an icon, whose text is its second child.
			// Otherwise the plain toast text is used.
			return ((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
