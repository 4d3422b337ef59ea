/*
 * Binds each row of a cursor of exam books to a list item with the book's name, question count and
 * cover image, plus a delete area shown only in delete mode. Columns are read by name (ebookName,
 * quesCnt, ebookIcon, ebookID), so the cursor has to supply all four. A tap on a row reports the
 * book id to the listener set through setOnItemClickListener.
 */
package com.obdera.chinaacc.ebook.pad.exam.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;

public class ExamBookAdapter extends CursorAdapter {

	/**
	 * Read on each bindView, so rows show or hide the delete area only when they are next bound.
	 */
	private boolean deleteMode = false;
	private OnItemDeleteListener listener;
	/**
	 * Shared by every row: RGB_565 decoding, memory and disk caching, exact scaling, and the image
	 * view is cleared before each load so a reused row does not keep showing its old cover.
	 */
	public static com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()//
	.bitmapConfig(Bitmap.Config.RGB_565)//
	.cacheInMemory()//
	.cacheOnDisc()//
	.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
	.resetViewBeforeLoading()//
	.build();

	public interface OnItemDeleteListener {

		void onItemClick(String ebookId);
	}

	public void setOnItemClickListener(OnItemDeleteListener listener) {
		this.listener = listener;
	}

	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	public boolean isDeleteMode() {
		return deleteMode;
	}

	public ExamBookAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return View.inflate(context, R.layout.item_exam_book, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TextView nameTv = ViewHolder.findView(view,
				R.id.exam_book_name_tv);
		nameTv.setText(cursor.getString(cursor
				.getColumnIndex("ebookName")));

		RelativeLayout rlExamDelete = ViewHolder.findView(view,
				R.id.rl_exam_book_delete);
		if (deleteMode) {
			rlExamDelete.setVisibility(View.VISIBLE);
		} else {
			rlExamDelete.setVisibility(View.GONE);
		}

		TextView quesCntTv = ViewHolder.findView(view,
				R.id.exam_book_quescnt_tv);
		// Example: a quesCnt of 120 shows 共120道题.
		quesCntTv.setText(String.format("共%s道题",
				cursor.getString(cursor.getColumnIndex("quesCnt"))));

		ImageView iv = ViewHolder.findView(view, R.id.exam_book_iv);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(cursor.getString(cursor.getColumnIndex("ebookIcon")), iv,
		 options,
		 null);

		// The id goes on the name view's tag rather than the row's, because the row's tag holds
		// the ViewHolder cache.
		nameTv.setTag(cursor.getString(cursor
				.getColumnIndex("ebookID")));
		// A tap anywhere on the row reports the id through onItemClick, whether or not deleteMode
		// is on.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick((String) nameTv.getTag());
				}
			}
		});
	}

	public static class ViewHolder {

		/**
		 * Same tag-backed cache as in the other adapters: the first lookup of an id on a row
		 * stores the child view in a SparseArray kept under the row's tag.
		 */
		@SuppressWarnings("unchecked")
		public static <T extends View> T findView(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

}
