/*
 * Walks from the shop list into BookDetailsActivity for book 9001 and checks the catalogue,
 * per-section exercise access, adding to the cart and the trial read. setUp starts the shop with
 * one chosen major through ShopScreens.start and sets the read-first-start setting to false before
 * any screen opens. The single test runs its steps in order, each reusing the activity and adapter
 * of the step before, and its waits poll until the server's answers reach the views.
 */
package com.obdera.chinaacc.ebook.pad.bookshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.ui.MainActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.bookshop.db.CartStore;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.BookDetailsActivity;
import com.obdera.chinaacc.ebook.pad.exam.ui.DoExamActivity;
import com.obdera.chinaacc.ebook.pad.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * 书籍详情: 目录(试读的节标"免费", 可做其题)、试读、加入购物车
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class BookDetailsTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		ShopScreens.start("[\"1\"]");
		AppSettings.getInstance().setReadFirstStart(false);
	}

	@Test
	public void detailsShowCatalogueTrialReadAndAddToCart() {
		MainActivity main = ShopScreens.openShop();
		ListView list = ShopScreens.books(main);
		list.performItemClick(ShopScreens.bookRow(main, 0), 1, 1);
		BookDetailsActivity details = ShopScreens.next(main, BookDetailsActivity.class);
		assertEquals("财务会计实务", ((TextView) details.findViewById(R.id.tv_bookName)).getText());

		// 目录取自服务器, 存为试读目录下的list.xml; 第一节可试读
		ExpandableListView catalog = (ExpandableListView) details.findViewById(R.id.book_catalog_list);
		StubServerRule.waitFor(() -> catalog.getExpandableListAdapter() != null);
		// The catalogue file must be saved under the trial directory, not only shown.
		assertTrue(new File(AppConfig.getTryDirPath(), "9001/" + AppConfig.getListFileName()).isFile());
		ExpandableListAdapter adapter = catalog.getExpandableListAdapter();
		// Chapters and sections are all groups of one flat level: group 0 is a chapter, group 1
		// its first section.
		assertEquals(6, adapter.getGroupCount());
		assertEquals("第一章 总论", ((CatalogItem) adapter.getGroup(0)).getFileName());
		assertEquals("第一节 会计概述", ((CatalogItem) adapter.getGroup(1)).getFileName());
		// Passing a null convertView makes the adapter build a fresh row, so the row checked here
		// does not depend on what the list has laid out.
		assertEquals(View.VISIBLE, adapter.getGroupView(1, true, null, catalog)
				.findViewById(R.id.type_two_free).getVisibility());
		// Kept for the click below, after the free section's click has been checked.
		View lockedSection = adapter.getGroupView(3, true, null, catalog);
		assertEquals(View.GONE, lockedSection.findViewById(R.id.type_two_free).getVisibility());

		// 做题: 免费的节进入做题页, 其他的节提示购买
		adapter.getGroupView(1, true, null, catalog).findViewById(R.id.exam_able_chapter).performClick();
		Intent exam = shadowOf(details).getNextStartedActivity();
		assertEquals(DoExamActivity.class.getName(), exam.getComponent().getClassName());
		// A free section opens the exam screen with the extras checked here and the book's id.
		assertEquals(10, exam.getIntExtra("source_type", 0));
		assertEquals("9001", exam.getStringExtra("ebookID"));
		lockedSection.findViewById(R.id.exam_able_chapter).performClick();
		assertEquals(details.getString(R.string.toast_buy_book), ShadowToast.getTextOfLatestToast());
		// The locked section only toasts; the earlier intent was already taken by
		// getNextStartedActivity, so null here means nothing new started.
		assertNull(shadowOf(details).getNextStartedActivity());

		// 加入购物车
		Button cart = (Button) details.findViewById(R.id.bt_putShoppingCar);
		cart.performClick();
		assertTrue(new CartStore(details).isInCart("9001"));
		assertEquals(details.getString(R.string.shopping_item_in_cart), cart.getText());
		// After adding, the button shows the in-cart text and is disabled, so the book cannot be
		// added twice from here.
		assertFalse(cart.isEnabled());

		// 试读: 阅读页打开未购的书, 显示第一节
		details.findViewById(R.id.bt_tryRead).performClick();
		ReadActivity read = ShopScreens.next(details, ReadActivity.class);
		// The default passed is true, so false proves the extra was set to false.
		assertFalse(read.getIntent().getBooleanExtra("isBuy", true));
		TextView chapter = (TextView) read.findViewById(R.id.chapter_name);
		// Both the chapter name and the visible read view are awaited, since the page content
		// loads after the activity opens.
		StubServerRule.waitFor(() -> chapter.getText().length() > 0
				&& read.findViewById(R.id.read).getVisibility() == View.VISIBLE);
		assertEquals("第一节 会计概述", chapter.getText().toString());
	}
}
