/*
 * Pager adapter for a banner: each position maps to pages.get(position % pageCount), and that page
 * View also serves as its own key object. The page count is fixed when the adapter is built, so
 * later changes to the list do not change getCount.
 */
package com.obdera.chinaacc.ebook.pad.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obdera.frame.log.Logger;

import java.util.List;

/**
 * 广告栏
 * 
 */
public class BannerPagerAdapter extends PagerAdapter {

	private List<View> pages;// 数据
	private int pageCount;//真实页面个数

	public BannerPagerAdapter(List<View> pages) {
		this.pages = pages;
		// A null list gives a count of 0, and the size is read only once, here.
		this.pageCount = (pages == null ? 0 : pages.size());
	}
	
	@Override
	public int getCount() {
		return pageCount;
	}

	/**
	 * The modulo maps any position onto a real page; with 3 pages, position 4 would map to index
	 * 1.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position%pageCount));
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public Object instantiateItem(View container, int position) {
        // If addView throws, for example because the view already has a parent, the error is only
        // logged and the page is still returned as the key.
        try
        {
            ((ViewPager) container).addView(pages.get(position%pageCount), 0);
        }
        catch (Exception e)
        {
            Logger.error("devlog", "exception\uff1a" + e.getMessage());
        }
 
        return pages.get(position%pageCount);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page View itself.
		return view == object;
	}
}
