/*
 * Lets a reader write a question about a quoted passage, then cancel it, save it as a local draft,
 * or submit it. handleArguments reads the type and optional Faq, and initData wires the three
 * buttons and fills the quote and text for that type. onClick sends drafts to saveDraft, which
 * writes through UserFaqDao. Submits go through prepareSubmit and then FaqUploader, which reports
 * back through onMessage. The question and type fields are shared and changed along the way: after
 * a failed upload onMessage sets type 258 and the row id, so the next save or submit works on that
 * stored record. Outcomes reach the host as Message codes through Callback.
 */
package com.obdera.chinaacc.ebook.pad.faq.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.bookshelf.view.LoadingDialog;
import com.obdera.chinaacc.ebook.pad.faq.service.UserFaqDao;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.chinaacc.ebook.pad.faq.request.FaqUploader;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.model.NoteManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.model.ReadNoteStore;
import com.obdera.chinaacc.ebook.pad.read.model.TextSelection;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import java.util.Date;

public class AskQuestionDialog extends BaseDialogFragment implements View.OnClickListener, MessageCallback {
    private Callback callback;
    private EditText questionEdit;
    private TextView referenceView;
    /**
     * 257 builds a new question from the current text selection and needs question to be null; 258
     * edits the question passed in; 259 shows that question's quote with an empty text box;
     * onMessage can switch the value to 258.
     */
    private int type;
    /**
     * Stays null on the 257 path until saveDraft or prepareSubmit creates it; for 258 and 259 it
     * is the Faq from the arguments and is edited in place.
     */
    private Faq question = null;
    /**
     * Set by every button press, so onCancel sends its own 1280 only when the dialog is dismissed
     * without any button, for example with the back key.
     */
    private boolean buttonHandled;
    /**
     * Result of the latest saveDraft call, read by onClick right after the call, since saveDraft
     * returns nothing.
     */
    private boolean draftSaved;
    private LoadingDialog loadingDialog;
    private String failedId = null;

    /**
     * The Faq goes into the arguments with putSerializable and the type with putInt, and
     * handleArguments reads both back. The callback is a plain field, so it must be set separately
     * through setCallback.
     */
    public static AskQuestionDialog newInstance(Faq question, int type) {
        AskQuestionDialog dialog = new AskQuestionDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("faq", question);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getDialogTheme() {
        return R.style.dialog;
    }

    @Override
    protected View createDialogContent() {
        return View.inflate(getHostContext(), R.layout.view_read_ask, null);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void initData() {
        // All three buttons are routed to onClick, which switches on the view id.
        findDialogView(R.id.ask_cancel).setOnClickListener(this);
        findDialogView(R.id.ask_commit).setOnClickListener(this);
        findDialogView(R.id.ask_draft).setOnClickListener(this);
        ((Button) findDialogView(R.id.ask_draft)).setOnClickListener(this);
        questionEdit = (EditText) findDialogView(R.id.ask_content);
        // These four settings give a multi-line box whose text starts at the top and wraps instead
        // of scrolling sideways.
        questionEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        questionEdit.setGravity(Gravity.TOP);
        questionEdit.setSingleLine(false);
        questionEdit.setHorizontallyScrolling(false);
        referenceView = (TextView) findDialogView(R.id.ask_reference);

        if (question == null && type == 257) {
            // Action type 8 is the same value saveDraft and prepareSubmit use; here the action is
            // built only to show its selected text.
            ReadAction action = TextSelection.getInstance().buildNote(PageExtra.getMemberId(), 8);
            // 引用只显示选中的文字
            action.setSignContent(action.signContent);
            referenceView.setText(getStringRes(R.string.quote_read) + action.signContent);
            questionEdit.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getHostContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // For a brand-new question the keyboard opens at once; the 258 and 259 paths do not
            // request it here.
            inputMgr.showSoftInput(questionEdit, InputMethodManager.SHOW_FORCED);
        } else if (question != null && type == 258) {
            referenceView.setText(getStringRes(R.string.quote_read) + question.getQuoteContent());
            questionEdit.setText(question.getFaqContent());
            // Puts the cursor after the existing text, which requires getFaqContent to be
            // non-null.
            questionEdit.setSelection(question.getFaqContent().length());
        } else if (question != null && type == 259) {
            referenceView.setText(getStringRes(R.string.quote_read) + question.getQuoteContent());
        }
        // Requests focus again 300 ms after setup, on the UI thread.
        questionEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                questionEdit.requestFocus();
            }
        }, 300);
    }

    @Override
    protected void handleArguments(Bundle args) {
        // Reset before reading so a reused instance does not keep the previous question or
        // buttonHandled flag.
        question = null;
        buttonHandled = false;
        if (args != null) {
            // A missing "type" reads as 0, which fills in neither the quote nor the text in
            // initData.
            type = args.getInt("type");
            question = (Faq) args.getSerializable("faq");
        }
    }

    // 取消、提交或保存草稿
    @Override
    public void onClick(View v) {

        buttonHandled = true;
        switch (v.getId()) {
            //保存草稿
            case R.id.ask_draft:
                // Text that is only whitespace counts as empty, so nothing is saved and the dialog
                // stays open.
                if (!StringUtils.isEmpty(questionEdit.getText().toString().trim())) {
                    saveDraft();
                    // saveDraft has already shown its failure toast; the dialog stays open with
                    // the text so the user can try again.
                    if (!draftSaved) {
                        break;
                    }
                    if (callback != null) {
                        Message msg = Message.obtain();
                        // 1024 is sent only after a successful draft save, before the keyboard is
                        // hidden and the dialog closed.
                        msg.what = 1024;
                        callback.onResult(msg);
                    }
                    hideKeyboard();
                    dismissDialog();
                } else {
                    ToastUtils.show(getHostContext(), "请输入提问内容");
                }
                break;
            case R.id.ask_cancel: {
                if (callback != null) {
                    Message msg = Message.obtain();
                    // The same 1280 code onCancel sends, so the host handles a button cancel and a
                    // back-key cancel alike.
                    msg.what = 1280;
                    callback.onResult(msg);
                }
                hideKeyboard();
                dismissDialog();
            }
            break;
            case R.id.ask_commit: {
                if (!StringUtils.isEmpty(questionEdit.getText().toString().trim())) {
                    // The content was checked just above, so prepareSubmit always takes its type
                    // branches here and fills question for the upload.
                    prepareSubmit();
                    // Shown before submitting: offline, the result arrives before submit returns,
                    // and onMessage dismisses the dialog whatever the result.
                    loadingDialog = new LoadingDialog();
                    loadingDialog.show(getFragManager(), "loadingdia");
                    // A new uploader is made for each commit, and this dialog, as its
                    // MessageCallback, gets the outcome in onMessage.
                    FaqUploader uploader = new FaqUploader(getHostContext());
                    uploader.setCallback(this);
                    uploader.submit(question);
                } else {
                    ToastUtils.show(getHostContext(), "请输入提问内容");
                }
            }

            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Hides the soft keyboard if it is showing.
        hideKeyboard();
        super.onCancel(dialog);
        // After any button press, including a commit whose upload failed, cancelling sends nothing
        // more, because buttonHandled stays true.
        if (!buttonHandled && callback != null) {
            Message msg = Message.obtain();
            msg.what = 1280;
            callback.onResult(msg);
        }

    }

    private void hideKeyboard() {
        // Uses the edit box's window token, so it closes the keyboard that box opened.
        InputMethodManager inputMgr = (InputMethodManager) getHostContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(questionEdit.getWindowToken(), 0);
    }

    /**
     * Each new question's action is recorded here as well as in ReadNoteStore's questions list.
     */
    private final NoteManager noteManager = new NoteManager();
    private UserFaqDao questionDao = new UserFaqDao();


    // 保存草稿
    private void saveDraft() {
        String content = questionEdit.getText().toString().trim();
        try {
            // A new question: every save builds a fresh action from the current selection and adds
            // it to both note stores, then builds a new Faq from it.
            if (type == 257) {
                ReadAction action = TextSelection.getInstance().buildNote(PageExtra.getMemberId(), 8);
                action.setSignContent(action.signContent);
                action.htmlIndex = ReadView.getHtmlIndex();
                action.type = 8;
                ReadNoteStore.getInstance().questions.add(action);
                noteManager.addAction(action);
                question = new Faq();
                question.setOid(action.oid);
                question.setSubmitDate(action.date);
                question.setQuoteContent(action.signContent);
                question.setIsAnswer("0");
                question.setBookName(ReadActivity.bookName);
                question.setChapterName(action.chapterName);
                // The section name comes from the chapter model at the current html index, so the
                // read data must hold an item at that index.
                question.setSectionName(((ChapterModel) ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex())).chapterName);

                question.setBookId(ReadActivity.bookId);
                question.setChapterId(action.chapterId);
                question.setPieceId(action.pieceId);
                question.setPieceName(action.pieceName);
                question.setSectionId(action.sectionId + "");
                question.setFaqType("2");
                // 问题
                question.setIsTopic("1");
                // 最新提交的草稿状态为1
                question.setIsDraft("1");

                question.setStartPtag(action.startLabel);
                question.setStartPosition(String.valueOf(action.startOffSet));
                question.setEndPtag(action.endLabel);
                question.setEndPosition(String.valueOf(action.endOffSet));
                question.setPieceId(action.pieceId);
                question.setPieceName(action.pieceName);
                question.setFaqContent(content);
                // Inserts when the Faq has no row id and otherwise updates the row with that id.
                if (StringUtils.isEmpty(question.getRowId())) {
                    questionDao.insert(question);
                } else {
                    questionDao.updateById(question);
                }
            } else if (type == 258) {
                // 异常状态时编辑提交
                question.setOldContent(question.getFaqContent());
                question.setFaqContent(content);
                questionDao.updateById(question);
            } else { // 草稿状态时提交
                // For 259 and any other type, the ids, answerer and read flags are cleared and the
                // Faq is inserted as a new draft row with the current time, leaving the earlier
                // row untouched.
                question.setIsTopic("0");
                question.setIsDraft("1");
                question.setSubmitDate(DateUtil.formatDateTime(new Date()));
                question.setOldContent(question.getFaqContent());
                question.setFaqContent(content);
                question.setRowId("");
                question.setFaqId("");
                question.setAnswerer("");
                question.setIsAnswer("0");
                question.setIsRead("0");
                questionDao.insert(question);
            }
        } catch (Exception e) {
            // Any exception thrown while building or storing shows the failure toast and sets
            // draftSaved false, which keeps the dialog open.
            e.printStackTrace();
            AppUtils.showResToastAt(getHostContext(), R.drawable.verify_success,
                    R.string.savedraft_fail, R.drawable.bookshelf_addbook_dialog);
            draftSaved = false;
            return;
        }

        AppUtils.showResToastAt(getHostContext(), R.drawable.verify_success,
                R.string.savedraft, R.drawable.bookshelf_addbook_dialog);
        // Reached only when no exception was thrown; onClick then closes the dialog.
        draftSaved = true;

    }

    /**
     * Only prepares question for the uploader and writes nothing through UserFaqDao. A 257
     * question is created with isDraft "0"; 258 keeps its row and refreshes the date; 259 clears
     * faqId and rowId so it is sent as a new question.
     */
    private void prepareSubmit() {
        ReadAction action;
        String content = questionEdit.getText().toString().trim();
        if (StringUtils.isEmpty(content)) {
            // onClick has already rejected empty text, so this toast is not reached from there.
            Toast.makeText(getHostContext(), R.string.exam_ask_question_tip, Toast.LENGTH_SHORT).show();
        } else {
            if (type == 257) { //处理新添加的问题
                action = TextSelection.getInstance().buildNote(PageExtra.getMemberId(),
                        8);
                action.setSignContent(action.signContent);
                action.htmlIndex = ReadView.getHtmlIndex();
                action.type = 8;
                ReadNoteStore.getInstance().questions.add(action);
                noteManager.addAction(action);
                question = new Faq();
                question.setOid(action.oid);
                question.setSubmitDate(action.date);
                question.setQuoteContent(action.signContent);
                question.setIsAnswer("0");
                question.setBookName(ReadActivity.bookName);
                question.setChapterName(action.chapterName);
                question.setSectionName(((ChapterModel) ReadDataManager.getInstance().getItems().get(ReadView.getHtmlIndex())).chapterName);
                question.setFaqContent(content);

                question.setBookId(ReadActivity.bookId);
                question.setChapterId(action.chapterId);
                question.setPieceId(action.pieceId);
                question.setPieceName(action.pieceName);
                question.setSectionId(action.sectionId + "");
                question.setFaqType("2");
                question.setIsTopic("1");
                question.setIsRead("0");
                question.setIsAnswer("0");
                question.setPieceId(action.pieceId);
                question.setPieceName(action.pieceName);
                question.setStartPtag(action.startLabel);
                question.setStartPosition(String.valueOf(action.startOffSet));
                question.setEndPtag(action.endLabel);
                question.setEndPosition(String.valueOf(action.endOffSet));
                question.setFaqContent(content);
                question.setFaqType("2");
                // A new question is sent as not a draft, whereas saveDraft stores the same kind of
                // record with "1".
                question.setIsDraft("0");
            } else if (type == 258) {
                // 异常状态时编辑提交
                question.setIsAnswer("0");
                // On a retry the record is sent with draft flag "1" and a fresh submit time; its
                // row id is left as it is.
                question.setIsDraft("1");
                question.setSubmitDate(DateUtil.formatDateTime(new Date()));
                question.setFaqContent(content);
            } else if (type == 259) { //草稿箱中的提交
                question.setIsAnswer("0");
                question.setFaqId("");
                question.setOldContent(question.getFaqContent());
                question.setSubmitDate(DateUtil.formatDateTime(new Date()));
                question.setFaqContent(content);
                question.setIsTopic("0");
                // The cleared row id is set again by onMessage if the upload fails, so a retry
                // reaches the stored record.
                question.setRowId("");
                question.setAnswerer("");
                question.setIsRead("0");
                question.setFaqType("2");
                question.selected = true;
            }
        }
    }

    /**
     * Handles the uploader's result. Only 256 closes the dialog; 256 and 768 are forwarded. 512 and
     * 768 leave the text in place for another try; 512 shows msg.obj when present.
     */
    @Override
    public void onMessage(Message msg) {
        // The loading dialog is closed whatever the result code, and any exception from dismiss is
        // printed and ignored.
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        switch (msg.what) {
            case 256:
                Toast.makeText(getHostContext(), "提交成功", Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onResult(msg);
                }
                hideKeyboard();

                dismissDialog();
                break;

            case 512:

                if (null != msg.obj) {
                    Toast.makeText(getHostContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getHostContext(), "提问失败", Toast.LENGTH_SHORT).show();
                }
                Bundle bundle = msg.getData();
                // Only when the bundle flags isFail are the returned "_id" and type 258 taken, so
                // the next commit uses the 258 branch and the next draft save updates that row
                // instead of inserting one.
                if (bundle.getBoolean("isFail")) {
                    failedId = bundle.getString("_id");
                    question.setRowId(failedId);
                    type = 258;
                }
                break;
            case 768:
                Toast.makeText(getHostContext(), "网络异常 提交失败 请稍后重试 ", Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onResult(msg);
                }
                // 问题已存为草稿，再次提交时更新该记录
                question.setRowId(msg.getData().getString("_id"));
                type = 258;
                break;

            default:
                break;
        }
    }

    /**
     * Receives 256 and 768 as passed on from the uploader, 1024 after a saved draft, and 1280 on
     * cancel; the dialog closes with 256, 1024 and 1280.
     */
    public interface Callback {
        public void onResult(Message result);

    }


}
