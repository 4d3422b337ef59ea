/*
 * Shows the BookResource list passed in the arguments under "closeList" in a centered dialog,
 * bound to a ListView through PopCloseBookAdapter together with the "uid" argument; the cancel
 * button only dismisses. The hooks depend on one another: handleArguments fills closeList and uid,
 * and initData looks up the list and button views. Only after that can initView build the adapter
 * and initListener attach the click handler, since both read fields that initData sets.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.BaseDialogFragment;
import com.obdera.chinaacc.ebook.pad.bookshelf.adapter.PopCloseBookAdapter;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookResource;

import java.util.List;

public class CloseBookDialog extends BaseDialogFragment implements View.OnClickListener{

    private PopCloseBookAdapter adapter;
    private TextView cancelButton;
    private ListView bookList;
    private List<BookResource> closeList;
    private String uid;

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initView() {
        loadBookList();
    }

    @Override
    protected void initListener() {
        cancelButton.setOnClickListener(this);
    }

    /**
     * Needs bookList from initData and closeList and uid from handleArguments; each call builds a
     * fresh adapter that replaces any earlier one on the list.
     */
    private void loadBookList() {
        adapter = new PopCloseBookAdapter(getContext(), closeList, uid);
        bookList.setAdapter(adapter);
    }


    @Override
    protected void initData() {
        bookList = (ListView) findDialogView(R.id.clostbook_list);
        cancelButton = (TextView) findDialogView(R.id.cancel_btn);
    }

    @Override
    protected void handleArguments(Bundle arguments) {
        Bundle argument = this.getArguments();
        // Reads from getArguments() rather than the parameter; the entry must hold a serializable List of
        // BookResource, as the cast is unchecked.
        closeList = (List<BookResource>) argument.getSerializable("closeList");
        uid = argument.getString("uid");
    }

    @Override
    protected View createDialogContent() {

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so layout_* attributes on the layout's root are not applied
        // by this call.
        return inflater.inflate(R.layout.pop_closebook, null);
    }

    @Override
    protected int getDialogTheme() {
        return R.style.dialog;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is registered with this listener; any other id falls through
        // without dismissing.
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            default:
                break;
        }
    }
}
