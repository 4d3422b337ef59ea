/*
 * Stand-in for the JPush push SDK (not to be had): only the members the app calls. There is no push
 * service behind it; it keeps the stopped flag and the last alias and tags in memory.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	private static boolean stopped;
	private static String alias;
	private static Set<String> tags;

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = newTags;
	}
}
