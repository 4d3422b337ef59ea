/*
 * Shared setup and screen helpers for the exercise tests. signIn resets process state, picks a
 * major and signs in. signInAndBuy also has the stub server grant book 9001, then waits until the
 * main screen's shelf sync records the purchase. catalog and link build the intents that the
 * reader sends, open starts DoExamActivity from one, and the view helpers search the live view
 * tree by shown text. click idles 600 ms after every tap, and idle advances the main looper clock.
 */
package com.obdera.chinaacc.ebook.pad.exam;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.AppTestState;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoQuestionFragment;
import com.obdera.chinaacc.ebook.pad.exam.ui.ExamQuestionFragment;
import com.obdera.frame.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import stub.StubServer;

/**
 * 练习测试的共同前提和操作: 登录、在替身服务器上购买书9001并由书架同步、按前一页面发送的Intent打开做题页、
 * 点击和读取屏幕上的文字、查询数据库
 */
final class ExamScreens {

	/**
	 * The one book id used for the grant, the seeded events and every exercise intent.
	 */
	static final String BOOK = "9001";

	private ExamScreens() {
	}

	/** 新的进程状态, 已选专业, 用登录页向替身服务器登录 */
	static void signIn(String name) throws Exception {
		AppTestState.reset();
		AppTestState.chooseMajor();
		AppTestState.signIn(name);
	}

	/** 登录, 服务器授予书9001, 主界面的书架同步已购书籍 */
	static MainActivity signInAndBuy(String name) throws Exception {
		signIn(name);
		// Asks the stub server's test endpoint to grant the book to the signed-in member. Reading
		// the whole response makes sure the grant is done before the main screen syncs.
		try (InputStream in = new URL("http://127.0.0.1:18080/test/grantBook?uid=" + PageExtra.getMemberId()
				+ "&bookId=" + BOOK).openStream()) {
			in.readAllBytes();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Purchase is known only after the bookshelf sync has stored it locally.
		StubServerRule.waitFor(() -> new BookShelfDao(main).isPurchased(PageExtra.getMemberId(), BOOK));
		return main;
	}

	/** 服务器上记下当前用户的一条习题事件(type: fav 收藏, wrong 答错) */
	static void serverEvent(StubServer server, String type, String questionId, String userAnswer, String time) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("type", type);
		// Uses the current member id, so this must be called after signIn; the LinkedHashMap keeps
		// the fields in insertion order.
		row.put("uid", PageExtra.getMemberId());
		row.put("questionID", questionId);
		row.put("ebookID", BOOK);
		row.put("userAnswer", userAnswer);
		row.put("time", time);
		server.add("exam_event", row);
	}

	/** 阅读器目录的练习按钮发送的Intent(source_type 10): 章id为目录的章; 有节id(目录的条目)练本节, 否则练本章 */
	static Intent catalog(String chapterId, String sectionId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoExamActivity.class);
		intent.putExtra("chapterID", chapterId);
		intent.putExtra("subjectName", "财务会计实务");
		// A null sectionId leaves the extra out, which makes the screen practise the whole
		// chapter.
		if (sectionId != null) {
			intent.putExtra("sectionID", sectionId);
		}
		// The section name is built from the chapter id, so chapter "1" gets its own practice
		// title.
		intent.putExtra("sectionName", "第" + chapterId + "章练习");
		intent.putExtra("ebookID", BOOK);
		intent.putExtra("source_type", 10);
		return intent;
	}

	/** 正文中试卷或题目链接发送的Intent(source_type 11): 章id为条目所在的目录节, 节id为条目 */
	static Intent link(String chapterId, String sectionId, String key, String ids) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoExamActivity.class);
		intent.putExtra("sectionID", sectionId);
		// key is the extra name that carries the paper or question ids, and ids is its value.
		intent.putExtra(key, ids);
		intent.putExtra("chapterID", chapterId);
		intent.putExtra("subjectName", "财务会计实务");
		intent.putExtra("ebookID", BOOK);
		intent.putExtra("sectionName", "本节习题");
		intent.putExtra("source_type", 11);
		return intent;
	}

	/** 打开做题页并等题目显示 */
	static DoExamActivity open(Intent intent) {
		DoExamActivity exam = Robolectric.buildActivity(DoExamActivity.class, intent).setup().get();
		// Stops waiting either when the activity finishes or when its pager has an adapter; the
		// pager checks are skipped once the activity has finished. The following 1500 ms idle lets
		// the question pages lay out.
		StubServerRule.waitFor(() -> exam.isFinishing() || pager(exam) != null && pager(exam).getAdapter() != null);
		idle(1500);
		return exam;
	}

	static DoQuestionFragment questions(DoExamActivity exam) {
		return (DoQuestionFragment) exam.getSupportFragmentManager().findFragmentById(R.id.container_doquestion);
	}

	static ViewPager pager(DoExamActivity exam) {
		return (ViewPager) exam.findViewById(R.id.question_viewpager);
	}

	/** 当前题目的页面; 有小题时为当前小题 */
	static View page(DoExamActivity exam) {
		ExamQuestionFragment f = questions(exam).getCurrentFragment();
		// A question with sub-questions has its own inner current page, and that page is the one
		// the answer buttons are on.
		if (f.hasSubQuestions()) {
			f = f.getCurrentQuesFragment();
		}
		return f.getView();
	}

	/** 以 tag 显示的对话框(在页面或其任一层Fragment中)的视图 */
	static View dialog(FragmentActivity activity, String tag) {
		DialogFragment f = (DialogFragment) findFragment(activity, tag);
		assertNotNull("没有对话框 " + tag, f);
		// Returns the dialog window's decor view so that click and text can search the dialog's
		// contents.
		return f.getDialog().getWindow().getDecorView();
	}

	/** 以 tag 加入页面或其任一层Fragment的Fragment */
	static Fragment findFragment(FragmentActivity activity, String tag) {
		return findTag(activity.getSupportFragmentManager(), tag);
	}

	/**
	 * Checks this manager first, then goes depth-first into the child manager of each added
	 * fragment until a match is found. It returns null when no level holds the tag.
	 */
	private static Fragment findTag(FragmentManager fm, String tag) {
		Fragment found = fm.findFragmentByTag(tag);
		for (Fragment f : fm.getFragments()) {
			if (found == null && f.isAdded()) {
				found = findTag(f.getChildFragmentManager(), tag);
			}
		}
		return found;
	}

	/** 点击 root 中文字为 text 的视图(或其可点击的上层, 或它所在的列表行) */
	static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull("找不到 " + text, v);
		// Climbs from the matched text to the first clickable ancestor, or stops at a row whose
		// parent is an AdapterView.
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.isClickable()) {
			v.performClick();
		} else {
			// A row that is not clickable is tapped through its list, using the row's own adapter
			// position and item id.
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		// Each click is followed by 600 ms of looper time, so the next lookup sees the updated
		// screen.
		idle(600);
	}

	/** root 中显示着的、文字为 text 的视图 */
	static TextView find(View root, String text) {
		// isShown also requires every ancestor to be visible, so text on hidden panels never
		// matches.
		return first(root, TextView.class, v -> v.isShown() && text.equals(v.getText().toString()));
	}

	/** root 中显示着的、文字含有 part 的视图 */
	static TextView containing(View root, String part) {
		return first(root, TextView.class, v -> v.isShown() && v.getText().toString().contains(part));
	}

	/** root 中显示着的 id 视图 */
	static View shown(View root, int id) {
		return first(root, View.class, v -> v.getId() == id && v.isShown());
	}

	/** root 中第一个 type 类的视图 */
	static <T extends View> T first(View root, Class<T> type) {
		return first(root, type, v -> true);
	}

	/**
	 * Pre-order search: the root is tested first, then each child subtree in order. It returns the
	 * first match, or null.
	 */
	private static <T extends View> T first(View root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = first(((ViewGroup) root).getChildAt(i), type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** root 中显示的全部文字 */
	static String text(View root) {
		StringBuilder b = new StringBuilder();
		collect(root, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// Skips a hidden subtree completely. Each visible TextView adds its text and a newline.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** 最近一条提示的文字 */
	static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// A toast with a custom view is read from its first TextView, and a plain toast from its
		// text. With no toast the result is "".
		return toast == null ? "" : toast.getView() != null ? first(toast.getView(), TextView.class).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/** 查询结果的行数 */
	static int count(String sql, String... args) {
		// args are bound to the "?" placeholders in sql, and try-with-resources closes the cursor
		// once the rows are counted.
		try (Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args)) {
			return c.getCount();
		}
	}

	/** 主线程消息处理并让时间前进 ms 毫秒 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
