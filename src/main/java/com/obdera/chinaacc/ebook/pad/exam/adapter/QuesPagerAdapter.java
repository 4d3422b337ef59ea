/*
 * Feeds a ViewPager with one ExamQuestionFragment per entry of visibleQuestions, which is the same
 * list as questions until a QuesFilter publishes a narrower one. getItem builds each fragment
 * lazily from the question, its position, the current mode and the provider's total count, and
 * caches it by position for getCachedFragment. Calling getFilter().filter(key) filters on a worker
 * thread, then on the UI thread refreshes mode, swaps visibleQuestions and calls
 * notifyDataSetChanged(). getItemPosition reads currentIndex during that call, so setCurrentIndex
 * must already hold the page being shown.
 */
package com.obdera.chinaacc.ebook.pad.exam.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.obdera.chinaacc.ebook.pad.exam.entity.MemberQues;
import com.obdera.chinaacc.ebook.pad.exam.ui.ExamQuestionFragment;
import com.obdera.chinaacc.ebook.pad.exam.util.QuestionUtils;

import java.util.ArrayList;
import java.util.List;

public class QuesPagerAdapter extends FragmentStatePagerAdapter implements Filterable {

    /**
     * Callbacks the adapter reads at the moment it needs them: mode on each publishResults, and
     * the listener and total question count in each getItem, so provider changes reach only
     * fragments built afterwards.
     */
    public interface DataProvider {
        String getMode();

        ExamQuestionFragment.QuestionActionListener getActionListener();

        int getTotalQuesCount();
    }

    private DataProvider dataProvider;
    /**
     * Page the user is on; getItemPosition treats pages within one step of it as stale.
     */
    private int currentIndex;
    private String mode;
    private ArrayList<MemberQues> questions;
    /**
     * List the pages come from and that positions index into; it is the same object as questions
     * until publishResults replaces it with a filtered list.
     */
    private ArrayList<MemberQues> visibleQuestions;
    /**
     * Last fragment built for each position; getItem overwrites the entry when a position is
     * rebuilt, and destroyItem does not remove entries.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    /**
     * Upper-cased filter constraint; getItem compares it with "MIS_QUES" to flag pages shown under
     * the wrong-answer filter.
     */
    private String filterKey;
    /**
     * The constraint as passed, before upper-casing.
     */
    private String filterText;
    /**
     * While false, destroyItem first removes the page's child fragments.
     */
    private boolean fragmentsDetached = false;

    /**
     * The input list is copied, so later changes to the caller's list do not reach the pager. A
     * null list leaves every field unset, and getCount() then reports 0 pages.
     */
    public QuesPagerAdapter(FragmentManager fm, ArrayList<MemberQues> questions,
                            String mode, DataProvider dataProvider) {
        super(fm);
        if (questions != null) {
            this.dataProvider = dataProvider;
            this.mode = mode;
            this.questions = new ArrayList<MemberQues>();
            this.questions.addAll(questions);
            this.visibleQuestions = this.questions;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions are relative to visibleQuestions, so under a filter position 0 is the first
        // matching question, not the first of the full list.
        ExamQuestionFragment fragment = ExamQuestionFragment.newInstance(
                this.visibleQuestions.get(position), position, this.mode, this.dataProvider.getTotalQuesCount());
        fragment.setListener(this.dataProvider.getActionListener());
        if ("MIS_QUES".equals(this.filterKey)) {
            fragment.setMissingFlag(true);
        }
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return this.visibleQuestions == null ? 0 : this.visibleQuestions.size();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    private boolean isAdjacent(int a, int b) {
        return Math.abs(a - b) <= 1;
    }

    // 当前页附近或越界的页需要重新创建
    @Override
    public int getItemPosition(Object object) {
        // The cast relies on every page object coming from getItem, which only returns
        // ExamQuestionFragment instances.
        ExamQuestionFragment fragment = (ExamQuestionFragment) object;
        int position = fragment.getPosition();
        // Example: with currentIndex 5 and 10 pages, pages 4, 5 and 6 return POSITION_NONE and are
        // rebuilt while page 8 keeps its fragment; if a filter cuts the count to 3, page 8 also
        // returns POSITION_NONE because 8 >= 3.
        if (!isAdjacent(position, currentIndex)
                && position < getCount()) {
            return super.getItemPosition(object);
        } else {
            return POSITION_NONE;
        }
    }

    public Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (!fragmentsDetached) {
            removeFragments((Fragment) object);
        }
        // An exception from the base class's destroy step is printed instead of propagating to the
        // pager.
        try {
            super.destroyItem(container, position, object);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Empties the page's child FragmentManager through one transaction; commit() schedules the
     * removal rather than running it at once.
     */
    private void removeFragments(Fragment object) {
        FragmentManager manager = object.getChildFragmentManager();
        List<Fragment> list = manager.getFragments();
        // A list holding a single null entry is skipped. In longer lists, null entries are passed
        // over one by one before commit() is called on the transaction.
        if (list != null && list.size() > 0) {
            if (list.size() > 1 || list.get(0) != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                for (Fragment fragment : list) {
                    if (fragment != null) {
                        transaction.remove(fragment);
                    }
                }
                transaction.commit();
            }
        }
    }


    /**
     * Refills the existing list instead of replacing it, and resets visibleQuestions to the full
     * list, which drops any filter result. A null list is ignored. This method does not call
     * notifyDataSetChanged().
     */
    public void setQuestions(List<MemberQues> questions) {
        if (questions != null) {
            this.questions.clear();
            this.questions.addAll(questions);
            this.visibleQuestions = this.questions;
        }
    }

    public ArrayList<MemberQues> getVisibleQuestions() {
        return this.visibleQuestions;
    }

    /**
     * Works on the full questions list, ignoring any filter, and expands one level: a question
     * with children is replaced by its children, in order. Example: [A with children a1, a2; B]
     * gives [a1, a2, B], and any children of a1 stay inside a1.
     */
    public ArrayList<MemberQues> flattenQuestions() {
        ArrayList<MemberQues> list = new ArrayList<MemberQues>();
        for (MemberQues question : this.questions) {
            if (question.hasChildren()) {
                for (MemberQues child : question.getChildren()) {
                    list.add(child);
                }
            } else {
                list.add(question);
            }
        }
        return list;
    }

    /**
     * The index is into visibleQuestions, matching the page positions under the current filter.
     */
    public MemberQues getQuestion(int position) {
        return this.visibleQuestions.get(position);
    }

    /**
     * True only for a question without children and without a parent whose type id passes
     * QuestionUtils.isMultiChoice.
     */
    public boolean isPlainMultiChoice(int position) {
        MemberQues question = this.visibleQuestions.get(position);
        return !question.hasChildren() && !question.hasParent() && QuestionUtils.isMultiChoice(question.getQuesTypeId());
    }

    private class QuesFilter extends Filter {
        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread and builds a new list, so questions itself is not
            // changed here.
            FilterResults filterResults = new FilterResults();
            ArrayList<MemberQues> tempList = new ArrayList<MemberQues>();
            filterText = constraint.toString();
            filterKey = constraint.toString().toUpperCase();
            // Matching is case-insensitive: "mis_ques" and "MIS_QUES" take the same branch.
            if ("MIS_QUES".equals(constraint.toString().toUpperCase())) {
                // 筛选出所有的错题（答题状态 4）
                for (MemberQues question : questions) {
                    // A question with children is kept when at least one child has status 4; its
                    // own status is not checked. Example: children with statuses 3 and 4 keep the
                    // parent, children with 0 and 3 drop it.
                    if (question.hasChildren()) {
                        boolean hasMis = false;
                        for (MemberQues child : question.getChildren()) {
                            if (child.getAnswerStatus() == 4) {
                                hasMis = true;
                                break;
                            }
                        }
                        if (hasMis) {
                            tempList.add(question);
                        }
                    } else {
                        if (question.getAnswerStatus() == 4) {
                            tempList.add(question);
                        }
                    }
                }
            } else if ("MEMBER_FAV_QUES".equals(constraint.toString().toUpperCase())) {

                // This branch and MEMBER_MIS_QUES use the stored favorite and mistake flags rather
                // than the computed answer status, and test only top-level questions.
                for (MemberQues question : questions) {
                    if (question.isFavorite()) {
                        tempList.add(question);
                    }
                }
            } else if ("MEMBER_MIS_QUES".equals(constraint.toString()
                    .toUpperCase())) {
                for (MemberQues question : questions) {
                    if (question.isMistake()) {
                        tempList.add(question);
                    }
                }
            }

            else {
                // Any other key, including an empty one, yields the whole list as a new copy.
                tempList.addAll(questions);
            }
            filterResults.values = tempList;
            filterResults.count = tempList.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // mode is refreshed from the provider before the new list is swapped in and notifyDataSetChanged() is
            // called.
            mode = dataProvider.getMode();
            visibleQuestions = (ArrayList<MemberQues>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new filter, but all of them write the same adapter fields.
        return new QuesFilter();
    }

}
