/*
 * Feeds a list or grid of reading themes from six parallel static arrays, where entry i of every
 * array describes the same theme. getView draws each cell from the swatch drawable, name and text
 * colour at its index. It highlights the cell whose index equals selectedPosition. The other
 * arrays (page backgrounds, page colours, divider colours) are public so that other code can apply
 * the chosen theme to the page.
 */
package com.obdera.chinaacc.ebook.pad.read.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;

/**
 * 阅读界面的主题列表
 */
public class ReadThemes extends BaseAdapter {

    /**
     * Cell swatches. Its length (six) is the item count, so every other array must have at least
     * six entries.
     */
    public static Integer[] themeDrawables = {R.drawable.theme_while,
            R.drawable.theme_black, R.drawable.theme_yellow,
            R.drawable.theme_blue, R.drawable.theme_bookstyle,
            R.drawable.theme_white};
    public static Integer[] themeBackgroundDrawables = {
            R.drawable.theme_while, R.drawable.theme_black,
            R.drawable.theme_yellow_bg, R.drawable.theme_blue,
            R.drawable.theme_bookstyle_bg, R.drawable.theme_white};
    public static final String[] themeBackgroundColors = {"#dddcde", "#313334",
            "#e5b880", "#0c2b4d", "#f2fdfe", "#f2fdfe"};
    public static final String[] themeTextColors = {"#000000", "#ffffff",
            "#000000", "#ffffff", "#000000", "#000000"};
    public static final String[] themeNames = {"默认", "护眼", "牛皮纸", "海之蓝",
            "书之味", "纯白"};
    public static final String[] themeDividerColors = {"#403725", "#bcbfbe",
            "#403725", "#bcbfbe", "#403725", "#403725"};
    /**
     * Index of the highlighted cell. It defaults to 0, which highlights the first theme.
     */
    private int selectedPosition;

    @Override
    public int getCount() {
        return themeDrawables.length;
    }

    @Override
    public Object getItem(int position) {
        return themeDrawables[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent. Later calls reuse convertView and only rebind the fields
            // below.
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_read_theme, null);
        }
        LinearLayout themeView = (LinearLayout) convertView
                .findViewById(R.id.theme_item);
        if (selectedPosition == position) {
            themeView.setBackgroundColor(Color.parseColor("#0093db"));
        } else {
            // The transparent colour is set explicitly so that a recycled cell that was
            // highlighted before loses its highlight.
            themeView.setBackgroundColor(Color.parseColor("#00000000"));
        }
        TextView theme = (TextView) convertView.findViewById(R.id.theme_text);
        theme.setBackgroundResource(themeDrawables[position]);
        theme.setText(themeNames[position]);
        theme.setTextColor(Color.parseColor(themeTextColors[position]));

        return convertView;
    }
}
