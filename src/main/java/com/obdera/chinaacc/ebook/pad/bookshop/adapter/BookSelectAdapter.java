/*
 * Backs a list of selected books: each row shows a cover loaded through Universal Image Loader,
 * the name, the current price and a struck-through original price, plus a checkbox and a delete
 * icon. Check state is kept in checkedStates keyed by list position, not by book, and getView
 * reapplies it on each bind, so it survives row recycling. Every check change posts message 200 to
 * the supplied Handler. A delete tap posts message 300 with the row position in arg1, leaving the
 * owning screen to act, since the adapter itself never removes a book from its list.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.bookshop.entity.BookInfo;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.util.ViewUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 书籍选择列表Adapter
 */
public class BookSelectAdapter extends BaseAdapter {

    private Context context;
    private List<BookInfo> books;
    private LayoutInflater inflater;
    private Handler handler;
    /**
     * Shared by every row: the img_book drawable stands in while loading and on failure, RGB_565
     * decoding uses two bytes per pixel, and loaded images are cached in memory and on disk.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoadingListener imageListener;

    public BookSelectAdapter(List<BookInfo> books, Context context, Handler handler) {
        super();
        this.context = context;
        this.books = books;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        // 初始化image相关方法
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_book).showImageOnFail(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(true).build();
        // One listener instance serves all rows; the fade-in bookkeeping lives in its static list.
        this.imageListener = new FadeInImageListener();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before data arrives.
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder finalHolder;
        BookInfo bookInfo = books.get(position);
        if (convertView == null) {
            finalHolder = new ViewHolder();
            // Inflated without a parent; the ViewHolder is stored as the tag so recycled rows skip
            // the findViewById lookups.
            convertView = inflater.inflate(R.layout.activity_shop_hasselect_item, null);
            finalHolder.bookName = (TextView) convertView.findViewById(R.id.tv_bookName);
            finalHolder.price = (TextView) convertView.findViewById(R.id.pr_price);
            finalHolder.priceSave = (TextView) convertView.findViewById(R.id.price_save);
            finalHolder.bookIcon = (ImageView) convertView.findViewById(R.id.has_bookIcn);
            finalHolder.checkBox = (CheckBox) convertView.findViewById(R.id.select_btn);
            finalHolder.rootView = (LinearLayout) convertView.findViewById(R.id.root_view);
            finalHolder.deleteImg = (ImageView) convertView.findViewById(R.id.delete_img);
            convertView.setTag(finalHolder);
        } else {
            finalHolder = (ViewHolder) convertView.getTag();
        }
        // Called on every bind, including recycled rows, so a reused ImageView is pointed at this
        // book's URL.
        ImageLoader.getInstance().displayImage(bookInfo.getImageUrl(), finalHolder.bookIcon, displayOptions,
                imageListener);
        // Each field is either set or hidden on every bind; without the GONE branches a recycled
        // row would keep the previous book's text.
        if (StringUtils.isNotEmpty(bookInfo.getName())) {
            finalHolder.bookName.setVisibility(View.VISIBLE);
            finalHolder.bookName.setText(bookInfo.getName());
        } else {
            finalHolder.bookName.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(bookInfo.getPrice())) {
            finalHolder.price.setVisibility(View.VISIBLE);
            finalHolder.price.getPaint().setFakeBoldText(true);
            // Example: price "38" is shown in fake bold as "¥ 38".
            finalHolder.price.setText("\u00A5 " + bookInfo.getPrice());
        } else {
            finalHolder.price.setVisibility(View.GONE);
        }

        // The original price shows only when present and different from the price: price "30" with
        // original "45" shows a struck-through "¥45", while "30" and "30" hide it.
        if (StringUtils.isNotEmpty(bookInfo.getOriginalPrice())) {
            if (bookInfo.getOriginalPrice().equals(bookInfo.getPrice())) {
                finalHolder.priceSave.setVisibility(View.GONE);
            } else {
                finalHolder.priceSave.setVisibility(View.VISIBLE);
                finalHolder.priceSave.setText("\u00A5" + bookInfo.getOriginalPrice());
                // setFlags replaces the paint's flags with exactly strike-through and anti-alias.
                finalHolder.priceSave.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
        } else {
            finalHolder.priceSave.setVisibility(View.GONE);
        }

        // Listeners are reattached on each bind so they capture this call's position and holder.
        finalHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalHolder.checkBox.isChecked()) {
                    checkedStates.put(position, false);
                    // setChecked also fires the checkbox listener below, which stores the same
                    // value and sends its own 200, so one row tap can produce two messages.
                    finalHolder.checkBox.setChecked(false);
                } else {
                    finalHolder.checkBox.setChecked(true);
                    checkedStates.put(position, true);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(200);
                }
            }
        });
        // Attached before the stored state is applied below, so this listener, not one left from
        // the row's previous position, handles that setChecked.
        finalHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked) { // 复选框选中
                    checkedStates.put(position, true);
                } else if (!isChecked) { // 复选框未选中
                    checkedStates.put(position, false);
                }
                /**
                 * 通知选中状态变化
                 */
                if (handler != null) {
                    handler.sendEmptyMessage(200);
                }
            }

        });

        // Positions never toggled have no entry and show unchecked. When the stored value differs
        // from the box's current state, setChecked fires the listener above, which stores the
        // value again and sends 200.
        if (checkedStates.get(position) != null) {
            finalHolder.checkBox.setChecked(checkedStates.get(position));
        } else {
            finalHolder.checkBox.setChecked(false);
        }

        ViewUtil.expandTouchArea(finalHolder.deleteImg, 50, 50, 50, 50);
        finalHolder.deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this position's entry is dropped; entries for other positions keep their
                // keys.
                checkedStates.remove(position); // 删除选中状态
                if (handler != null) {
                    // arg1 carries the row position so the handler can tell which book was tapped.
                    Message message = new Message();
                    message.what = 300;
                    message.arg1 = position;
                    handler.sendMessage(message);
                }
            }
        });
        return convertView;
    }

    /**
     * Map from position to checked state, read by getView and written by the row listeners; public
     * so the owner can read the selection. updateBooks does not clear it.
     */
    public HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    /**
     * 更新列表数据
     */
    public void updateBooks(List<BookInfo> bookList) {
        this.books = bookList;
        // Keeps the given list reference rather than a copy, then redraws the visible rows.
        super.notifyDataSetChanged();
    }

    /**
     * 图片首次加载完成时淡入显示
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        // 首次加载显示动画
        static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

        /**
         * Fades the cover in over 1000 ms only the first time a URL finishes loading in this
         * process. loadedUrls is static, so the record is shared by all adapters, and null bitmaps
         * are ignored.
         */
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    loadedUrls.add(imageUri);
                }
            }
        }
    }

    /**
     * Holds one row's views so recycled rows reuse the lookups made at inflation.
     */
    class ViewHolder {
        public TextView bookName;

        public TextView price;

        public TextView priceSave;

        public ImageView bookIcon;

        public CheckBox checkBox;

        public LinearLayout rootView;

        public ImageView deleteImg;
    }
}
