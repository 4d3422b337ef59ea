/*
 * Binds a list of Book records to shop rows that show the cover, name, price, a struck-through
 * original price, the sales count and a cart button. The cart button's state comes from the book's
 * bought flag and a CartStore lookup. getView reuses rows through BookViewHolder and resets every
 * state-dependent view on each bind, because recycled rows carry the previous book's settings.
 * Covers load through the shared ImageLoader, which shows a placeholder and uses a
 * FadeInImageListener that fades each URI in only once. Adding to the cart is handed to an
 * AddToCartListener set with setCartListener; with none set, taps on the cart button do nothing.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obdera.frame.util.StringUtils;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BookListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held as given by the caller; replace it through setBooks so the list is told to redraw. It
	 * may be null, in which case getCount reports no rows.
	 */
	private List<Book> books;
	private AddToCartListener cartListener;
	private LayoutInflater inflater;
	/**
	 * RGB_565 uses two bytes per pixel. The placeholder is shown both while loading and on
	 * failure, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions displayOptions;
	private ImageLoadingListener imageListener;
	private Resources resources;
	/**
	 * Labels are read once here so that getView does not query Resources for each row.
	 */
	private String tryReadText;
	private String readText;
	private String putInCartText;
	private String inCartText;
	private String boughtText;

	public BookListAdapter(Context context, List<Book> books) {
		this.context = context;
		this.books = books;
		inflater = LayoutInflater.from(this.context);
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(true).build();
		imageListener = new FadeInImageListener();
		resources = context.getResources();
		tryReadText = resources.getString(R.string.shopping_item_tryread);
		readText = resources.getString(R.string.shopping_item_read);
		putInCartText = resources.getString(R.string.shopping_item_put_cart);
		inCartText = resources.getString(R.string.shopping_item_in_cart);
		boughtText = resources.getString(R.string.shopping_item_has_buy);

	}

	@Override
	public int getCount() {
		// A null list gives an empty list view instead of a crash; getItem and getView still
		// assume a non-null list.
		return books != null ? books.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Kept in the row's tag, so findViewById runs only when a row is first inflated.
	 */
	static class BookViewHolder {
		LinearLayout root;
		ImageView cartImage;
		ImageView icon;
		TextView name;
		TextView price;
		TextView originalPrice;
		TextView salesNum;
		TextView payState;
		public LinearLayout buyLayout;
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookViewHolder holder = null;
		final Book book = books.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.shopping_book_list_item, null);
			holder = new BookViewHolder();
			holder.root = (LinearLayout) convertView.findViewById(R.id.root_view);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_bookIcn);
			holder.name = (TextView) convertView.findViewById(R.id.tv_bookName);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.originalPrice = (TextView) convertView.findViewById(R.id.original_price);
			holder.payState = (TextView) convertView.findViewById(R.id.shopping_item_pay_state);
			holder.buyLayout = (LinearLayout) convertView.findViewById(R.id.shop_buy_layout);
			holder.salesNum = (TextView) convertView
					.findViewById(R.id.tv_sale_num);
			holder.cartImage = (ImageView) convertView.findViewById(R.id.shop_img);
			convertView.setTag(holder);
		} else {
			holder = (BookViewHolder) convertView.getTag();
		}

		holder.name.setText(book.getBookName());
		// The yuan sign is prefixed to whatever the getter returns, so 30 becomes ¥30.
		holder.price.setText("¥" + book.getBookPrice());
		holder.originalPrice.setText("¥" + book.getBookInitPrice());
		// setFlags replaces all paint flags, so anti-aliasing is set again together with the
		// strike-through.
		holder.originalPrice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// When the two prices match, for example both are 30, the struck-through price would only
		// repeat the current one, so it is hidden. The else branch shows it again on recycled
		// rows.
		if(book.getBookPrice().equals(book.getBookInitPrice())) {
			holder.originalPrice.setVisibility(View.GONE);
		} else {
			holder.originalPrice.setVisibility(View.VISIBLE);
		}
		
		ImageLoader.getInstance().displayImage(book.getCoverUrl(), holder.icon,
				displayOptions, imageListener);

		int isBuy = book.getIsBuy();
		String sales = book.getSaleCount();
		//设置销量
		if (StringUtils.isNotEmpty(sales) && !"null".equalsIgnoreCase(sales)) {
			holder.salesNum.setVisibility(View.VISIBLE);
			holder.salesNum.setText(sales + "本已售");
		} else {
			holder.salesNum.setVisibility(View.INVISIBLE);
		}
		// 设置购买状态 已购买则不可点击跳转
		if (1 == isBuy) {
			holder.cartImage.setVisibility(View.VISIBLE);			
			holder.payState.setText(boughtText);
			holder.payState.setTextColor(resources.getColor(R.color.white));
			holder.cartImage.setImageResource(R.drawable.shucheng_icon_gwd);
			holder.buyLayout.setBackgroundResource(R.drawable.shucheng_but_bg_no);
			holder.buyLayout.setEnabled(false);
		} else {
			// 未购买显示加入购物车
			boolean isInCart = new CartStore(context).isInCart(book.getBookId());
			holder.buyLayout.setEnabled(true);
			// If the book is already in the cart, the icon is hidden and the button disabled, so
			// this row cannot start a second add.
			if (isInCart) {
				holder.payState.setText(inCartText);
				holder.payState.setTextColor(resources.getColor(R.color.white));
				holder.cartImage.setVisibility(View.GONE);
				holder.buyLayout.setBackgroundResource(R.drawable.shucheng_but_bg_no);
				holder.buyLayout.setEnabled(false);
			} else {
				holder.payState.setText(putInCartText);
				holder.buyLayout.setBackgroundResource(R.drawable.shucheng_buttn_msq);
				holder.cartImage.setImageResource(R.drawable.shucheng_icon_add);
				holder.cartImage.setVisibility(View.VISIBLE);
				holder.buyLayout.setEnabled(true);
				// Both this holder and the final position are captured. The listener is set again
				// on every bind of an addable row, so the position it reports matches the book now
				// shown.
				final BookViewHolder finalHolder = holder;
				holder.buyLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (cartListener != null) {
							cartListener.onAddClick(v, position);
							// The button is disabled straight after the click is reported, so
							// repeat taps cannot add the same book again before the list redraws.
							finalHolder.buyLayout.setEnabled(false);

							// Calculate position of views
							int[] location = new int[2];
							// The cover's window coordinates give the starting point of the
							// fly-to-cart animation.
							finalHolder.icon.getLocationInWindow(location);

							// Snapshot of the cover image
							finalHolder.icon.setDrawingCacheEnabled(true);
							// The drawing cache is read while it is enabled and wrapped before the
							// cache is switched off again, giving the drawable passed to
							// animateToCart.
							Bitmap cache = Bitmap.createBitmap(finalHolder.icon.getDrawingCache());
							finalHolder.icon.setDrawingCacheEnabled(false);

							BitmapDrawable icon = new BitmapDrawable(cache);
							cartListener.animateToCart(icon, location);
						}
					}
				});
			}
		}

		return convertView;
	}

	public void setCartListener(AddToCartListener cartListener) {
		this.cartListener = cartListener;
	}

	/**
	 * Swaps in the new list and triggers a redraw; bought and cart states are then read again from
	 * the books and from CartStore.
	 */
	public void setBooks(List<Book> books) {
		this.books = books;
		super.notifyDataSetChanged();
	}

	/**
	 * Implemented by the host screen. onAddClick gets the tapped row's position in the current
	 * list, then animateToCart gets a snapshot of the cover and its window location.
	 */
	public interface AddToCartListener {
		public void onAddClick(View view, int position);

		public void animateToCart(Drawable icon, int[] fromLocation);
	}

	/**
	 * displayedUris is static, so every BookListAdapter instance shares it, and it only grows. A
	 * cover that has faded in once, in any list, appears without animation on later binds.
	 */
	private static class FadeInImageListener extends SimpleImageLoadingListener {

		static final List<String> displayedUris = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstTimeDisplay = !displayedUris.contains(imageUri);
				if (firstTimeDisplay) {
					// Fades in the bitmap already set on the view over 1000 ms.
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedUris.add(imageUri);
				}
			}
		}
	}

}
