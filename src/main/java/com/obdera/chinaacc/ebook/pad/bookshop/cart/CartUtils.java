/*
 * Keeps the cart badge in step with the stored cart and stores new cart entries. Each call opens
 * its own CartStore on the given context.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.cart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;
import com.obdera.frame.util.StringUtils;

import java.util.List;

public class CartUtils {

	public static void updateCartBadge(Context context, TextView badge,
			View badgeBg) {
		CartStore cartStore = new CartStore(context);
		List books = null;
		// books starts null, so this branch runs on every call and the count always comes from the
		// store.
		if (books == null || books.isEmpty()) {
			books = cartStore.getCartList();
			if (books != null && books.size() > 0) {
				badge.setVisibility(View.VISIBLE);
				badgeBg.setVisibility(View.VISIBLE);
				badge.setText("" + books.size());
			} else {
				badge.setVisibility(View.INVISIBLE);
				badgeBg.setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void addToCart(Context context, String bookName,
			String bookID, String bookNumber, String price,
			String originalPrice) {
		// One non-empty name, id or number is enough for the book to be stored.
		if (StringUtils.isNotEmpty(bookName) || StringUtils.isNotEmpty(bookID)
				|| StringUtils.isNotEmpty(bookNumber)) {
			CartStore cartStore = new CartStore(context);
			cartStore.addBook(bookName, bookID, bookNumber, price, originalPrice);
		}
	}
}
