/*
 * Builds MemberQues lists from the question database for one paper, section, chapter, e-book, id
 * list or user. Each public loader asks QuestionDao for two cursors, child rows and parent rows,
 * and passes both to readQues. readQues turns each cursor into objects through readQuestions,
 * which marks favourites and mistakes, attaches the parent object to each child row, fills chapter
 * data and options, and merges repeated rows. readQues then either hangs children under their
 * parents (grouped) or returns a flat list of the remaining parents followed by the children, and
 * it closes both cursors.
 */
package com.obdera.chinaacc.ebook.pad.exam.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamInfo;
import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.entity.QuesDetail;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 各种方式读取题的管理类
 */
public class QuestionLoader {

    /**
     * 从数据库中读取数据
     *
     * @param childCursor  子题
     * @param parentCursor 大题
     * @param latestMistakesOnly 是否只保留最近错题时间的题
     * @param grouped      是否设置大题对象
     */
    private static List<MemberQues> readQues(QuestionDao questionDao, Cursor childCursor, Cursor parentCursor,
                                             boolean latestMistakesOnly, boolean grouped) {
        // Parent rows are read into list and child rows into list1. parentQuesList is the value
        // returned.
        List<MemberQues> list = null;
        List<MemberQues> list1 = null;
        List<MemberQues> parentQuesList = null;

        try {
            list = readQuestions(questionDao, parentCursor, false);// 大题
            list1 = readQuestions(questionDao, childCursor, true);// 子题
            // When set, only rows whose createTime equals the member's latest mistake time survive
            // in both lists, so only the most recent batch of mistakes is kept.
            if (latestMistakesOnly) {
                String historyTime = questionDao
                        .queryLatestMisQuestionTime(PageExtra.getMemberId());
                retainByCreateTime(list, historyTime);
                retainByCreateTime(list1, historyTime);
            }

            // Grouped mode returns parents with children attached. Flat mode first drops the
            // parents that have children in list1, then returns parents before children.
            if (grouped) {
                parentQuesList = setParentQuesList(list, list1);
            } else {
                setTmpQuesList(list, list1);
                parentQuesList = mergeList(list, list1);
            }

        } catch (Exception e) {
            // Any exception leaves parentQuesList null, so callers can receive null.
            // loadQuestionsByIds checks for that.
            e.printStackTrace();
        } finally {

            if (childCursor != null) {
                childCursor.close();
            }
            if (parentCursor != null) {
                parentCursor.close();
            }

        }
        return parentQuesList;
    }

    /**
     * 筛选符合正确的历史
     */
    private static void retainByCreateTime(List<MemberQues> mlist, String historyTime) {
        // Removes every entry whose createTime differs from historyTime. An entry with a null
        // createTime is removed too, because equals is false for it.
        if (mlist == null)
            return;
        Iterator<MemberQues> iterator = mlist.iterator();
        MemberQues mq = null;
        while (iterator.hasNext()) {
            mq = iterator.next();

            if (!historyTime.equals(mq.getCreateTime())) {
                iterator.remove();
            }

        }

    }


    /**
     * 合并大小题
     */
    private static List<MemberQues> mergeList(List<MemberQues> flist, List<MemberQues> clist) {
        // Always returns a new non-null list holding parents first, then children. Null or empty
        // inputs add nothing.
        List<MemberQues> mList = new ArrayList<MemberQues>();
        if (flist != null && flist.size() > 0) {
            mList.addAll(flist);
        }
        if (clist != null && clist.size() > 0) {
            mList.addAll(clist);
        }
        return mList;
    }

    /**
     * 从大题列表中移除已有子题的大题
     *
     * @param parentList 大题
     * @param childList  小题
     */
    private static void setTmpQuesList(List<MemberQues> parentList, List<MemberQues> childList) {

        List<String> ids = new ArrayList<String>();
        // Collects the parent ids referenced by the children, ignoring "0". Example: children with
        // parentId "12" and "0" give ids ["12"], so parent "12" is removed from parentList and
        // parent "15" stays.
        for (MemberQues mQuestion : childList) {
            if (!"0".equals(mQuestion.getParentId())) {
                ids.add(mQuestion.getParentId());
            }
        }
        List<MemberQues> parentQuesList = new ArrayList<MemberQues>();
        Iterator<MemberQues> iterator = parentList.iterator();
        MemberQues mQuestion;
        while (iterator.hasNext()) {
            mQuestion = iterator.next();
            if (ids.contains(mQuestion.getQuesId())) {
                parentQuesList.add(mQuestion);
                iterator.remove();
            }
        }
    }

    /**
     * 设置大题
     */
    private static List<MemberQues> setParentQuesList(List<MemberQues> parentList, List<MemberQues> childList) {
        // With no children there is nothing to attach, and parentList is returned as it is.
        if (childList.size() == 0) {
            return parentList;
        }

        List<MemberQues> parentQuesList = new ArrayList<MemberQues>();
        ArrayList<String> parentIdList = new ArrayList<String>();
        // Each distinct parentId is recorded once, together with the parent object that
        // readQuestions attached to the first child carrying that id. That object may be null when
        // the parent lookup found nothing.
        for (MemberQues childQues : childList) {
            if (!parentIdList.contains(childQues.getParentId())) {
                parentIdList.add(childQues.getParentId());
                MemberQues mQuestion = (MemberQues) childQues.getParent();
                parentQuesList.add(mQuestion);
            }
        }
        // The first pass attaches children to parents already in parentList. The parents carried
        // by still unattached children are then appended and a second pass attaches to those.
        int nextQuesPos = setParentQuesContent(parentList, childList, parentIdList, 0);
        // Example: parentList [P1] and children c1 under P1 and c2 under P2. The first pass gives
        // P1 the child c1 and leaves childList [c2]. Here only P2 still has a waiting child, so it
        // is appended, and the second pass gives it c2.
        for (MemberQues mQuestion : parentQuesList) {
            if (mQuestion == null) {
                continue;
            }
            for (MemberQues childQues : childList) {
                if (childQues.getParentId().equals(mQuestion.getQuesId())) {
                    parentList.add(mQuestion);
                    break;
                }
            }
        }
        // This pass walks the whole list again. Parents handled in the first pass find no children
        // left, because attached children were removed from childList. The count it returns is not
        // used, and children whose parent was never found stay out of the result.
        setParentQuesContent(parentList, childList, parentIdList, nextQuesPos);

        return parentList;
    }

    /**
     * 把子题挂到对应的大题上，返回累计匹配到的大题数
     */
    private static int setParentQuesContent(
            List<MemberQues> questionDto,
            List<MemberQues> subjectDto, ArrayList<String> parentIdList,
            int nextQuesPos) {

        // For each parent whose id is among the referenced ids, this moves every matching child
        // from subjectDto into that parent and adds one to the running count started at
        // nextQuesPos. It mutates both lists.
        for (MemberQues mQuestion : questionDto) {
            if (parentIdList.contains(mQuestion.getQuesId())) {
                nextQuesPos++;
                Iterator<MemberQues> iterator = subjectDto.iterator();
                MemberQues childQues;
                while (iterator.hasNext()) {
                    childQues = iterator.next();
                    if (childQues.getParentId().equals(mQuestion.getQuesId())) {
                        mQuestion.addChild(childQues);
                        iterator.remove();
                    }
                }
            }
        }
        return nextQuesPos;
    }

    /**
     * 读取数据库中的题
     *
     * @param isChild true为子题，需要读取其大题信息
     */
    private static List<MemberQues> readQuestions(
            QuestionDao questionDao, Cursor cursor, boolean isChild) {
        // The map keeps the first object stored for each quesId, so a later duplicate row can
        // update it. It is cleared before returning.
        HashMap<String, MemberQues> hash = new HashMap<String, MemberQues>();
        List<MemberQues> questionDtoList = new ArrayList<MemberQues>();
        // Column indexes are looked up once per cursor rather than once per row.
        final int ebookIdIndex = cursor.getColumnIndex("ebookid");
        final int chapterIdIndex = cursor.getColumnIndex("chapterid");
        final int sectionIdIndex = cursor.getColumnIndex("sectionid");
        final int paperIdIndex = cursor.getColumnIndex("paperid");
        final int questionIdIndex = cursor.getColumnIndex("questionid");
        final int parentIdIndex = cursor.getColumnIndex("parentID");
        final int quesTypeIdIndex = cursor
                .getColumnIndex("quesTypeID");
        final int quesViewTypeIndex = cursor
                .getColumnIndex("quesViewType");
        final int uidIndex = cursor.getColumnIndex("uid");
        final int createTimeIndex = cursor.getColumnIndex("createTime");
        final int qcontetnIndex = cursor.getColumnIndex("content");
        final int answerIndex = cursor.getColumnIndex("answer");
        final int analysisIndex = cursor.getColumnIndex("analysis");
        final int limitMinuteIndex = cursor
                .getColumnIndex("limitMinute");

        final int scoreIndex = cursor.getColumnIndex("score");
        final int sequenceIndex = cursor.getColumnIndex("sequence");
        final int modifyStatusIndex = cursor.getColumnIndex("modifyStatus");
        final int creatorIndex = cursor.getColumnIndex("creator");
        final int splitScoreIndex = cursor.getColumnIndex("splitScore");
        final int lectureIndex = cursor.getColumnIndex("lecture");

        final QuestionTypeDao questionTypeDao = new QuestionTypeDao();
        // Reading starts from the cursor's current position. A fresh cursor starts before the
        // first row, so every row is read.
        while (cursor.moveToNext()) {
            String ebookId = cursor.getString(ebookIdIndex);

            String chapterId = cursor.getString(chapterIdIndex);
            String sectionId = cursor.getString(sectionIdIndex);
            String paperId = cursor.getString(paperIdIndex);
            String quesId = cursor.getString(questionIdIndex);
            // 父问题Id
            String parentId = cursor.getString(parentIdIndex);

            int quesTypeId = cursor.getInt(quesTypeIdIndex);
            int quesViewType = cursor.getInt(quesViewTypeIndex);
            String uid = cursor.getString(uidIndex);
            // 问题创建时间
            String createTime = cursor.getString(createTimeIndex);
            // 问题内容
            String qcontent = cursor.getString(qcontetnIndex);
            String answer = cursor.getString(answerIndex);
            String analysis = cursor.getString(analysisIndex);
            String limitMinute = cursor.getString(limitMinuteIndex);
            // The score is read as text and parsed to a float, so a value that is not numeric
            // throws and ends the whole read.
            float score = Float.valueOf(cursor.getString(scoreIndex));
            String sequence = cursor.getString(sequenceIndex);
            String modifyStatus = cursor.getString(modifyStatusIndex);
            String creator = cursor.getString(creatorIndex);
            String splitScore = cursor.getString(splitScoreIndex);
            String lecture = cursor.getString(lectureIndex);

            QuesDetail question = new QuesDetail(ebookId, chapterId,
                    sectionId, paperId, quesId, parentId, quesTypeId,
                    quesViewType, uid, createTime, qcontent, answer,
                    analysis, limitMinute, score, sequence, modifyStatus,
                    creator, splitScore, lecture);

            MemberQues memberQuestion = queryQuestionWithMarks(questionDao, question);

            // For a child row, its parent is read from a separate cursor with isChild false, so
            // this recursion goes only one level deep. Only the first parent row is used, and that
            // cursor is closed even if reading throws.
            if (isChild) {// 取出大题目信息
                Cursor parentCursor = questionDao.queryQuestionsById(
                        parentId, uid, false);
                try {
                    List<MemberQues> tempList = readQuestions(questionDao, parentCursor, false);
                    if (tempList == null || tempList.size() == 0) {
                        Logger.log("setParentInfo", "quesId = " + memberQuestion.getQuesId() + " , parentID is null");
                    } else {
                        memberQuestion.setParent(tempList.get(0));
                    }
                } finally {
                    parentCursor.close();
                }
            }
            setChapterInfo(questionTypeDao, memberQuestion);// 设置章节题型

            memberQuestion.setOptions(questionDao.queryQuestionOptions(memberQuestion.getQuesId()));

            // The duplicate test uses MemberQues.equals, and the kept instance is found by quesId.
            // Its quesNum is replaced only when it is "0" and the new row's is not. Example: a
            // first row with "0" and a later row with "3" leave "3".
            if (questionDtoList.contains(memberQuestion)) {
                MemberQues mQuestion = hash.get(memberQuestion.getQuesId());
                if ("0".equals(mQuestion.getQuesNum()) && !"0".equals(memberQuestion.getQuesNum())) {
                    mQuestion.setQuesNum(memberQuestion.getQuesNum());
                }
            } else {
                questionDtoList.add(memberQuestion);
                hash.put(memberQuestion.getQuesId(), memberQuestion);
            }
        }

        hash.clear();
        return questionDtoList;

    }

    /**
     * 按题型和显示类型查询章节信息和排序号，并填充到对象中。
     */
    private static void setChapterInfo(QuestionTypeDao questionTypeDao, QuesDetail question) {
        // The type is looked up by type id and view type, both passed as strings. The chapter id
        // becomes the label.
        ExamInfo examInfo = questionTypeDao.findQuestionType(question.getQuesTypeId() + "", question.getQuesViewType() + "");
        question.label = examInfo.getChapterId();
        // The ExamInfo createTime field holds the sort index here. When it is empty or the literal
        // "null", quesNum is set to "0". Otherwise a value such as "5" becomes sortIndex 5.
        if (StringUtils.isEmpty(examInfo.getCreateTime()) || "null".equals(examInfo.getCreateTime())) {
            question.setQuesNum("0");
        } else {
            question.setSortIndex(Integer.valueOf(examInfo.getCreateTime()));
        }
    }

    /**
     * 对问题做一些标记，如是否删除，是否是错题等，并转换成MemberQues对象
     */
    private static MemberQues queryQuestionWithMarks(QuestionDao questionDao, QuesDetail question) {
        // Two lookups are made for the same uid and question, one in the favourites table and one
        // in the mistakes table.
        Cursor cursor = questionDao.queryAnswerRecord(question.getUid(), question.getQuesId(),
                "QZ_MEMBER_FAV_QUES");

        Cursor mistakecursor = questionDao.queryAnswerRecord(
                question.getUid(), question.getQuesId(),
                "QZ_MEMBER_MIS_QUES");


        MemberQues resultQuestion = null;
        try {
            // 先判断是否是收藏
            if (cursor != null && cursor.moveToFirst()) {
                resultQuestion = buildmQuestion(question, cursor, true, false);
            } else if (mistakecursor != null && mistakecursor.moveToFirst()) {
                // 判断是否是错题
                resultQuestion = buildmQuestion(question, mistakecursor, false, true);
            } else {
                // 普通练习题
                resultQuestion = new MemberQues(question, "", "", false, false, false,
                        false, false);
            }
        } catch (Exception e) {
            // Any error while building the question falls back to the same plain, unmarked
            // question. Both cursors are still closed in finally.
            e.printStackTrace();
            return new MemberQues(question, "", "", false, false, false,
                    false, false);
        } finally {
            if (mistakecursor != null) {
                mistakecursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return resultQuestion;
    }

    private static MemberQues buildmQuestion(QuesDetail question, Cursor cursor,
                                             boolean isCollect, boolean isMistake) {
        // Reads from the record row the cursor is positioned on. Chapter and section names come
        // from the record, not from the question.
        String chapterName = cursor.getString(cursor.getColumnIndex("chapterName"));
        String sectionName = cursor.getString(cursor.getColumnIndex("sectionName"));
        boolean isRecycled = cursor.getInt(cursor.getColumnIndex("isRecycle")) == 1;
        boolean isupload = cursor.getInt(cursor.getColumnIndex("isUpload")) == 1;
        boolean isdelete = false;
        String createTime = cursor.getString(cursor.getColumnIndex("createTime"));

        // 设置从数据库里获取的用户答案
        String userAnswers = cursor.getString(cursor.getColumnIndex("user_answer"));
        question.setUserAnswer(userAnswers);
        //设置从数据库里获取的答题时间
        if (!TextUtils.isEmpty(createTime)) {
            // An empty record time leaves the question's own createTime in place.
            question.setCreateTime(createTime);
        }

        // The delete flag is read on its own. A failure reading it leaves isdelete false and does
        // not stop the build.
        try {
            // 判断该问题是否被删除
            isdelete = cursor.getInt(cursor.getColumnIndex("isDelete")) == 1;
            if (isdelete) {
                // A deleted record is never reported as a favourite, even when it came from the
                // favourites table.
                isCollect = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new MemberQues(question, chapterName, sectionName, isRecycled,
                isCollect, isMistake, isupload, isdelete);
    }

    /**
     * 读取试卷的试题
     */
    public static List<MemberQues> loadQuestionsByPaper(
            String paperId, String uid, boolean grouped) {
        QuestionDao questionDao = new QuestionDao();
        Cursor childCursor = questionDao.queryPaperQuestions(paperId,
                uid, true);
        Cursor parentCursor = questionDao.queryPaperQuestions(paperId,
                uid, false);
        // Passes false for latestMistakesOnly and the caller's flag as grouped.
        return readQues(questionDao, childCursor, parentCursor, false, grouped);

    }

    /**
     * 读取节的试题
     */
    public static List<MemberQues> loadQuestionsBySection(String uid,
                                                          String ebookId, String sectionId, boolean grouped) {
        QuestionDao questionDao = new QuestionDao();
        // Same two-cursor pattern by section: children from the true query, parents from the false
        // one.
        Cursor childCursor = questionDao.queryQuestionsBySection(sectionId, uid, true);
        Cursor parentCursor = questionDao.queryQuestionsBySection(sectionId, uid, false);
        return readQues(questionDao, childCursor, parentCursor, false, grouped);
    }

    /**
     * 读取章的试题
     */
    public static List<MemberQues> loadQuestionsByChapter(
            String uid, String ebookId, String chapterId, boolean grouped) {
        QuestionDao questionDao = new QuestionDao();
        // Same two-cursor pattern by chapter.
        Cursor childCursor = questionDao.queryQuestionsByChapter(chapterId, uid, true);
        Cursor parentCursor = questionDao.queryQuestionsByChapter(chapterId, uid, false);
        return readQues(questionDao, childCursor, parentCursor, false, grouped);
    }

    /**
     * 从题库中读取类型中的题
     *
     * @param ids id集合
     */
    public static List<MemberQues> loadQuestionsByIds(List<String> ids,
                                                      String uid, boolean grouped) {
        QuestionDao questionDao = new QuestionDao();
        List<MemberQues> questions = new ArrayList<MemberQues>();
        List<MemberQues> temList = null;
        // 考虑到部分问题是复合题，需要根据问题之间的关系单独设置ids
        List<String> idList = new ArrayList<String>();
        Cursor child, subject;
        boolean isHas = false;
        for (String id : ids) {
            if (questionDao.existsByParentId("qz_question", id)) {
                isHas = true;
                List<String> childIdList = questionDao.queryChildQuestionIds(id);
                for (String string : childIdList) {
                    idList.add(string);
                }
            } else {
                idList.add(id);
            }
        }
        // idList replaces ids only when at least one id was expanded. Otherwise both hold the same
        // ids anyway.
        if (isHas) {
            ids = idList;
        }
        // Each id is loaded through its own pair of cursors and its own readQues call. Null
        // results from a failed read are skipped, so the list is never null.
        for (String id : ids) {
            child = questionDao.queryQuestionsById(id, uid, true);
            subject = questionDao.queryQuestionsById(id, uid, false);
            temList = readQues(questionDao, child, subject, false, grouped);
            if (temList != null) {
                questions.addAll(temList);
            }
        }
        return questions;
    }

    /**
     * 读取书的试题
     */
    public static List<MemberQues> loadQuestionsByEbook(String uid,
                                                       String ebookId, boolean grouped) {
        QuestionDao questionDao = new QuestionDao();
        // Same two-cursor pattern for the whole e-book.
        Cursor child = questionDao.queryQuestionsByEbook(ebookId, uid, true);
        Cursor parent = questionDao.queryQuestionsByEbook(ebookId, uid, false);
        return readQues(questionDao, child, parent, false, grouped);
    }

    /**
     * 读取指定用户的试题
     */
    public static List<MemberQues> loadQuestionsByUser(String uId, boolean latestMistakesOnly, boolean grouped) {
        QuestionDao mQuestionDao = new QuestionDao();
        // The true query gives the child rows and the false query the parent rows, matching
        // readQues's childCursor and parentCursor order.
        Cursor cursor = mQuestionDao.queryQuestionsByUser(uId, true);
        Cursor subjectCursor = mQuestionDao.queryQuestionsByUser(uId, false);
        // latestMistakesOnly keeps only the latest mistake batch. grouped attaches children under
        // their parents.
        return readQues(mQuestionDao, cursor, subjectCursor, latestMistakesOnly, grouped);
    }

}
