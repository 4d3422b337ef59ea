/*
 * Feeds a checkable list of recommended books, and every book starts out selected. Selection is
 * kept in two places that each row tap updates together. checkedStates maps a bookId to its
 * checkbox state, where a missing key means checked. selectedBooks holds the Book objects that
 * getSelectedBooks returns. Covers load through Universal Image Loader, and the static listener
 * fades each URI in only on its first successful load.
 */
package com.obdera.chinaacc.ebook.pad.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.BookRecommandActivity;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 图书推荐列表适配器
 * 
 */
public class BookRecommendAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Keyed by bookId, and a missing key counts as checked, which matches the all-selected
	 * starting state.
	 */
	private HashMap<String, Boolean> checkedStates;// 各个复选控件的状态
	/**
	 * Starts with every book; duplicates are kept out through contains, which depends on
	 * Book.equals.
	 */
	private List<Book> selectedBooks;// 选择的图书
	private BookRecommandActivity activity;
	private List<Book> books;
	private DisplayImageOptions imageOptions;
	private ImageLoadingListener imageListener;

	public BookRecommendAdapter(Context context, List<Book> books) {
		inflater = LayoutInflater.from(context);
		checkedStates = new HashMap<String, Boolean>();
		selectedBooks = new ArrayList<Book>();
		// The context must be a BookRecommandActivity; any other context makes this cast throw
		// ClassCastException.
		activity = (BookRecommandActivity) context;
		this.books = books;
		// resetViewBeforeLoading clears a recycled row's image before the new cover loads. The
		// same placeholder appears while loading, on failure and for an empty URI.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book)
				.showImageForEmptyUri(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading()
				.build();
		imageListener = new BookImageListener();

		// 默认推荐列表全选
		addUnique(books);
	}

	/**
	 * 填入不重复的元素
	 * 
	 * @param list
	 */
	private void addUnique(List<Book> list) {
		// Each contains is a linear scan, so n books cost about n²/2 comparisons; a null list
		// throws NullPointerException.
		for (Book book : list) {
			if (!selectedBooks.contains(book)) {
				selectedBooks.add(book);
			}
		}
	}
	
    @Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BookViewHolder holder;
		if (convertView == null) {
			holder = new BookViewHolder();
			convertView = inflater.inflate(R.layout.item_book_recommd, null);
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.rl_shopping_recomm_book_list_item_root_view);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iv_recomm_book_icon);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_recomm_book_title_txt);
			holder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.ratingbar_recomm_book_star);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_recomm_book);
			convertView.setTag(holder);
		} else {
			holder = (BookViewHolder) convertView.getTag();
		}
		// Declared final so the click listener created below can capture this row's book.
		final Book book = books.get(position);
		ImageLoader.getInstance().displayImage(book.getCoverUrl(), holder.icon,
				imageOptions, imageListener);
		holder.titleView.setText(book.getBookName());
		@SuppressWarnings("unused")
        String authorTxt = activity.getResources().getString(
				R.string.counseling_page_item_author);
		holder.ratingBar.setRating(book.getSalePrice());
		// A book never tapped has no entry and is shown checked.
		if (checkedStates.containsKey(book.getBookId())) {
			boolean isChecked = checkedStates.get(book.getBookId());
			if (isChecked) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		} else {// 不含该bookId
			// 初始化
			holder.checkBox.setChecked(true);// 默认选中
		}
		// 注册点击事件监听器
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts at true when no state is stored. A book tapped for the first time is
				// unchecked, set to false and removed from selectedBooks, and a second tap checks
				// it again and adds it back.
				boolean isChecked = true;
				if (checkedStates.containsKey(book.getBookId())) {
					isChecked = checkedStates.get(book.getBookId());
				}
				if (isChecked) {
					holder.checkBox.setChecked(false);
					checkedStates.put(book.getBookId(), false);
					if (selectedBooks.contains(book)) {
						selectedBooks.remove(book);
					}
				} else {
					holder.checkBox.setChecked(true);
					checkedStates.put(book.getBookId(), true);
					if (!selectedBooks.contains(book)) {
						selectedBooks.add(book);
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * 得到已选择的图书推荐
	 * 
	 * @return
	 */
	public List<Book> getSelectedBooks() {
		// Returns the adapter's own list rather than a copy, so later taps change what the caller
		// holds.
		return selectedBooks;
	}

	static class BookViewHolder {
		RelativeLayout container;
		ImageView icon;
		TextView titleView;
		RatingBar ratingBar;// 评级条
		CheckBox checkBox;// 是否选中的标志
	}

	public void setBooks(List<Book> books) {
		// Only the displayed list is replaced; checkedStates and selectedBooks keep their existing
		// entries.
		this.books = books;
		this.notifyDataSetChanged();
	}

	/**
	 * 图书图片监听
	 * 
	 */
	private static class BookImageListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every instance and never cleared. Each distinct URI is passed
		 * to FadeInBitmapDisplayer.animate only on its first successful load.
		 */
		static final List<String> shownUris = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// This static list belongs to this listener class alone, so a URI faded in by
				// another adapter still fades here on its first load.
				boolean firstDisplay = !shownUris.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					shownUris.add(imageUri);// 标记此图片为已显示图片
				}
			}
		}
	}
}
