/*
 * Records that the user has worked on a chapter, section, paper or list of questions. handleIntent
 * reads the launching Intent's extras, picks one source and stores its type and id. commit later
 * passes that id to the matching QuestionRecordDao method, so handleIntent or the setters must run
 * before commit. While sourceType keeps its default of 0, commit records nothing.
 */
package com.obdera.chinaacc.ebook.pad.exam.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionRecordDao;
import com.obdera.frame.log.Logger;

public class QuestionCommitter {

	private Context context;
	private QuestionRecordDao service;

	public QuestionCommitter(String memberId, String ebookID, Context context) {
		service = new QuestionRecordDao(memberId, ebookID, context);
		this.context = context;
	}

	private int sourceType = 0;
	private String chapterId;
	private String sectionId;
	private String paperId;
	private String[] questionIds;

	// sourceType: 1 章节, 2 小节, 3 试卷, 4 题目ID列表
	public void commit() {
		switch (sourceType) {
		case 1:
			service.recordChapter(chapterId);
			Logger.info("QuestionCommiter", "-----------记录chpaterID做题------------");
			break;
		case 2:
			service.recordSection(sectionId);
			Logger.info("QuestionCommiter", "-----------记录sectionID做题------------");
			break;
		case 3:
			service.recordPaper(paperId);
			Logger.info("QuestionCommiter", "-----------记录paperID做题------------");
			break;
		case 4:
			service.recordQuestionArray(questionIds);
			Logger.info("QuestionCommiter", "-----------记录questionIDs做题------------");
			break;
		default:
			break;
		}
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public void setQuestionIds(String[] questionIds) {
		this.questionIds = questionIds;
	}
	
	public void handleIntent(Intent intent) {
		try {
			// This check uses PageExtra's member id and the Intent's ebookID. It is a separate DAO
			// from the one built in the constructor, which is the one commit writes through.
			String memberId = PageExtra.getMemberId();
			String ebookID = intent.getStringExtra("ebookID");
			String paperID = intent
					.getStringExtra("paperID");
			String questionIDs = intent.getStringExtra("questionID");
			String chapterID = intent.getStringExtra("chapterID");
			String sectionID = intent
					.getStringExtra("sectionID");
			int source_type = intent.getIntExtra("source_type",
					0);
			QuestionRecordDao recordDao = new QuestionRecordDao(
					memberId, ebookID, context);
			switch (source_type) {
			// Source type 10 prefers a non-empty sectionID over chapterID. If both are empty,
			// nothing is set.
			case 10:
				if (!TextUtils.isEmpty(sectionID)) {
					setSourceType(2);
					setSectionId(sectionID);
					// The has...Record checks only log that the item was done before; the source
					// is stored either way.
					if(recordDao.hasSectionRecord(sectionID)){
						Logger.info("QuestionCommiter", "sectionID:"+sectionID+",已经做过!");
					}
				} else if (!TextUtils.isEmpty(chapterID)) {
					setSourceType(1);
					setChapterId(chapterID);
					if(recordDao.hasChapterRecord(chapterID)){
						Logger.info("QuestionCommiter", "chapterID:"+chapterID+",已经做过!");
					}
				}
				break;
			case 11:
				if (!TextUtils.isEmpty(paperID)) {
					setSourceType(3);
					setPaperId(paperID);
					if(recordDao.hasPaperRecord(paperID)){
						Logger.info("QuestionCommiter", "paperId:"+paperID+",已经做过!");
					}
				} else if (!TextUtils.isEmpty(questionIDs)) {
					setSourceType(4);
					// "a,b" becomes ["a","b"] for recording, while the check below is passed the
					// unsplit string.
					String[] idsis = questionIDs.split(",");
					setQuestionIds(idsis);
					if(recordDao.hasQuestionRecord(questionIDs)){
						Logger.info("QuestionCommiter", "questionID:"+questionIDs+",已经做过!");
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
