/*
 * Shows books as a cover, a name and a select button, and returns the chosen book to
 * SelectBookActivity as its result. The adapter itself is the one click listener for all select
 * buttons. Each button carries its row position in its tag, and onClick reads the tag back to find
 * the book. Covers load through the shared ImageLoader with a placeholder and fade in only the
 * first time each URI is shown.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.SelectBookActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SelectBookAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Must not be null: getCount calls size() on it directly.
	 */
	private List<Book> books;
	private Context context;

	private DisplayImageOptions displayOptions;
	private ImageLoadingListener imageListener;

	public SelectBookAdapter(Context context, List<Book> books) {
		super();
		this.context = context;
		this.books = books;
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_book).showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
		imageListener = new FadeInImageListener();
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_select_book, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.iv_book_img);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_book_name);
			holder.selectButton = (Button) convertView.findViewById(R.id.btn_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Book book = books.get(position);

		ImageLoader.getInstance().displayImage(book.getCoverUrl(), holder.cover, displayOptions, imageListener);
		holder.nameView.setText(book.getBookName());
		// The tag is set again on every bind; otherwise a recycled button would still point at the
		// row it last showed.
		holder.selectButton.setTag(position);
		holder.selectButton.setOnClickListener(this);
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		TextView nameView;
		Button selectButton;
	}

	@Override
	public void onClick(View v) {
		// The tag holds the boxed position stored in getView.
		int position = (Integer) v.getTag();
		Book book = books.get(position);
		// A bought book, with isBuy 1, is refused with a long toast that asks the user to pick a
		// different book.
		if (book.getIsBuy() == 1) {
			Toast.makeText(context, "您已经购买了这本书,请换一本!", Toast.LENGTH_LONG).show();
		} else {
			// The cast needs the adapter to have been built with a SelectBookActivity as its
			// context. Result code 1 returns the book id and the Book object, and then the picker
			// closes.
			SelectBookActivity activity = (SelectBookActivity) context;
			Intent intent = new Intent();
			intent.putExtra("productID", book.getBookId());
			intent.putExtra("book", book);
			activity.setResult(1, intent);
			activity.finish();
		}

	}

	private static class FadeInImageListener extends SimpleImageLoadingListener {

		/**
		 * Static and separate from BookListAdapter's list, so all SelectBookAdapter instances
		 * share it. A URI fades in only the first time any of them shows it.
		 */
		static final List<String> displayedUris = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstTimeDisplay = !displayedUris.contains(imageUri);
				if (firstTimeDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedUris.add(imageUri);
				}
			}
		}
	}
}
