/*
 * A Runnable that merges a list of Faq records into the local store inside one database
 * transaction, then sends message 1 to the handler. A record whose faq id already exists is
 * updated: it keeps the stored oid and keeps a stored read flag of "2". Any other record is
 * inserted. Records of type "2" also produce a ReadAction of type 8, saved through
 * PagePositioner.mergeAndSave under the same oid as the faq row. A null or empty list returns
 * without touching the database or the handler.
 */
package com.obdera.chinaacc.ebook.pad.faq.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.read.model.PagePositioner;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;

import java.util.List;
import java.util.UUID;

/**
 * 
 * 答疑保存任务
 *
 */
public class FaqSaveTask implements Runnable {

	private Context context;
	private Handler handler;
	private List<Faq> faqList;
	private SQLiteDatabase database;
	private UserFaqDao dao;
	private PagePositioner readActionDao;
	ModelApplication app;

	public FaqSaveTask(Context context, Handler handler, List<Faq> faqList) {
		super();
		this.context = context;
		this.handler = handler;
		this.faqList = faqList;
		// This is the shared database handle that run opens and commits the transaction on.
		database = DatabaseManager.getInstance().getDatabase();
		dao = new UserFaqDao();
		readActionDao = new PagePositioner();
		app = (ModelApplication) context.getApplicationContext();
	}

	@Override
	public void run() {
		// In this case no message is sent to the handler.
		if(faqList==null||faqList.size()<=0){
			return;
		}
		database.beginTransaction();
		for (int i = 0; i < faqList.size(); i++) {
			Faq faq = faqList.get(i);
			if (faq == null) {
				continue;
			}
			Faq faqTemp = dao.getFaqByFaqId(faq.getFaqId());
			if (faqTemp != null) {
				// A stored read state of "2" wins over the incoming value, and any other stored
				// state is overwritten.
				if ("2".equals(faqTemp.getIsRead())) {
					faq.setIsRead("2");
				}
				// Reusing the stored oid keeps the updated row and its read action tied to the
				// same identifier.
				faq.setOid(faqTemp.getOid());// 更新时从数据库中获取oid
				// Unanswered faqs get their answer date set to the submit date.
				if (!"1".equals(faq.getIsAnswer())) {
					faq.setAnswerDate(faq.getSubmitDate());
				}
				if ("2".equals(faq.getFaqType())) {
					// A missing, empty or "0" section id falls back to the chapter id. Example:
					// section "0" with chapter "c3" becomes "c3".
					if (faq.getSectionId() == null
							|| faq.getSectionId().equalsIgnoreCase("")
							|| faq.getSectionId().equalsIgnoreCase("0")) {
						faq.setSectionId(faq.getChapterId());
					}
					dao.updateByFaqId(faq);
					faq.setOid(faqTemp.getOid());
					addReadAction(faq);
				} else {
					dao.updateByFaqId(faq);
				}
			} else {
				if ("2".equals(faq.getFaqType())) {
					// 自己生成一个oid，设置到faq中供后面addReadAction方法使用
					ReadAction readAction = new ReadAction();
					// This ReadAction only serves to make a fresh UUID. That oid is shared by the
					// read action and the row inserted below.
					readAction.oid = UUID.randomUUID().toString();
					if (faq.getSectionId() == null
							|| faq.getSectionId().equalsIgnoreCase("")
							|| faq.getSectionId().equalsIgnoreCase("0")) {
						faq.setSectionId(faq.getChapterId());
					}
					faq.setOid(readAction.oid);
					addReadAction(faq);
				}
				if (!"1".equals(faq.getIsAnswer())) {
					faq.setAnswerDate(faq.getSubmitDate());
				}
				dao.insert(faq);
			}
		}
		// Message 1 is sent only after the transaction has committed.
		database.setTransactionSuccessful();
		database.endTransaction();
		handler.sendEmptyMessage(1);

	}

	private void addReadAction(Faq faq) {
		ReadAction readAction = new ReadAction();
		try {
			readAction.startLabel = faq.getStartPtag();
			// The positions must be numeric strings. A null or non-numeric value throws, is
			// caught, and skips the read action while the faq itself is still saved.
			readAction.startOffSet = Integer.parseInt(faq.getStartPosition());
			readAction.endLabel = faq.getEndPtag();
			readAction.endOffSet = Integer.parseInt(faq.getEndPosition());

			readAction.htmlIndex = 0;

			readAction.bookId = faq.getBookId();
			readAction.chapterId = faq.getChapterId();
			readAction.userId = PageExtra.getMemberId();

			readAction.oid = faq.getOid();

			readAction.noteContent = faq.getFaqContent();
			readAction.signContent = faq.getQuoteContent();
			readAction.chapterName = faq.getChapterName();
			readAction.chapterId = faq.getChapterId();

			readAction.pieceId = faq.getPieceId();
			readAction.pieceName = faq.getPieceName();
			readAction.sectionId = faq.getSectionId();
			// Type 8 marks read actions created from faqs.
			readAction.type = 8;

			readActionDao.mergeAndSave(readAction);
			Logger.debug("AddReadActionFromServer", "readAction = " + readAction.oid);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
