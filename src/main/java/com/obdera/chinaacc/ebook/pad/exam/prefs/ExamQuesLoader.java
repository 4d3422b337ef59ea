package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.service.QuestionComparator;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 异步查询题目
 */
public class ExamQuesLoader extends AsyncTaskLoader<List<MemberQues>>{
    public enum QueryMode {
        UID, BOOK_ID, CHAPTER_ID, SECTION_ID, PAPER_ID, QUESTION_ID;
    }
    private List<MemberQues> questions;
    private com.obdera.chinaacc.ebook.pad.exam.service.ExamQuesLoader dataService;

    private QueryMode queryMode;
    private String targetId;
    private String paperId;
    private String questionId;
    private int totalCount = 0;
    private boolean wrongOnly;
    private boolean favoriteOnly;
    private boolean includeAnswer;
    private boolean includeNote;

    /**
     * The query service is bound to source, uid, bookId and grouping for the loader's lifetime.
     * The other ids are only used by the modes that need them.
     */
    public ExamQuesLoader(Context context, String source, String uid, String bookId, String targetId, String paperId, String questionId, boolean grouped) {
        super(context);
        dataService = new com.obdera.chinaacc.ebook.pad.exam.service.ExamQuesLoader(context, source, uid, bookId, grouped);
        this.targetId = targetId;
        this.paperId = paperId;
        this.questionId = questionId;
    }
    public void setWrongOnly(boolean wrongOnly) {
        this.wrongOnly = wrongOnly;
    }
    public void setFavoriteOnly(boolean favoriteOnly) {
        this.favoriteOnly = favoriteOnly;
    }
    public void setIncludeAnswer(boolean includeAnswer) {
        this.includeAnswer = includeAnswer;
    }
    public void setIncludeNote(boolean includeNote) {
        this.includeNote = includeNote;
    }

    public void setQueryMode(QueryMode queryMode) {
        this.queryMode = queryMode;
    }

    @Override
    public List<MemberQues> loadInBackground() {
        return queryQuestions();
    }

    @Override
    public void onCanceled(List<MemberQues> data) {
        notifyResult(data);
    }

    @Override
    public void deliverResult(List<MemberQues> data) {
        setQuestions(data);
    }

    /**
     * 根据查询方式查询题目
     */
    public List<MemberQues> queryQuestions() {
        // queryMode must be set before loading, since switching on null throws. UID mode uses the
        // four filter flags. SECTION_ID uses targetId. PAPER_ID uses paperId and targetId.
        // QUESTION_ID uses questionId and targetId.
        switch (queryMode) {
            case UID:
                questions = dataService.loadFilteredQues(includeNote, includeAnswer, favoriteOnly, wrongOnly);
                break;
            case BOOK_ID:
                questions = dataService.loadFavQues(includeNote, includeAnswer);
                break;
            case CHAPTER_ID:
                questions = dataService.loadAllQues(includeNote, includeAnswer);
                break;
            case SECTION_ID:
                questions = dataService.loadQuesByChapter(targetId, includeNote, includeAnswer);
                break;
            case PAPER_ID:
                questions = dataService.loadQuesBySection(paperId, targetId, includeNote, includeAnswer);
                break;
            case QUESTION_ID:
                questions = dataService.loadQuesByIds(questionId, targetId, includeNote, includeAnswer);
                break;

        }
        // A null result becomes an empty list and leaves totalCount unchanged. Otherwise indexes
        // are assigned after sorting, so they follow the comparator's order.
        if (questions == null) {
            questions = new ArrayList<MemberQues>();
        } else {
            Collections.sort(questions, new QuestionComparator());
            totalCount = QuestionUtils.assignIndexes(questions);
        }
        return questions;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Keeps the result as the cache and delivers it only while started. After a reset the incoming
     * data also goes to onResultChanged.
     */
    public void setQuestions(List<MemberQues> data) {
        if (isReset() && data != null) {
            onResultChanged(data);
        }
        questions = data;
        if (isStarted()) {
            super.deliverResult(questions);
        }
    }
    protected void onResultChanged(List<MemberQues> data) {
    }
    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once. A new load runs only if content changed or nothing
        // is cached yet.
        if (questions != null) {
            setQuestions(questions);
        }
        if (takeContentChanged() || questions == null) {
            forceLoad();
        }
    }
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * 取消加载
     */
    public void notifyResult(List<MemberQues> data) {
        super.onCanceled(data);
        onResultChanged(data);
    }

    @Override
    protected void onReset() {
        // The cached list is not cleared here, so a later start delivers it again before any
        // reload.
        super.onReset();

        onStopLoading();

        if (questions != null) {
            onResultChanged(questions);
        }
    }
}
