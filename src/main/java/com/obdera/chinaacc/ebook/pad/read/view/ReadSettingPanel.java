/*
 * Builds and drives the reading-settings panel: the constructor inflates the layout and adds one
 * tappable item per theme. It then wires each control to a handler and copies the current
 * AppSettings values into the controls. Handlers write new values straight into the shared
 * AppSettings singleton, and the theme, style, night-mode, font-size and line-spacing handlers
 * also call onSettingsChanged so the reader can redraw or re-lay out at once. show resets three
 * change flags and scrolls the selected theme into view. hide makes the panel invisible and
 * reports the flags gathered since show through onSettingsDismissed.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.EventUtil;
import com.obdera.chinaacc.ebook.pad.read.adapter.ReadThemes;
import com.obdera.chinaacc.ebook.pad.read.cache.ScreenUtil;
import com.obdera.chinaacc.ebook.pad.read.cache.ScreenUtils;

/**
 * 阅读设置的view
 * 
 */
public class ReadSettingPanel {

	/**
	 * Cast to Activity in the brightness and screen-timeout handlers, so it has to be an Activity
	 * for those controls to work.
	 */
	private Context context;
	private LinearLayout panelView;
	/**
	 * Stays null until setListener; hide and the night-mode handler check for null, while the
	 * size, style and spacing handlers call it directly.
	 */
	ReadSettingListener listener;
	private AppSettings settings;

	// 布局
	private LinearLayout themeLayout; // 主题布局
	private View pageTurnLayout; // 翻页方式布局
	/**
	 * Scrolled so that the selected theme item, taken to be 100dp wide, is fully inside the
	 * visible width; see show.
	 */
	private HorizontalScrollView themeScroll; // 水平滚动
	private View timeOutLayout; // 屏幕待机
	private View restReminderLayout; // 休息提醒

	// 控件
	private View[] themeViews; // 主题
	private CheckBox nightModeCheck; // 夜间模式
	private TextView brightnessText; // 亮度
	private TextView fontSizeText; // 字号
	private TextView timeOutText; // 屏幕待机值
	private TextView restReminderText; // 休息提醒
	private TextView pageTurnText; // 翻页方式

	private SeekBar brightnessSeek; // 亮度滑动条

	private Button sizeMinusButton;
	private Button sizePlusButton;
	/**
	 * Selects text style 1, while styleNullButton selects style 2; updateStyleButtons highlights
	 * whichever matches the stored style.
	 */
	private Button styleHighlightButton;
	private Button styleNullButton; // 无

	/**
	 * Writes line spacing 60; the other two write 80 and 120, the only values updateSpacingButtons
	 * recognises.
	 */
	private Button spacingOneButton; // 紧凑行距
	private Button spacingTwoButton;
	private Button spacingThreeButton; // 宽松行距

	/**
	 * Indicator dots; syncViews highlights the left or the right one depending on which half of
	 * the theme list holds the current theme.
	 */
	private View pointLeft;
	private View pointCenter;
	private View pointRight;

	private TextView minusText;
	private TextView plusText;

	/** 屏幕关闭时间 */
	public final static int[] screenTimeoutMillis = { 15000, 30000, 45000,
			60 * 1000, 120 * 1000, 600 * 1000, Integer.MAX_VALUE };
	/**
	 * Parallel to screenTimeoutMillis: AppSettings stores the index into both arrays, so they must
	 * keep the same length and order; the last entry pairs with Integer.MAX_VALUE as the timeout.
	 */
	public final static String[] screenTimeoutLabels = { "15秒", "30秒", "45秒",
			"1分钟", "2分钟", "10分钟", "从不关闭" };

	/** 休息提醒 */
	public final static int[] restTimeMillis = { 30 * 60 * 1000, 60 * 60 * 1000,
			90 * 60 * 1000, 120 * 60 * 1000, -1 };
	/**
	 * Parallel to restTimeMillis by index, and the stored rest-reminder setting is that index; the
	 * last label pairs with -1.
	 */
	public final static String[] restTimeLabels = { "30分钟", "1小时", "90分钟",
			"2小时", "从不" };

	/** 翻页方式 */
	public final static String[] pageTurnLabels = { "无", "平移翻页", "仿真翻页" };

	public final static String[] lineSpacingValues = { "1.2", "1.7", "2.2" };

	/**
	 * These flags build up over one showing of the panel. show clears them, and hide reports them
	 * to the listener.
	 */
	private boolean displayChanged = false; // 在阅读主页面改变
	private boolean layoutChanged = false; // 需要重新排版
	private boolean restChanged = false; // 休息提醒改变

	/**
	 * Each theme item carries its index as its tag (set in initViews), which is also its slot in
	 * themeViews and the value stored as the read theme. A tap on the theme that is already
	 * selected does nothing.
	 */
	private OnClickListener themeClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				int index = (Integer) view.getTag();
				if (settings.getReadTheme() != index) {
					// The old highlight is cleared before setReadTheme runs, because until then
					// settings still holds the previous index.
					themeViews[settings.getReadTheme()]
							.setBackgroundColor(Color
									.parseColor("#00000000"));
					themeViews[index].setBackgroundColor(Color
							.parseColor("#0093db"));
					themeViews[index].requestFocus();
					displayChanged = true;
					settings.setReadTheme(index);
					// Same scroll rule as show: scroll left if the item starts before the visible
					// area, right if its end passes the visible width, otherwise leave it.
					int leftX = themeScroll.getScrollX();
					int startX = (int) (settings.getReadTheme() * 100 * ScreenUtils
							.getDensity(context));
					int scrollX = -1;
					if (startX < leftX)
						scrollX = startX;
					if (startX
							+ ScreenUtils.getDensity(context) * 100 > leftX
							+ themeScroll.getWidth())
						scrollX = (int) (startX
								+ ScreenUtils.getDensity(context) * 100 - themeScroll
									.getWidth());
					if (scrollX != -1)
						themeScroll.scrollTo(scrollX, 0);
					// One analytics event per known theme index; an index above 5 logs nothing.
					switch (index) {
					case 0:
						EventUtil.logEvent(ModelApplication.getContext(),
								"YD_ZT_BJ_MR");
						break;
					case 1:
						EventUtil.logEvent(ModelApplication.getContext(),
								"YD_ZT_BJ_HY");
						break;
					case 2:
						EventUtil.logEvent(ModelApplication.getContext(),
								"YD_ZT_BJ_NPZ");
						break;
					case 3:
						EventUtil.logEvent(ModelApplication.getContext(),
								"YD_ZT_BJ_HZL");
						break;
					case 4:
						EventUtil.logEvent(ModelApplication.getContext(),
								"YD_ZT_BJ_SZW");
						break;
					case 5:
						EventUtil.logEvent(ModelApplication.getContext(),
								"YD_ZT_BJ_CB");
						break;
					default:
						break;
					}
					// refresh=true, relayout=false: a theme change needs a redraw but no new
					// pagination.
					listener.onSettingsChanged(true, false);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Tapping the root_setting area outside the controls closes the panel through hide, which also
	 * reports the change flags.
	 */
	private OnClickListener rootClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hide();
		}
	};

	private OnClickListener minusClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private OnClickListener plusClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Lowers the size by one with a floor of 15 because the check is strict: 16 becomes 15, and a
	 * further tap only shows the toast. A size change alters pagination, hence layoutChanged and
	 * relayout=true.
	 */
	private OnClickListener sizeMinusListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int fontSize = settings.getReadTextSize();
			if (fontSize > 15) {
				layoutChanged = true;
				settings.setReadTextSize(--fontSize);
				fontSizeText.setText("当前字号：" + fontSize);
				EventUtil.logEvent(ModelApplication.getContext(), "YD_ZH");
				listener.onSettingsChanged(false, true);
			} else {
				Toast.makeText(context, "已经是最小字体", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Raises the size by one up to 40: 39 becomes 40, and a further tap only shows the toast.
	 */
	private OnClickListener sizePlusListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int fontSize = settings.getReadTextSize();
			if (fontSize < 40) {
				layoutChanged = true;
				settings.setReadTextSize(++fontSize);
				fontSizeText.setText("当前字号：" + fontSize);
				EventUtil.logEvent(ModelApplication.getContext(), "YD_ZH");
				listener.onSettingsChanged(false, true);
			} else {
				Toast.makeText(context, "已经是最大字体", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * displayChanged is set and onSettingsChanged is called even for an id other than the two
	 * style buttons; in that case the stored style is left as it was.
	 */
	private OnClickListener styleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			displayChanged = true;
			if (v.getId() == R.id.style_lth) {
				settings.setReadTextStyle(1);
				updateStyleButtons(1);
			} else if (v.getId() == R.id.style_null) {
				settings.setReadTextStyle(2);
				updateStyleButtons(2);
			}
			listener.onSettingsChanged(true, false);
		}
	};

	/**
	 * Each spacing button stores its value, highlights itself and asks for relayout, since line
	 * height changes where pages break.
	 */
	private OnClickListener spacingOneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			layoutChanged = true;
			settings.setLineSpacing(60);
			updateSpacingButtons(60);
			EventUtil.logEvent(ModelApplication.getContext(), "YD_HJ_JC");
			listener.onSettingsChanged(false, true);
		}
	};

	private OnClickListener spacingTwoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			layoutChanged = true;
			settings.setLineSpacing(80);
			updateSpacingButtons(80);
			EventUtil.logEvent(ModelApplication.getContext(), "YD_HJ_MR");
			listener.onSettingsChanged(false, true);
		}
	};

	private OnClickListener spacingThreeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			layoutChanged = true;
			settings.setLineSpacing(120);
			updateSpacingButtons(120);
			EventUtil.logEvent(ModelApplication.getContext(), "YD_HJ_KS");
			listener.onSettingsChanged(false, true);
		}
	};

	/**
	 * onProgressChanged applies every step to the window at once, including the step caused by
	 * setProgress in syncViews. Only onStopTrackingTouch persists the value, so a programmatic
	 * change is shown but not saved.
	 */
	private OnSeekBarChangeListener brightnessListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The label shows 1 for progress 0, while the raw 0 is still passed to
			// setScreenBrightness.
			brightnessText.setText("当前亮度：" + (progress == 0 ? 1 : progress));
			ScreenUtil.setScreenBrightness((Activity) context, progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Saved only when the finger lifts, so dragging does not write every intermediate
			// step.
			settings.setBrightness(
					brightnessSeek.getProgress());
			EventUtil.logEvent(ModelApplication.getContext(), "YD_LD_02");
		}
	};

	/**
	 * The dialog's checked row is the stored index. Picking a row applies the matching millisecond
	 * value to the window, stores the index and updates the label. No change flag is set, so hide
	 * does not report it.
	 */
	private OnClickListener timeOutListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("屏幕待机")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(
							screenTimeoutLabels,
							AppSettings.getInstance().getReadTimeOut(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ScreenUtil
											.setScreenOffTimeout(
													(Activity) context,
													screenTimeoutMillis[which]);
									AppSettings.getInstance().setReadTimeOut(
											which);
									timeOutText.setText(screenTimeoutLabels[which]);
									dialog.dismiss();
									EventUtil.logEvent(
											ModelApplication.getContext(),
											"YD_PMGB");
								}
							}).setNegativeButton("取消", null).show();
		}
	};

	/**
	 * restChanged is set as soon as the dialog opens, so hide reports it even when the user
	 * presses cancel.
	 */
	private OnClickListener restReminderListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			restChanged = true;
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("休息提醒")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(
							restTimeLabels,
							AppSettings.getInstance().getRestReminder(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppSettings.getInstance().setRestReminder(
											which);
									restReminderText
											.setText(restTimeLabels[which]);
									dialog.dismiss();
									EventUtil.logEvent(
											ModelApplication.getContext(),
											"YD_XXTX");
								}
							}).setNegativeButton("取消", null).show();
		}
	};

	/**
	 * Stores the chosen index and updates the label only; no flag is set and onSettingsChanged is
	 * not called. Index 0 logs no event.
	 */
	private OnClickListener pageTurnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("翻页方式")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(
							pageTurnLabels,
							AppSettings.getInstance().getModelOfTurnPage(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppSettings.getInstance()
											.setModelOfTurnPage(which);
									pageTurnText.setText(pageTurnLabels[which]);
									switch (which) {
									case 1:
										EventUtil.logEvent(
												ModelApplication.getContext(),
												"YD_ZT_PYFY");
										break;
									case 2:
										EventUtil.logEvent(
												ModelApplication.getContext(),
												"YD_ZT_FZFY");
										break;
									default:
										break;
									}
									dialog.dismiss();
								}
							}).setNegativeButton("取消", null).show();
		}
	};

	/**
	 * The listener is still null here, so callbacks fired while syncViews fills the controls reach
	 * no listener.
	 */
	public ReadSettingPanel(Context context) {
		this.context = context;
		initViews();
		syncViews();
	}

	/**
	 * The flags are cleared first so that hide reports only changes made during this showing.
	 */
	public void show() {
		displayChanged = false;
		restChanged = false;
		layoutChanged = false;
		panelView.setVisibility(View.VISIBLE);
		// Worked example: density 2 and theme 3 give startX 600. With scrollX 0 and width 500, the
		// item's end at 800 passes 500, so the view scrolls to 300 and the item's right edge meets
		// the viewport's. An item starting left of the viewport is aligned to the left instead,
		// and -1 means it is already visible.
		int leftX = themeScroll.getScrollX();
		int startX = (int) (settings.getReadTheme() * 100 * ScreenUtils
				.getDensity(context));
		int scrollX = -1;
		if (startX < leftX)
			scrollX = startX;
		if (startX + ScreenUtils.getDensity(context) * 100 > leftX
				+ themeScroll.getWidth())
			scrollX = (int) (startX
					+ ScreenUtils.getDensity(context) * 100 - themeScroll
						.getWidth());
		if (scrollX != -1)
			themeScroll.scrollTo(scrollX, 0);
	}

	/**
	 * INVISIBLE keeps the panel's space in the layout; isShowing compares against VISIBLE, so it
	 * returns false after this.
	 */
	public void hide() {
		panelView.setVisibility(View.INVISIBLE);
		if (this.listener != null)
			listener.onSettingsDismissed(displayChanged, layoutChanged,
					restChanged);
	}

	public LinearLayout getPanelView() {
		return panelView;
	}

	/**
	 * Must run before syncViews, which writes into the views found here. The theme count comes
	 * from ReadThemes.themeDrawables, and themeNames and themeTextColors are read with the same
	 * index, so they need at least as many entries.
	 */
	private void initViews() {
		settings = AppSettings.getInstance();
		this.panelView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.view_read_setting, null);
		// 主题scroll
		themeLayout = (LinearLayout) panelView.findViewById(R.id.theme_lay);
		themeScroll = (HorizontalScrollView) panelView
				.findViewById(R.id.theme_scroll);
		themeViews = new View[ReadThemes.themeDrawables.length];
		for (int i = 0; i < themeViews.length; i++) {
			themeViews[i] = LayoutInflater.from(context).inflate(
					R.layout.item_read_theme, null);
			themeLayout.addView(themeViews[i]);
			// Only the stored theme gets the highlight colour; the others get "#00000000", whose
			// alpha is zero.
			if (settings.getReadTheme() == i) {
				themeViews[i].setBackgroundColor(Color.parseColor("#0093db"));
			} else {
				themeViews[i].setBackgroundColor(Color.parseColor("#00000000"));
			}
			TextView themeText = (TextView) themeViews[i]
					.findViewById(R.id.theme_text);
			themeText.setBackgroundResource(ReadThemes.themeDrawables[i]);
			themeText.setText(ReadThemes.themeNames[i]);
			themeText.setTextColor(Color
					.parseColor(ReadThemes.themeTextColors[i]));
			// The tag is the index that themeClickListener reads back and stores as the theme.
			themeViews[i].setTag(i);
			themeViews[i].setOnClickListener(themeClickListener);
		}

		nightModeCheck = (CheckBox) panelView.findViewById(R.id.night_mode_check);
		brightnessText = (TextView) panelView.findViewById(R.id.brightness);
		fontSizeText = (TextView) panelView.findViewById(R.id.size_of_text);
		minusText = (TextView) panelView.findViewById(R.id.minus);
		plusText = (TextView) panelView.findViewById(R.id.plus);

		brightnessSeek = (SeekBar) panelView.findViewById(R.id.bright_seek);

		sizeMinusButton = (Button) panelView.findViewById(R.id.size_minus);
		sizePlusButton = (Button) panelView.findViewById(R.id.size_plus);
		styleHighlightButton = (Button) panelView.findViewById(R.id.style_lth);
		styleNullButton = (Button) panelView.findViewById(R.id.style_null);
		spacingOneButton = (Button) panelView.findViewById(R.id.spacing_one);
		spacingTwoButton = (Button) panelView.findViewById(R.id.spacing_two);
		spacingThreeButton = (Button) panelView
				.findViewById(R.id.spacing_three);
		timeOutText = (TextView) panelView.findViewById(R.id.time_out);
		timeOutLayout = panelView.findViewById(R.id.time_out_layout);
		restReminderText = (TextView) panelView
				.findViewById(R.id.rest_reminder);
		restReminderLayout = panelView
				.findViewById(R.id.rest_reminder_layout);
		pageTurnLayout = panelView.findViewById(R.id.page_turn_layout);
		pageTurnText = (TextView) panelView.findViewById(R.id.turn_page);

		pointLeft = panelView.findViewById(R.id.point_left);
		pointCenter = panelView.findViewById(R.id.point_center);
		pointRight = panelView.findViewById(R.id.point_right);

		brightnessSeek.setOnSeekBarChangeListener(brightnessListener);

		// 点击排版外面，关闭
		panelView.findViewById(R.id.root_setting).setOnClickListener(
				rootClickListener);
		// Stores the mode and marks displayChanged; the redraw request and the event go out only
		// when a listener is set.
		nightModeCheck
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isNight) {
						if (isNight) {
							settings.setNightModel(true);
						} else {
							settings.setNightModel(false);
						}
						if (listener != null) {
							listener.onSettingsChanged(true, false);
							EventUtil.logEvent(ModelApplication.getContext(),
									"YD_YJMS");
						}
						displayChanged = true;
					}
				});
		minusText.setOnClickListener(minusClickListener);
		plusText.setOnClickListener(plusClickListener);
		sizeMinusButton.setOnClickListener(sizeMinusListener);
		sizePlusButton.setOnClickListener(sizePlusListener);
		styleHighlightButton.setOnClickListener(styleClickListener);
		styleNullButton.setOnClickListener(styleClickListener);
		spacingOneButton.setOnClickListener(spacingOneListener);
		spacingTwoButton.setOnClickListener(spacingTwoListener);
		spacingThreeButton.setOnClickListener(spacingThreeListener);
		timeOutLayout.setOnClickListener(timeOutListener);
		restReminderLayout.setOnClickListener(restReminderListener);
		pageTurnLayout.setOnClickListener(pageTurnListener);
	}

	/**
	 * Listeners are already attached by initViews. setProgress and setChecked here can fire their
	 * callbacks, so they may apply brightness to the window and set displayChanged. show clears
	 * that flag again.
	 */
	private void syncViews() {
		// The label shows the stored value as it is, unlike onProgressChanged, which shows 0 as 1.
		int brightness = settings.getBrightness();
		brightnessText.setText("当前亮度：" + brightness);
		brightnessSeek.setProgress(brightness);
		int fontSize = settings.getReadTextSize();
		fontSizeText.setText("当前字号：" + fontSize);
		int lineSpacing = settings.getLineSpacing();
		updateSpacingButtons(lineSpacing);
		updateStyleButtons(settings.getReadTextStyle());
		// The stored timeout, rest and page-turn values are used directly as array indexes, so
		// they must lie within the label arrays.
		timeOutText.setText(screenTimeoutLabels[settings.getReadTimeOut()]);
		restReminderText.setText(restTimeLabels[settings.getRestReminder()]);
		pageTurnText.setText(pageTurnLabels[settings.getModelOfTurnPage()]);
		// Example: with 6 themes, 6 / 2 = 3, so themes 0 to 3 light the left dot and themes 4 and
		// 5 the right.
		if (settings.getReadTheme() <= ReadThemes.themeDrawables.length / 2) {
			pointLeft.setBackgroundResource(R.drawable.icon_read_smallpoint);
			pointRight.setBackgroundResource(R.drawable.icon_read_whitepoint);
		} else {
			pointLeft.setBackgroundResource(R.drawable.icon_read_whitepoint);
			pointRight.setBackgroundResource(R.drawable.icon_read_smallpoint);
		}
		// 同步到夜间模式状态
		if (settings.isNightModel()) {
			nightModeCheck.setChecked(true);
		} else {
			nightModeCheck.setChecked(false);
		}
	}

	/**
	 * Only styles 1 and 2 are handled; any other value leaves both backgrounds unchanged.
	 */
	private void updateStyleButtons(int style) {
		switch (style) {
		case 1:
			styleHighlightButton
					.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
			styleNullButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			break;
		case 2:
			styleNullButton
					.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
			styleHighlightButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			break;
		}
	}

	/**
	 * Only 60, 80 and 120 match; any other stored spacing leaves all three buttons as they were.
	 */
	private void updateSpacingButtons(int spacing) {
		switch (spacing) {
		case 60:
			spacingOneButton
					.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
			spacingTwoButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			spacingThreeButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			break;
		case 80:
			spacingOneButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			spacingTwoButton
					.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
			spacingThreeButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			break;
		case 120:
			spacingOneButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			spacingTwoButton
					.setBackgroundResource(R.drawable.btn_read_surebox_normal);
			spacingThreeButton
					.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
			break;
		}
	}

	/**
	 * Needs to be set before the user taps a size, style or spacing control, since those handlers
	 * call the listener without checking it.
	 */
	public void setListener(ReadSettingListener listener) {
		this.listener = listener;
	}

	public interface ReadSettingListener {
		/**
		 * 部分设置项改变时回调此方法
		 * 
		 * @param refresh
		 *            是否需要立即重新显示。保持跟配置界面显示同步
		 * @param relayout
		 *            是否要重新进行排版
		 */
		public void onSettingsChanged(boolean refresh, boolean relayout);

		/**
		 * Called by hide with the three flags collected since the last show.
		 */
		public void onSettingsDismissed(boolean displayChanged,
				boolean layoutChanged, boolean restChanged);
	}

	/**
	 * True only while VISIBLE; the INVISIBLE state set by hide counts as not showing.
	 */
	public boolean isShowing() {
		return panelView.getVisibility() == View.VISIBLE;
	}
}
