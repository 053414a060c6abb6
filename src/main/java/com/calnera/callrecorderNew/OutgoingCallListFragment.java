/*
 * Shows outgoing call records in a list and turns taps into either an options dialog or a
 * multi-row selection. refreshList copies the non-incoming entries of AppHelper.callDetails into
 * calls, wraps them in a fresh CallListAdapter, and, once onCreateView has supplied the ListView,
 * attaches the adapter and its click, long-click and scroll listeners. Selection lives in the
 * adapter, and updateSelection keeps Main.instance.actionMode in step with the selected count.
 * onCreateView must create utils and find the views before it calls refreshList. On detach, the
 * fragment's child fragment manager field is set to null by reflection.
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

import app.calllist.CallListAdapter;
import app.calllist.CallRecord;
import calllog.NoteDialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * All state is static, so the list, its adapter and its selection are shared by every instance and
 * by the static helpers.
 */
public class OutgoingCallListFragment extends Fragment {

    /**
     * The same ArrayList object is kept across refreshes: refreshList clears and refills it rather
     * than replacing it.
     */
    public static ArrayList<CallRecord> calls = new ArrayList<CallRecord>();
    /**
     * Replaced on every refreshList and null until the first one, so findCall and updateSelection
     * need refreshList to have run first.
     */
    public static CallListAdapter adapter;
    public static ProgressBar progressBar;

    /**
     * Null until onCreateView, which is what makes refreshList skip the view wiring before then.
     */
    private static ListView listView;
    private static AppHelper utils;

    /**
     * Needs Main.instance to be set, because the add-note dialog is shown on it.
     */
    public static void openCall(CallRecord record){
        NoteDialogs n = new NoteDialogs();
        n.showAddNoteDialog(Main.instance, record);
    }

    public static void selectRow(Context context, int position){
        updateSelection(context, position);
    }

    /**
     * Finds the first adapter row whose date text and display name equal the given strings.
     * Returns null if none match.
     */
    private static CallRecord findCall(String dte, String number){
        CallRecord record = null;
        // Linear scan over the adapter rows, so if two rows share the same date text and name, the
        // first one wins.
        for (int i=0; i<adapter.getCount(); i++){
            if (adapter.getRecord(i).getDate().equals(dte) && adapter.getRecord(i).getDisplayName().equals(number)){
                record = adapter.getRecord(i);
                break;
            }
        }
        return record;
    }

    /**
     * Rebuilds calls from AppHelper.callDetails, keeping only outgoing records, and makes a new
     * adapter each time. Before onCreateView has run, listView is null, so only the data and the
     * subtitle are updated.
     */
    public static void refreshList(final Context context){

        // The previous adapter is emptied before a new one takes its place.
        if (adapter != null)
            adapter.clear();

        calls.clear();

        // calls follows the map's iteration order, and entries with isIncoming() true are dropped,
        // so two outgoing entries and one incoming entry give a list of two.
        for (Map.Entry<Date, CallRecord> entry : AppHelper.callDetails.entrySet()) {
            CallRecord call = entry.getValue();
            if (!call.isIncoming())
                calls.add(call);
        }

        // Selection is held by the adapter through toggleSelected and getSelectedCount, so every
        // refresh starts with no rows selected.
        adapter = new CallListAdapter(context, R.layout.call_list_item, calls);

        if (listView != null){

            // Each refresh sets the listeners again, and each set call replaces the previous
            // listener.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position,long id) {
                    // Outside action mode a tap opens the options for the tapped record. Inside
                    // action mode it toggles selection.
                    if (Main.instance.actionMode == null){
                        TextView dateTV = (TextView)view.findViewById(R.id.call_dated);
                        TextView numberTV = (TextView)view.findViewById(R.id.contactName);
                        // The record is found from the texts shown in the row, not from the
                        // position.
                        String dte = dateTV.getText().toString();
                        String number = numberTV.getText().toString();
                        CallRecord record = findCall(dte, number);
                        // When no row matches the shown texts, the tap only hides the player.
                        if (record != null)
                            utils.showOptionsDialog(Main.instance, record, position);
                    }else
                        updateSelection(context, position);

                    // Runs in both branches, so every tap hides the player.
                    Main.setPlayerVisible(false);
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    updateSelection(context,position);
                    Main.setPlayerVisible(false);
                    // Returning true consumes the long press, so no onItemClick follows it for the
                    // same gesture.
                    return true;
                }
            });


            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Rows are redrawn only when scrolling stops, and onScroll does nothing.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

        }

        // Runs even when listView is null, so the subtitle follows the data before the view
        // exists.
        AppHelper.updateSubtitle(Main.instance);
    }


    /**
     * The first selected row starts the action mode, and clearing the last selected row ends it.
     * While it is active its title shows the count, for example "3".
     */
    private static void updateSelection(Context context, int position) {
        // The row is toggled before counting. With nothing selected, tapping row 4 gives a count
        // of 1, starts the action mode and sets its title to "1"; tapping row 4 again gives 0 and
        // finishes the mode.
        adapter.toggleSelected(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && Main.instance.actionMode == null)
            // there are some selected items, start the actionMode
            Main.instance.actionMode = Main.instance.startSupportActionMode(Main.instance.actionCallback);
        else if (!hasCheckedItems && Main.instance.actionMode != null)
            // there no selected items, finish the actionMode
            Main.instance.actionMode.finish();

        // The title is set whenever a mode exists, so adding a second or third row updates the
        // count without starting a new mode.
        if (Main.instance.actionMode != null){
            Main.instance.actionMode.setTitle(adapter.getSelectedCount()+"");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.call_fragment, container, false);

        // Created before refreshList, because the click handler uses it.
        utils = new AppHelper();

        listView = (ListView)rootView.findViewById(R.id.listView);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        // The activity is the Context the listeners capture and pass to updateSelection.
        refreshList(getActivity());

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A missing or inaccessible field is rethrown unchecked, so the failure shows up here
        // instead of being ignored.
        try {
            // Looks up the private mChildFragmentManager field on the support Fragment class and
            // sets it to null on this instance.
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
        super.onResume();
    }

}
