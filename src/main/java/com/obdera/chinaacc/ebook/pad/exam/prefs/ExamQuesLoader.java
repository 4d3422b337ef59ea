/*
 * Loads a user's stored questions off the main thread for a support-library loader. It picks the
 * query by QueryMode and the marked, recycled and mistake flags, then sorts the result with
 * QuestionComparator and numbers it. The queries themselves go to the service class of the same
 * simple name, built once in the constructor. The last result is cached in questions, so
 * onStartLoading redelivers it and reloads only when content changed or nothing is cached.
 * deliverResult, onCanceled and onReset pass results through setQuestions and notifyResult to
 * onResultChanged, an empty hook for subclasses.
 */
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
    /**
     * Written on the background thread by queryQuestions and again on delivery by setQuestions;
     * null means nothing has been loaded yet.
     */
    private List<MemberQues> questions;
    private com.obdera.chinaacc.ebook.pad.exam.service.ExamQuesLoader dataService;

    private QueryMode queryMode;
    private String sectionId;
    private String paperId;
    private String questionId;
    /**
     * Set from assignIndexes for each non-null query result; a null result keeps the previous
     * count, which starts at 0.
     */
    private int totalCount = 0;
    private boolean latestMistakesOnly;
    private boolean mistakesOnly;
    private boolean recycledOnly;
    private boolean markedOnly;

    /**
     * The query service is bound to uid, ebookId, chapterId and grouping for the loader's lifetime.
     * The other ids are only used by the modes that need them.
     */
    public ExamQuesLoader(Context context, String uid, String ebookId, String chapterId, String sectionId, String paperId, String questionId, boolean grouped) {
        super(context);
        dataService = new com.obdera.chinaacc.ebook.pad.exam.service.ExamQuesLoader(context, uid, ebookId, chapterId, grouped);
        this.sectionId = sectionId;
        this.paperId = paperId;
        this.questionId = questionId;
    }
    /**
     * The flags and the mode are read only when a load runs. Changing them while a result is
     * cached does not reload on the next start unless onContentChanged or forceLoad is called.
     */
    public void setLatestMistakesOnly(boolean latestMistakesOnly) {
        this.latestMistakesOnly = latestMistakesOnly;
    }
    public void setMistakesOnly(boolean mistakesOnly) {
        this.mistakesOnly = mistakesOnly;
    }
    public void setRecycledOnly(boolean recycledOnly) {
        this.recycledOnly = recycledOnly;
    }
    public void setMarkedOnly(boolean markedOnly) {
        this.markedOnly = markedOnly;
    }

    public void setQueryMode(QueryMode queryMode) {
        this.queryMode = queryMode;
    }

    @Override
    public List<MemberQues> loadInBackground() {
        return queryQuestions();
    }

    /**
     * A cancelled load's result is handed to notifyResult so the hook sees it too.
     */
    @Override
    public void onCanceled(List<MemberQues> data) {
        notifyResult(data);
    }

    /**
     * Routed through setQuestions so the cache is updated even while the loader is stopped; the
     * framework delivery happens only while started.
     */
    @Override
    public void deliverResult(List<MemberQues> data) {
        setQuestions(data);
    }

    /**
     * 根据查询方式查询题目
     */
    public List<MemberQues> queryQuestions() {
        // queryMode must be set before loading, since switching on null throws. UID mode uses the
        // four filter flags. SECTION_ID uses sectionId. PAPER_ID uses paperId and sectionId.
        // QUESTION_ID uses questionId and sectionId.
        switch (queryMode) {
            case UID:
                questions = dataService.loadFilteredQues(markedOnly, recycledOnly, mistakesOnly, latestMistakesOnly);
                break;
            case BOOK_ID:
                questions = dataService.loadQuesByEbook(markedOnly, recycledOnly);
                break;
            case CHAPTER_ID:
                questions = dataService.loadQuesByChapter(markedOnly, recycledOnly);
                break;
            case SECTION_ID:
                questions = dataService.loadQuesBySection(sectionId, markedOnly, recycledOnly);
                break;
            case PAPER_ID:
                questions = dataService.loadQuesByPaper(paperId, sectionId, markedOnly, recycledOnly);
                break;
            case QUESTION_ID:
                questions = dataService.loadQuesByIds(questionId, sectionId, markedOnly, recycledOnly);
                break;

        }
        // A null from the service becomes an empty list, with no sorting and no change to
        // totalCount.
        if (questions == null) {
            questions = new ArrayList<MemberQues>();
        } else {
            // Sorting comes first so the indexes follow comparator order.
            Collections.sort(questions, new QuestionComparator());
            totalCount = QuestionUtils.assignIndexes(questions);
        }
        return questions;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setQuestions(List<MemberQues> data) {
        // A non-null result arriving after a reset is passed to the hook, yet it is still cached
        // below.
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
        if (questions != null) {
            setQuestions(questions);
        }
        // takeContentChanged is evaluated first and clears the changed flag as it reads it, so the
        // flag is consumed even when the cache is empty.
        if (takeContentChanged() || questions == null) {
            forceLoad();
        }
    }
    @Override
    protected void onStopLoading() {
        // Stopping cancels any load in progress; the cached result stays.
        cancelLoad();
    }

    /**
     * 取消加载
     */
    public void notifyResult(List<MemberQues> data) {
        // Lets the framework handle the cancelled data first, then passes it to the hook.
        super.onCanceled(data);
        onResultChanged(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // The cache is handed to the hook but not cleared, so a restart after a reset redelivers
        // it without querying.
        onStopLoading();

        if (questions != null) {
            onResultChanged(questions);
        }
    }
}
