/*
 * Builds a calculator panel and runs it as a state machine over string operands. bindView wires
 * the keys from the layout, and addLL_btn adds a 3-by-5 grid of generated keys. Every key goes to
 * onClick, which tells keys apart by their text, except the close key. Digits build the display
 * text, which value2 mirrors. An operator key first has reckonValue apply the previous operator to
 * value1 and value2, then stores itself in lastOper and the display in value1. Memory keys go to
 * Handle_M, which keeps the value in AppSettings and uses the visibility of tvM as the has-memory
 * flag.
 */
package com.obdera.chinaacc.ebook.pad.exam.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseFragment;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.exam.util.DecimalMath;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

/**
 * Calculator panel. Operator keys evaluate the pending operation, and the memory value is stored
 * through AppSettings instead of a field.
 */
public class CalculatorDialog extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Set in onAttach from BaseFragment's activity field, not from the argument. It is used to
	 * build views and show toasts.
	 */
	private Context ctx;

	private View view;
	private TextView tvClose;
	private TextView tvValue;
	private TextView tvM;
	private CloseListener listener;
	int[] btns = null;
	/**
	 * Labels of the generated grid, row by row. addLL_btn reads exactly 3 rows of 5, and onClick
	 * compares these exact characters, so the full-width minus and plus here must match the
	 * operator strings in onClick.
	 */
	private String[][] BTNTEXTS = { { "C", "←", "√", "÷", "×" },
			{ "MC", "7", "8", "9", "－" }, { "MR", "4", "5", "6", "＋" } };

	/**
	 * Any generated key whose label is a substring of this string gets the white background and
	 * 21sp text; the others get gray and 22sp.
	 */
	private String btnColor = "456789";

	/**
	 * Operator pressed last; reckonValue applies it when the next operator arrives. Empty means no
	 * pending operation.
	 */
	private String lastOper = "";
	/**
	 * Left operand: the display text captured when the last operator was pressed.
	 */
	private String value1 = "";
	/**
	 * True at start and right after an operator, so the next digit replaces the display instead of
	 * being appended.
	 */
	private boolean clear = true;
	/**
	 * Right operand: follows the display text as digits are typed or removed.
	 */
	private String value2 = "";
	/**
	 * AppSettings key under which the memory value is stored; this is the key, not the value.
	 */
	private String memorize = "AppPreference_cache";

	public static CalculatorDialog newInstance() {
		CalculatorDialog calcDlg = new CalculatorDialog();
		return calcDlg;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		ctx = this.activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so the container is ignored and the root's layout params
		// from XML are not applied.
		view = View.inflate(ctx,
				com.obdera.chinaacc.ebook.pad.R.layout.view_calculator_dialog,
				null);
		bindView(view);
		LinearLayout ll_bottom = (LinearLayout) view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.ll_bottom);
		addLL_btn(ll_bottom);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Hooks the fixed layout keys (close, ms, 1 to 3, madd, 0, dot, equal) to onClick. Their text
	 * in the layout decides what onClick does with them.
	 */
	private void bindView(View view) {
		tvClose = (TextView) view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_gone);
		tvValue = (TextView) view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_value);
		tvM = (TextView) view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_m);
		tvClose.setOnClickListener(this);
		View tvM2 = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_ms);
		tvM2.setOnClickListener(this);
		// 数字1
		View tv1 = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_1);
		tv1.setOnClickListener(this);
		View tv2 = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_2);
		tv2.setOnClickListener(this);
		View tv3 = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_3);
		tv3.setOnClickListener(this);
		View tvMadd = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_madd);
		tvMadd.setOnClickListener(this);
		View tvNull = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_0);
		tvNull.setOnClickListener(this);
		View tvDot = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_dot);
		// 设置小数点
		tvDot.setOnClickListener(this);
		View tvH = view
				.findViewById(com.obdera.chinaacc.ebook.pad.R.id.tv_cal_equal);
		tvH.setOnClickListener(this);
	}

	/**
	 * Each row is inserted at index i, so the three rows sit in order ahead of any children bottom
	 * already has. Key ids are the hash of their label, but onClick does not read them.
	 */
	private void addLL_btn(LinearLayout bottom) {
		for (int i = 0; i < 3; i++) {// 3行
			LinearLayout ll = new LinearLayout(ctx);
			ll.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll
					.getLayoutParams();
			// 设置4个外边距
			params.setMargins(0, 0, 0, -1);
			ll.setLayoutParams(params);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setBackgroundResource(R.color.common_content_bg_color);
			ll.setTag("skin:common_content_bg_color:background");
			for (int j = 0; j < 5; j++) {
				TextView btn = new TextView(ctx);
				btn.setLayoutParams(createLinearParams());
				btn.setGravity(Gravity.CENTER);
				btn.setText(BTNTEXTS[i][j]);
				btn.setId(BTNTEXTS[i][j].hashCode());
				// Only the C key, at row 0 and column 0, is red.
				if (i == 0 && j == 0) {
					btn.setTextColor(getResources().getColor(R.color.red));
				} else {
					btn.setTextColor(getResources()
							.getColor(R.color.text_gray_button));
				}
				if (btnColor.contains(BTNTEXTS[i][j])) {
					// 白色按钮
					btn.setBackgroundResource(R.drawable.button_cal_white_selector);
					btn.setTag("skin:button_cal_white_selector:background");
					btn.setTextSize(21);
				} else {
					btn.setBackgroundResource(R.drawable.button_cal_gray_selector);
					btn.setTag("skin:button_cal_gray_selector:background");
					btn.setTextSize(22);
				}
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
			bottom.addView(ll, i);
		}
	}

	/**
	 * Width 0 with weight 1 splits a row evenly among its five keys. The height is 74dp converted
	 * to pixels.
	 */
	private LinearLayout.LayoutParams createLinearParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				DisplayUtils.dip2px(ctx, 74.0F));
		params.weight = 1.0F;
		return params;
	}

	/**
	 * √ works at once on the display. Other operators apply lastOper to value1 and value2 and show
	 * the result, and nothing is computed while value1 is empty. Example: 7 ＋ 5 then ×. On ×,
	 * lastOper is ＋, value1 is "7" and value2 is "5", so the display shows DecimalMath.add of
	 * them. onClick then stores × and that result as value1.
	 */
	private void reckonValue(CharSequence c) {
		if ("√".equals(c)) {// 开平方
			tvValue.setText(DecimalMath.sqrt(
					tvValue.getText().toString(), 5));
		} else {
			if (value1.equals("")) {
				value1 = "";
			} else {
				if ("＋".equals(lastOper)) {
					tvValue.setText(DecimalMath.add(value1,
							value2));
				} else if ("－".equals(lastOper)) {
					tvValue.setText(DecimalMath.subtract(value1,
							value2));
				} else if ("×".equals(lastOper)) {
					String result = DecimalMath.multiply(value1, value2);
					// A product longer than 16 characters is refused with a toast and the display
					// keeps its text. onClick still records the new operator and takes the
					// unchanged display as value1.
					if (result.length() > 16) {
						ToastUtils.show(ctx, "输入的已超出计算范围");
					} else {
						tvValue.setText(result);
					}
				} else if ("÷".equals(lastOper)) {
					tvValue.setText(DecimalMath.divide(value1,
							value2, 5));
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Every view registered with this listener is a TextView, so the cast holds.
		TextView tvBtn = (TextView) v;
		if (v.getId() == R.id.tv_cal_gone) {
			if (listener != null) {
				listener.onClose();
			}

		} else {
			// 判断是否是运算符号
			if ("＋C←√÷×－".contains(tvBtn.getText())) {
				// With an empty display, operator keys, C and ← only clear value2 and stop here.
				if (TextUtils.isEmpty(tvValue.getText())) {
					value2 = "";
					return;
				}
			}
			// Removes the last character of the trimmed display and keeps value2 in step. An empty
			// display already returned above.
			if ("←".equals(tvBtn.getText())) {
				if (!TextUtils.isEmpty(tvValue.getText())) {
					String ss = tvValue.getText().toString().trim();
					tvValue.setText(ss.substring(0, ss.length() - 1));
					value2 = ss.substring(0, ss.length() - 1);
					return;
				}
			}

			// Resets the display, both operands and the pending operator.
			if ("C".equals(tvBtn.getText())) {
				if (!TextUtils.isEmpty(tvValue.getText())) {
					tvValue.setText("");
					value2 = "";
					value1 = "";
					lastOper = "";
					return;
				}
			}
			// 主要针对小数点的输入
			if (tvValue.getText().toString().contains(".")&&".".equals(tvBtn.getText())) {
				// A second decimal point is ignored.
				return;
			}
			// Memory labels are matched as substrings of this string.
			if ("MCMRMSM+".contains(tvBtn.getText())) {
				// 判断是不是MC,MR等
				Handle_M(tvBtn.getText());
			} else {
				// 记录上次运算符
				if ("√÷×－＋=".contains(tvBtn.getText())) {
					reckonValue(tvBtn.getText());
					lastOper = tvBtn.getText().toString();
					value1 = tvValue.getText().toString();
					// Makes the next digit start a new operand.
					clear = true;
				} else {
					if (clear) {
						tvValue.setText(tvBtn.getText().toString());
						clear = false;
					} else {
						// Appending stops at 15 characters of display text. A digit that replaces
						// the display after an operator is not checked.
						if (tvValue.getText().length() >= 15) {
							ToastUtils.show(ctx, "最大能输入15位有效数字");
						} else {
							tvValue.append(tvBtn.getText().toString());
						}
					}
					// value2 is refreshed after every digit key, including when the cap blocked
					// the append.
					value2 = tvValue.getText().toString();
				}
				tvValue.requestFocus(View.FOCUS_RIGHT);
			}
		}
	}

	/**
	 * A visible tvM marks a stored value. MC removes the key and hides it, and MS stores a
	 * non-empty display and shows it.
	 */
	private void Handle_M(CharSequence c) {
		if ("MC".equals(c)) {
			AppSettings.getInstance().remove(memorize);
			tvM.setVisibility(View.GONE);
		} else if ("MS".equals(c)) {
			if (StringUtils.isNotEmpty(tvValue.getText().toString())) {
				AppSettings.getInstance().putString(memorize,
						tvValue.getText().toString());
				tvM.setVisibility(View.VISIBLE);
			}
		} else if ("MR".equals(c)) {
			if (tvM.isShown()) {
				// MR falls back to "0" if the key is missing.
				String val = AppSettings.getInstance().getString(memorize, "0");
				tvValue.setText(val);
			} else {
				ToastUtils.show(ctx, "存储器中没有数值");
			}
		} else if ("M+".equals(c)) {
			// With no stored value, M+ only shows a toast. Otherwise it shows and stores
			// DecimalMath.add of the stored value and a non-empty display.
			if (!tvM.isShown()) {
				ToastUtils.show(ctx, "存储器中没有数值");
			}
			if (tvM.isShown() && tvValue.getText().length() > 0) {
				String val = AppSettings.getInstance().getString(memorize, "0");
				String sum = DecimalMath.add(val, tvValue
						.getText().toString());
				tvValue.setText(sum);
				AppSettings.getInstance().putString(memorize, sum);
			}
		}
	}


	/**
	 * The listener is called only from the close key; with none set, close does nothing.
	 */
	public void setCloseListener(CloseListener listener) {
		this.listener = listener;
	}

	public interface CloseListener {
		public void onClose();
	}

}
