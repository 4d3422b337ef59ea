/*
 * Runs in the background to bring the local favorite, mistake and exercise-progress tables in line
 * with one question page. syncMarkedQuestions reads the list passed to execute. For the question
 * at position it decides whether the favorite record is marked deleted or saved again. When the
 * page is submitted and auto-collect is on, it logs each wrong answer and either queues it as a
 * new mistake record or updates its error record. The writes then run in order: deletions,
 * favorites, mistakes, and finally an exercise record keyed by ids from the bundle. The task
 * yields true only when a new exercise record is inserted.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.os.AsyncTask;
import android.os.Bundle;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.service.MistakeRecordDao;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将错题、收藏题写入数据库
 */
public class MarkSyncTask extends AsyncTask<List<MemberQues>, Integer, Boolean> {
    /**
     * Gates both the mistake collection and the exercise-record step.
     */
    private boolean submitted;
    /**
     * Read only when submitted is true; it must then hold ebookID, chapterID, sectionID, paperID
     * and questionID.
     */
    private Bundle bundle;
    /**
     * Index into the passed list for the favorite check; -1 skips that check entirely.
     */
    private int position;
    private MistakeRecordDao mistakeDao;

    public MarkSyncTask(boolean submitted, Bundle bundle, int position) {
        this.submitted = submitted;
        this.bundle = bundle;
        this.position = position;
    }

    @Override
    protected Boolean doInBackground(List<MemberQues>... params) {
        return syncMarkedQuestions(params);
    }

    /**
     * 更新收藏、错题数据库
     */
    protected Boolean syncMarkedQuestions(List<MemberQues>... params) {
        boolean changed = false;
        if (params == null || params[0] == null) {
            return false;
        }
        // questionDao serves every record check and write below; mistakeDao only logs each wrong
        // answer.
        QuestionDao questionDao = new QuestionDao();
        this.mistakeDao = new MistakeRecordDao();
        List<MemberQues> questions = params[0];
        List<MemberQues> toDeleteList = new ArrayList<MemberQues>();
        List<MemberQues> toFavList = new ArrayList<MemberQues>();
        boolean autoCollectMistake = AppSettings.getInstance().isAutoCollectMistake();
        //需将错题存入数据库
        List<MemberQues> toMisList = (autoCollectMistake ? new ArrayList<MemberQues>() : null);
        String uid = PageExtra.getMemberId();
        if (position != -1) {
            // position must be a valid index; this lookup happens before the try, so a bad index
            // fails the task.
            MemberQues question = questions.get(position);
            //查看之前是否收藏过
            if (questionDao.hasQuestionRecord("QZ_MEMBER_FAV_QUES", uid, question.getQuesId())) {
                // An existing favorite record is saved again (isDelete back to 0) when the question
                // is favorite; otherwise the record is marked deleted.
                if (!question.isFavorite()) {
                    //将收藏记录标记为删除
                    toDeleteList.add(question);
                } else {
                    //重新保存收藏记录
                    toFavList.add(question);
                }
            }
            // Nothing has been written yet, so this sees the same record state as the check above.
            // Example: no record and favorite adds the question once; a record and favorite adds
            // it only through the branch above; no record and not favorite adds nothing.
            if (!questionDao.hasQuestionRecord("QZ_MEMBER_FAV_QUES", uid, question.getQuesId()) && question.isFavorite()) {
                //非收藏变成收藏
                toFavList.add(question);
            }
        }
        if (autoCollectMistake && submitted) {
            for (MemberQues question : questions) {
                //只处理答错的题目
                if (question.getAnswerStatus() == 4) {
                    //在本地
                    this.mistakeDao.insertMistake(question);
                    //如果收藏中不包含，题库中没有错题+收藏，就需要将其写入到错题
                    if (!toFavList.contains(question) && !questionDao.hasQuestionRecord("QZ_MEMBER_MIS_QUES", uid, question.getQuesId()) && !questionDao.hasQuestionRecord("QZ_MEMBER_FAV_QUES", uid, question.getQuesId())) {
                        // The toFavList check relies on MemberQues.equals; a question already
                        // queued as a favorite or already holding a mistake or favorite record
                        // gets saveErrorRecord instead.
                        toMisList.add(question);
                    } else {
                        questionDao.saveErrorRecord(question);
                    }
                }

            }
        }

        // No transaction wraps these writes. An exception stops the loop, writes done before it
        // stay, and the task returns changed as it stood at that point.
        try {
            for (MemberQues question : toDeleteList) {
                // updateQuestion takes a list of key/value maps, one per column; setting isDelete
                // to "1" keeps the row and flags it.
                List<Map<String, String>> map = new ArrayList<Map<String, String>>();
                Map<String, String> kmap = new HashMap<String, String>();
                kmap.put("key", "isDelete");
                kmap.put("value", "1");
                map.add(kmap);
                questionDao.updateQuestion("QZ_MEMBER_FAV_QUES", uid, question.getQuesId(), map);
            }

            for (MemberQues question : toFavList) {
                //保存最新的收藏状态
                questionDao.saveQuestionRecord("QZ_MEMBER_FAV_QUES", question, false, false);
            }
            //同步将错题写入本地数据库
            if (autoCollectMistake && submitted) {
                for (MemberQues question : toMisList) {
                    questionDao.saveQuestionRecord("QZ_MEMBER_MIS_QUES", question, false, false);
                }
            }


            if (submitted) {
                // 将记录写入数据库
                String ebookId = bundle.getString("ebookID");
                String chapterId = bundle.getString("chapterID");
                String sectionId = bundle.getString("sectionID");
                String paperId = bundle.getString("paperID");
                String questionId = bundle.getString("questionID");
                // changed becomes true only for the first submission of this exact id combination;
                // resubmitting the same page returns false.
                if (!questionDao.hasExerciseRecord(uid, ebookId, chapterId, sectionId, paperId, questionId)) {
                    changed = true;
                }

                if (changed) {
                    questionDao.insertExerciseRecord(uid, ebookId, chapterId, sectionId, paperId, questionId);
                }
            }

        } catch (Exception e) {
            return changed;
        }
        return changed;
    }


}
