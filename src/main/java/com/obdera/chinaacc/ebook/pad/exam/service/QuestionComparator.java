package com.obdera.chinaacc.ebook.pad.exam.service;

import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;

import java.util.Comparator;

/**
 * 试卷显示试题用到的排序的比较器
 * 
 */

public class QuestionComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		MemberQues member1 = (MemberQues) object1;
		MemberQues member2 = (MemberQues) object2;
		return compareQuestions(member1, member2);
	}

	/**
	 * 同时比较试题之间的getSortIndex、getQuesViewType、getQuesNum三个值,优先级如下：
	 * getSortIndex>getQuesViewType>getQuesNum
	 * 
	 * @param member1
	 *            试题一
	 * @param member2
	 *            试题二
	 * @return 0：相同 大于0， 试题一大于试题二 小于0，试题一小于试题二
	 */
	public int compareQuestions(MemberQues member1, MemberQues member2) {
		// Either member null compares as equal. -10000 is a "value missing" marker, never a real
		// result.
		int result = 0;
		if (null != member1 && null != member2) {
			result = compareSortIndex(member1, member2);
			// A zero sortIndex on both sides, or equal indices, falls back to quesViewType.
			if(result==-10000||result==0){
				result=compareViewType(member1, member2);
			}
			if (result == 0) {
				int temp = compareQuesNum(member1, member2);
				// A null quesNum on either side keeps the result 0 instead of using the marker.
				if(temp!=-10000){
					result = temp;
				}
				
			}
		}
		return result;
	}

	/**
	 * 比较试题之间的getQuesNum
	 * 
	 * @param member1
	 *            试题一
	 * @param member2
	 *            试题二
	 * @return ：大于0，member1>member2 小于0，member1<member2 -10000， id为null
	 */

	private int compareQuesNum(MemberQues member1, MemberQues member2) {
		int result = 0;
		String id1 = member1.getQuesNum();
		String id2 = member2.getQuesNum();

		if (id1 == null || id2 == null) {
			return -10000;
		}

		int num1 = 0;
		int num2 = 0;
		try {
			// An empty or non-numeric quesNum counts as 0. For example, "12" against "abc" gives
			// 12.
			num1 = (TextUtils.isEmpty(id1)) ? 0 : Integer.parseInt(id1);
		} catch (NumberFormatException e) {

		}
		try {
			num2 = (TextUtils.isEmpty(id2)) ? 0 : Integer.parseInt(id2);
		} catch (NumberFormatException e) {

		}
		result = num1 - num2;

		return result;
	}
	
	private int compareViewType(MemberQues member1, MemberQues member2) {
		int result = 0;
		
		
		

		int num1 = 0;
		int num2 = 0;
		
		num1 = member1.getQuesViewType();
		num2 = member2.getQuesViewType();
		result = num1 - num2;

		return result;
	}

	/**
	 * 比较试题之间的getSortIndex
	 * 
	 * @param member1
	 *            试题一
	 * @param member2
	 *            试题二
	 * @return ：大于0，member1>member2 小于0，member1<member2 -10000，双方均为0
	 */
	private int compareSortIndex(MemberQues member1, MemberQues member2) {

		int result = 0;

		int sortIndex1 = member1.getSortIndex();
		int sortIndex2 = member2.getSortIndex();

		if (sortIndex1 == 0 && sortIndex2 == 0) {
			return -10000;
		}

		result = sortIndex1 - sortIndex2;
		return result;
	}

}
