/*
 * Lets the user pick one or more majors from the local database while keeping at least one
 * selected. onViewCreated restores the saved code list from AppSettings JSON, then loads the
 * majors on a worker thread and posts message 40. The handler takes that message on the main
 * thread and builds the adapter in showMajors. Each item click toggles that major's code in
 * selectedCodes, refreshes the list and writes the whole list back to AppSettings as JSON, so the
 * selection survives restarts.
 */
package com.obdera.chinaacc.ebook.pad.app.ui.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.adapter.MajorSelectAdapter;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.entity.LeadMajor;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MajorSelectFragment extends Fragment implements
        AdapterView.OnItemClickListener {
    private View view;
    private TextView titleView;
    private ListView listView;
    private List<LeadMajor> majors;
    // view适配器
    private MajorSelectAdapter adapter;

    private LeadMajor currentMajor;

    private MajorDao majorDao;

    /**
     * Ids of the majors currently ticked. The same list is handed to the adapter and saved as a
     * JSON array after every change.
     */
    private ArrayList<String> selectedCodes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_select_major, container,
                false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedCodes = new ArrayList<String>();
        String codesJson = AppSettings.getInstance().getMajorSelectIdList();
        // A missing setting or the stored text "null" leaves the list empty, so nothing starts
        // ticked.
        if (StringUtils.isNotEmpty(codesJson) && !"null".equals(codesJson)) {
            Gson gson = new Gson();
            // 把json字符串通过gson的fromJson方法转换成list对象
            List<String> ids =  gson.fromJson(codesJson,  new TypeToken<List<String>>(){}.getType());
            // Gson builds an ArrayList for a List target type, so this cast holds for parsed
            // arrays.
            selectedCodes = (ArrayList<String>) ids;
        }

        titleView = (TextView) view.findViewById(R.id.head_title);
        View head_left = view.findViewById(R.id.head_left);
        head_left.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.select_major_list);
        titleView.setText("");
        majorDao = new MajorDao(getContext());
        // Loads only when no majors are held yet. The query runs off the main thread, and the
        // result is handed back through the handler.
        if (majors == null || majors.isEmpty()) {
            new Thread() {
                @Override
                public void run() {
                    majors = majorDao.getMajors();
                    handler.sendEmptyMessage(40);
                }
            }.start();
        }
        listView.setOnItemClickListener(this);
    }

    /**
     * 专业数据返回，显示专业列表
     */
    private void showMajors() {
        // The adapter is created only once and later calls do nothing. An empty or missing result
        // shows an error toast instead.
        if (adapter == null) {
            if (majors != null && majors.size() > 0) {
                adapter = new MajorSelectAdapter(getContext(), majors);

                adapter.setSelectedCodes(selectedCodes);
                listView.setAdapter(adapter);
            } else {
                AppUtils.showResToast(getContext(), R.drawable.tips_error,
                        R.string.booklead_no_major);
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long l) {

        String code = majors.get(position).getMajorId();
        // 处理多选框状态
        if (selectedCodes.size() == 1) {
            if (code.equals(selectedCodes.get(0))) {
                Toast.makeText(getActivity(), "至少选择一个辅导", Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (selectedCodes.contains(code)) {
                    selectedCodes.remove(code);
                } else {
                    selectedCodes.add(code);
                }
            }

        } else {
            if (selectedCodes.contains(code)) {
                selectedCodes.remove(code);
            } else {
                selectedCodes.add(code);
            }
        }
        adapter.setSelectedCodes(selectedCodes);
        adapter.notifyDataSetChanged();


        Gson gson = new Gson();
        // For example, [A, B] is stored as ["A","B"], which replaces the previously saved list.
        String codesJson = gson.toJson(selectedCodes);
        Logger.log("SelectMajorFragment", codesJson);
        AppSettings.getInstance().setMajorSelectIdList(codesJson);

        // 获取当前专业
        if (currentMajor == null) {
            currentMajor = new LeadMajor();
        }
        currentMajor = majors.get(position);
    }

    /**
     * The handler is created on the thread that builds the fragment, so messages posted from the
     * loader thread run showMajors on that thread, where the views can be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 40:
                    showMajors();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
}
