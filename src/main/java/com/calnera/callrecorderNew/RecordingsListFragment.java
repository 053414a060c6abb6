/*
 * Lists the incoming calls from AppHelper.callDetails, and turns taps into an options dialog or
 * action-mode selection in the main activity. Its list view, adapter, call list and progress bar
 * are static, so refreshCallList can rebuild the list from outside the fragment and rebind
 * listeners to the view that onCreateView created last. updateSelection keeps
 * Main.instance.actionMode open while the adapter has selected rows, and titles it with their
 * count.
 */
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
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import app.calllist.CallListAdapter;
import app.calllist.CallRecord;
import calllog.NoteDialogs;

public class RecordingsListFragment extends Fragment {
    private static ListView listView;
    public static CallListAdapter adapter;
    /**
     * Static and shared by all instances; each refreshCallList clears and refills it.
     */
    public static ArrayList<CallRecord> calls = new ArrayList<CallRecord>();
    public static ProgressBar progressBar;
    private static AppHelper utils;
    /**
     * Shows the note dialog for a call over the main activity.
     */
    public static void showCallDetails(CallRecord call){
        NoteDialogs annotation = new NoteDialogs();
        annotation.showAddNoteDialog(Main.instance,call);
    }
    /**
     * Unlike the important-calls fragment, this toggles selection for any call without checking
     * it.
     */
    public static void onCallSelected(Context context, int selectedItem){
        updateSelection(context, selectedItem);
    }

    /**
     * Finds the call by the date and name texts shown in a row; with two calls sharing both, the
     * first in the adapter is returned, and null means none matched.
     */
    private static CallRecord findCall(String date, String dName){
        for(int i=0; i <adapter.getCount(); i++){
            if(adapter.getRecord(i).getDate().equals(date) && adapter.getRecord(i).getDisplayName().equals(dName))
                return adapter.getRecord(i);
        }
        return null;
    }

    /**
     * Rebuilds the list from AppHelper.callDetails, keeping only incoming calls. Listeners attach
     * only once listView exists; before that, only the adapter is replaced.
     */
    public static void refreshCallList(final Context context){
        if(adapter!=null) adapter.clear();
        calls.clear();
        CallRecord call;
        // Calls keep the iteration order of the callDetails map.
        for(Map.Entry<Date, CallRecord> entry : AppHelper.callDetails.entrySet()) {
            call = entry.getValue();
            if (call.isIncoming()) {
                calls.add(call);
            }
        }

        adapter = new CallListAdapter(context, R.layout.call_list_item, calls);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Outside action mode, a tap opens the options dialog for the matching
                        // call, and nothing opens if no call matches; in action mode, a tap
                        // toggles selection.
                        if (Main.instance.actionMode == null) {
                            TextView dateTV = (TextView) view.findViewById(R.id.call_dated);
                            TextView nameTV = (TextView) view.findViewById(R.id.contactName);
                            String date = dateTV.getText().toString();
                            String dName = nameTV.getText().toString();
                            CallRecord callRecord = findCall(date, dName);
                            if (callRecord != null)
                                utils.showOptionsDialog(Main.instance, callRecord, position);
                        } else {
                            updateSelection(context, position);
                        }
                        // Every tap hides the player, whichever branch ran.
                        Main.setPlayerVisible(false);
                    }
                });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press always toggles selection and consumes the event by returning
                    // true.
                    updateSelection(context, position);
                    Main.setPlayerVisible(false);
                    return true;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Redraws the rows once scrolling stops.
                    if (scrollState == SCROLL_STATE_IDLE && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        AppHelper.updateSubtitle(Main.instance);
    }
    /**
     * actionMode is created when the count turns nonzero and none is open, and finish() is called on it
     * when the count drops to zero. A non-null actionMode then gets the count as text, e.g. "3".
     */
    private static void updateSelection(Context context, int item){
        adapter.toggleSelected(item);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if(hasCheckedItems && Main.instance.actionMode == null){
            // The mode started here is stored on Main, the same field the important-calls fragment
            // reads and writes.
            Main.instance.actionMode = Main.instance.startSupportActionMode(Main.instance.actionCallback);
        }
        else if(!hasCheckedItems && Main.instance.actionMode != null){
            Main.instance.actionMode.finish();
        }
        if(Main.instance.actionMode != null){
            Main.instance.actionMode.setTitle(""+adapter.getSelectedCount());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_fragment, container, false);
        utils = new AppHelper();
        // Each onCreateView replaces these static views, so listeners and refreshCallList act on
        // the most recent one.
        listView = (ListView)v.findViewById(R.id.listView);
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        refreshCallList(getActivity());
        return v;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears field "mChildFragmentManager" by reflection. If the field is absent, the RuntimeException
            // propagates to the caller.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public void onResume() {
        // Unlike the important-calls fragment, resuming here does not check the legal flag or
        // reload calls.
        super.onResume();
    }
}
