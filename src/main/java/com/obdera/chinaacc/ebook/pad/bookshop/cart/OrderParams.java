/*
 * Builds a new map with the app's version name and platformSource "1", then copies in the extra
 * entries, which override those two on equal keys.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.cart;

import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.frame.util.AppInfoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单接口的公共参数
 */
public class OrderParams {

	/**
	 * 新建参数表: 版本号、平台, 再加上extra中的参数(extra可为null)
	 */
	public static Map<String, String> buildBaseParams(Map<String, String> extra) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", AppInfoUtil.getVersionName(ModelApplication.getContext()));
		params.put("platformSource", "1");
		if (extra != null) {
			params.putAll(extra);
		}
		return params;
	}
}
