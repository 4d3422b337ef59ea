/*
 * Robolectric tests of the reading settings panel. Each test opens trial book 9002 and clicks the
 * setting button in setUp, then drives panel controls. It checks both the values stored in
 * AppSettings and their visible effect on the activity. Option lists are answered through the
 * latest AlertDialog, and the rest-reminder test moves a private start time back by reflection
 * instead of waiting on the clock.
 */
package com.obdera.chinaacc.ebook.pad.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.read.adapter.ReadThemes;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 阅读设置面板: 主题与夜间、字号字体行距、亮度与屏幕待机(未获准修改系统设置)、休息提醒与翻页方式
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ReadBooks.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadSettingsTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private ReadActivity read;

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
		read = ReadBooks.open("9002", false).get();
		read.findViewById(R.id.setting).performClick();
	}

	/** 面板上的选项对话框中选第 which 项 */
	private static void choose(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		items.performItemClick(items.getChildAt(which), which, which);
	}

	/**
	 * Returns the resource id the view's background was created from, so backgrounds are compared
	 * by id rather than by pixels.
	 */
	private int background(int id) {
		return shadowOf(read.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void themeAndNightModeRepaintTheBackground() {
		((ViewGroup) read.findViewById(R.id.theme_lay)).getChildAt(2).performClick();
		ReadBooks.idle(600);
		assertEquals(2, AppSettings.getInstance().getReadTheme());
		assertEquals((int) ReadThemes.themeBackgroundDrawables[2], background(R.id.left_back));
		((CheckBox) read.findViewById(R.id.night_mode_check)).setChecked(true);
		ReadBooks.idle(600);
		// With night mode checked, the black drawable replaces the background of theme 2.
		assertEquals(R.drawable.black, background(R.id.left_back));
	}

	@Test
	public void fontSizeFaceAndLineSpacingRelayTheText() {
		int size = AppSettings.getInstance().getReadTextSize();
		read.findViewById(R.id.size_plus).performClick();
		read.findViewById(R.id.style_null).performClick();
		read.findViewById(R.id.spacing_three).performClick();
		ReadBooks.idle(600);
		ReadBooks.waitShown(read);
		assertEquals("当前字号：" + (size + 1), ReadBooks.text(read, R.id.size_of_text));
		assertEquals(2, AppSettings.getInstance().getReadTextStyle());
		assertEquals(size + 1, ReadPaints.getTextSize());
		// Line height is 1.2 times the new size, truncated to int. If the size was 19, the plus
		// click makes it 20 and the line height 24. style_null is expected to store text style 2.
		assertEquals((int) (1.2 * (size + 1)), ReadPaints.getLineHeight());
	}

	@Test
	public void brightnessAndScreenTimeoutWithoutWriteSettingsPermission() {
		SeekBar bright = read.findViewById(R.id.bright_seek);
		bright.setProgress(50);
		// setProgress does not fire onStopTrackingTouch, so the test calls the listener itself.
		// Progress 50 becomes window brightness 0.5.
		shadowOf(bright).getOnSeekBarChangeListener().onStopTrackingTouch(bright);
		assertEquals(50, AppSettings.getInstance().getBrightness());
		assertEquals(0.5f, read.getWindow().getAttributes().screenBrightness, 0.001f);

		// Denying WRITE_SETTINGS through AppOpsManager makes canWrite false. The chosen timeout
		// must then be stored only in AppSettings and leave the system screen-off timeout as it
		// was.
		shadowOf(read.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), read.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(read));
		read.findViewById(R.id.time_out_layout).performClick();
		// The system value, or -1 when it is unset, is read before choosing so it can be compared
		// afterwards.
		int system = Settings.System.getInt(read.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
		choose(3);
		assertEquals(3, AppSettings.getInstance().getReadTimeOut());
		assertEquals(system, Settings.System.getInt(read.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
	}

	@Test
	public void restReminderAndPageTurnModeAreChosen() throws Exception {
		read.findViewById(R.id.rest_reminder_layout).performClick();
		choose(0);
		read.findViewById(R.id.page_turn_layout).performClick();
		choose(0);
		assertEquals(0, AppSettings.getInstance().getModelOfTurnPage());
		read.findViewById(R.id.root_setting).performClick();
		// 已连续读了31分钟(提醒按真实时钟计时, 替身的时钟走不动它): 开始阅读的时刻前移
		Field start = ReadActivity.class.getDeclaredField("lastReadTime");
		start.setAccessible(true);
		start.setLong(read, start.getLong(read) - 31 * 60 * 1000);
		// Runs scheduled work due within 30 seconds. With the start moved 31 minutes back, the
		// reminder toast must appear.
		ReadBooks.idle(30 * 1000);
		assertEquals("你已经连续学习了30分钟,请注意休息。", ShadowToast.getTextOfLatestToast());
	}
}
