package com.calnera.callrecorderNew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.calllist.BinListAdapter;
import app.calllist.CallRecord;

import java.util.ArrayList;

/**
 * The recycle bin screen's twin over the recordings folder: search, multi-select and delete for
 * good. All list state is static and reached through instance, so the static methods require
 * onCreate to have run first.
 */
public class DeleteRecordingsActivity extends AppCompatActivity {
    private static ArrayList<CallRecord> items = new ArrayList<>();
    private static BinListAdapter adapter;
    private static AppHelper utils;
    private static ProgressBar progressBar;
    private static ListView listView;
    private static Drawable incomingIcon;
    private static Drawable outgoingIcon;
    private static LoadRecordingsTask loadTask;
    private static DeleteRecordingsTask deleteTask;
    public static DeleteRecordingsActivity instance;
    public static ActionMode actionMode;

    public static void toggleItem(int position) {
        updateSelection(position);
    }

    /**
     * The first selected row opens the action bar and the last one deselected ends it; its title
     * is the "selected" text with the count.
     */
    public static void updateSelection(int position) {
        adapter.toggleItem(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null) {
            actionMode = instance.startSupportActionMode(actionModeCallback);
        } else if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(instance.getResources().getString(R.string.selected) + adapter.getSelectedCount());
        }
    }

    public static ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
            // The task gets the selection array itself, so it is read before the mode ends.
            final SparseBooleanArray selected = adapter.getCheckedItems();
            switch (menuItem.getItemId()) {
                case R.id.action_delete:
                    DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                deleteTask = new DeleteRecordingsTask(instance, mode, adapter, selected);
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                mode.finish();
                            }
                        }
                    };
                    AlertDialog dialog = new AlertDialog.Builder(instance)
                            .setTitle(instance.getResources().getString(R.string.delete))
                            .setMessage(String.format(instance.getResources().getString(R.string.delete_confirm_fmt), adapter.getSelectedCount()))
                            .setPositiveButton(instance.getResources().getString(R.string.delete), confirmDialogListener)
                            .setNegativeButton(instance.getResources().getString(android.R.string.cancel), confirmDialogListener)
                            .create();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
                    }
                    dialog.show();
                    return true;
                case R.id.action_select_all:
                    adapter.selectAll(true);
                    actionMode.setTitle(instance.getResources().getString(R.string.selected) + adapter.getSelectedCount());
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            actionMode = null;
        }
    };

    /**
     * Safe to call from background threads: the work is posted to the UI thread.
     */
    public static void reloadRecordings() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionMode != null)
                    actionMode.finish();
                progressBar.setVisibility(View.VISIBLE);
                if (adapter != null)
                    adapter.clear();
                // A load still running from an earlier reload is cancelled, so it doesn't show its
                // list, and fills a list of its own.
                utils.cancelTask(loadTask);
                items = new ArrayList<>();
                adapter = new BinListAdapter(instance, R.layout.bin_list_item, items);
                loadTask = new LoadRecordingsTask(instance, utils, progressBar, incomingIcon, outgoingIcon, items, listView, adapter);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bin_activity);
        instance = this;
        utils = new AppHelper();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        incomingIcon = getResources().getDrawable(R.drawable.action_incoming);
        outgoingIcon = getResources().getDrawable(R.drawable.action_outgoing);
        reloadRecordings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        new ListSearch() {
            @Override
            Filterable list() {
                return adapter;
            }
        }.attach(menu.findItem(R.id.search));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        utils.cancelTask(loadTask);
        utils.cancelTask(deleteTask);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        CallRecorderApplication.setDeleteScreenOpen();
    }

    @Override
    public void onPause() {
        super.onPause();
        CallRecorderApplication.clearDeleteScreenOpen();
    }
}
