/*
 * Static helpers for exam questions: type checks on numeric codes, Chinese numerals for 1 to 20,
 * numbering of a question list and a refresh broadcast.
 */
package com.obdera.chinaacc.ebook.pad.exam.util;

import android.content.Intent;

import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;

import java.util.ArrayList;
import java.util.List;

public class QuestionUtils {

	/**
	 * 判断题型是否为2
	 * 
	 * @param quesType
	 * @return boolean
	 */
	public static boolean isMultiChoice(int quesType) {
		boolean flag = false;
		if (2 == quesType) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 判断题型是否为1
	 * 
	 * @param quesType
	 * @return boolean
	 */
	public static boolean isSingleChoice(int quesType) {
		boolean flag = false;
		if (1 == quesType) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 判断题型是否为3
	 * 
	 * @param quesType
	 * @return boolean
	 */
	public static boolean isTrueOrFalse(int quesType) {
		boolean flag = false;
		if (3 == quesType) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 把阿拉伯数字1-20号转为中文，其他数字返回空串
	 * 
	 * @param number
	 */
	public static String toChineseNumeral(int number) {
		String zh = "";
		switch (number) {
		case 1:
			zh = "一";
			break;
		case 2:
			zh = "二";
			break;
		case 3:
			zh = "三";
			break;
		case 4:
			zh = "四";
			break;
		case 5:
			zh = "五";
			break;
		case 6:
			zh = "六";
			break;
		case 7:
			zh = "七";
			break;
		case 8:
			zh = "八";
			break;
		case 9:
			zh = "九";
			break;
		case 10:
			zh = "十";
			break;
		case 11:
			zh = "十一";
			break;
		case 12:
			zh = "十二";
			break;
		case 13:
			zh = "十三";
			break;
		case 14:
			zh = "十四";
			break;
		case 15:
			zh = "十五";
			break;
		case 16:
			zh = "十六";
			break;
		case 17:
			zh = "十七";
			break;
		case 18:
			zh = "十八";
			break;
		case 19:
			zh = "十九";
			break;
		case 20:
			zh = "二十";
			break;
		default:
			break;
		}
		return zh;
	}

	/**
	 * 给题集分配序号，包括小题的level和rank序号，level用来区分小题属于哪道大题，
	 * typeGroupIndex按题型分组编号
	 * 
	 * @param questions
	 * @return 题集问题的总数
	 */
	public static int assignIndexes(List<MemberQues> questions) {
		// count adds 1 for each question without children and 1 for each child of the others. Take
		// A (type 1, no children), B (type 1, two children) and C (type 2). A gets
		// sectionQuesCount 0 and group 0. B gets 1 and group 0, and its children get 1 and 2 with
		// ranks 0 and 1. C gets 2 and group 1, and the method returns 4.
		int count = 0;
		int prevViewType = -1;
		int typeGroupIndex = -1;
		for (int i = 0; i < questions.size(); i++) {
			MemberQues memberQues = questions.get(i);
			memberQues.setSectionQuesCount(i);
			// A new group starts whenever the view type differs from that of the previous
			// top-level question, so separated runs of the same type get different indexes.
			if(prevViewType!=memberQues.getQuesViewType()){
				typeGroupIndex++;
				prevViewType = memberQues.getQuesViewType();
			}
			memberQues.setTypeGroupIndex(typeGroupIndex);
			if (memberQues.hasChildren()) {
				memberQues.setLevel(i);
				ArrayList<MemberQues> subQuestions = memberQues.getChildren();
				for (int rank = 0; rank < subQuestions.size(); rank++) {
					MemberQues subQuestion = subQuestions.get(rank);
					subQuestion.setLevel(i);
					subQuestion.setSectionQuesCount(count);
					subQuestion.setRank(rank);
					subQuestion.setSiblingCount(subQuestions.size());
					subQuestion.getParent().setTypeGroupIndex(typeGroupIndex);
					count++;
				}
			} else {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 发送刷新广播
	 */
	public static void sendRefreshBroadcast() {
        Intent intent = new Intent();
        // Only receivers registered for this action string react. The application context is used,
        // so callers need no Context of their own.
        intent.setAction("com.obdera.chinaacc.exam.ACTION_REFRESH");
        ModelApplication.getContext().sendBroadcast(intent);
    }

}
