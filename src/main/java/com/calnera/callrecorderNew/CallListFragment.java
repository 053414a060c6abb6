package com.calnera.callrecorderNew;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.calllist.CallListAdapter;
import app.calllist.CallRecord;
import calllog.NoteDialogs;

import java.util.ArrayList;

/**
 * Page 0 of Main: every recording. Like the other tabs, its list, adapter and selection are static
 * and shared by the static helpers.
 */
public class CallListFragment extends Fragment {

    public static ArrayList<CallRecord> calls = new ArrayList<CallRecord>();
    public static CallListAdapter adapter;
    public static ProgressBar progressBar;

    private static ListView listView;
    private static AppHelper utils;

    public static void openCall(CallRecord record) {
        new NoteDialogs().showAddNoteDialog(Main.instance, record);
    }

    public static void selectCall(Context context, int position) {
        adapter.toggleSelected(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && Main.instance.actionMode == null)
            Main.instance.actionMode = Main.instance.startSupportActionMode(Main.instance.actionCallback);
        else if (!hasCheckedItems && Main.instance.actionMode != null)
            Main.instance.actionMode.finish();

        if (Main.instance.actionMode != null)
            Main.instance.actionMode.setTitle(adapter.getSelectedCount() + "");
    }

    /**
     * Rebuilds calls from every entry of AppHelper.callDetails into a new adapter. Before
     * onCreateView has run, only the data and the subtitle are updated.
     */
    public static void loadCalls(final Context context) {
        if (adapter != null)
            adapter.clear();
        calls.clear();
        calls.addAll(AppHelper.callDetails.values());
        adapter = new CallListAdapter(context, R.layout.call_list_item, calls);

        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Outside action mode a tap opens the options; inside it toggles selection.
                    if (Main.instance.actionMode == null)
                        utils.showOptionsDialog(Main.instance, adapter.getRecord(position), position);
                    else
                        selectCall(context, position);
                    Main.setPlayerVisible(false);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    selectCall(context, position);
                    Main.setPlayerVisible(false);
                    return true;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE && adapter != null)
                        adapter.notifyDataSetChanged();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
        AppHelper.updateSubtitle(Main.instance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.call_fragment, container, false);
        utils = new AppHelper();
        listView = (ListView) rootView.findViewById(R.id.listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        loadCalls(getActivity());
        return rootView;
    }
}
