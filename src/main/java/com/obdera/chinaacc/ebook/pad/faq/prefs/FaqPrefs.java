/*
 * Reads and writes string values in the private shared preferences file "faq_pre". Counts are
 * stored as decimal strings, and decrementAnswerCount lowers one by one through savePref.
 */
package com.obdera.chinaacc.ebook.pad.faq.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class FaqPrefs {
	
	public static void savePref(Context context,String key,String value){
		SharedPreferences sharedPreferences=context.getSharedPreferences("faq_pre",Context.MODE_PRIVATE);
		// commit writes to storage before it returns; its boolean result is not used.
		sharedPreferences.edit().putString(key,value).commit();
	}
	/**
	 * A null key selects "faq_all_answer_count". A stored "3" becomes "2"; a missing key reads as
	 * "0" and nothing is written. A value that is not an integer makes parseInt throw.
	 */
	public static void decrementAnswerCount(Context context,String key){
		SharedPreferences sharedPreferences=context.getSharedPreferences("faq_pre",Context.MODE_PRIVATE);
		if(key==null){
			int count=Integer.parseInt(sharedPreferences.getString("faq_all_answer_count", "0"));
			if(count!=0){
				count--;
				savePref(context, "faq_all_answer_count", String.valueOf(count));
			}
			
		}else{
			int count=Integer.parseInt(sharedPreferences.getString(key, "0"));
			if(count!=0){
				count--;
				savePref(context, key, String.valueOf(count));
				
			}
		}
	}
}
