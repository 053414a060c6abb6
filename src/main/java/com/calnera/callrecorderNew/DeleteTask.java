/*
 * Removes the recordings selected in RecycleBinActivity, working through the selection on a
 * background thread under a horizontal progress dialog. Each file found is deleted from
 * AppHelper.binDir and its calls_details row removed. The record is then published so
 * publishDeletedRecord can take it out of the RecycleBinAdapter and advance the bar on the UI
 * thread. The dialog's Cancel button cancels the task; after either cancellation or completion the
 * dialog is dismissed, the action mode finished and RecycleBinActivity.reloadList called.
 */
package com.calnera.callrecorderNew;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Process;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;

import java.io.File;

import app.calllist.CallRecord;
import app.calllist.RecycleBinAdapter;
import app.callrecords.RecordDatabase;

/*
*  Asynchronously delete recordings from recycle bin
* */
class DeleteTask extends AsyncTask{
    private SparseBooleanArray selected;
    private ProgressDialog progressDialog;
    private ActionMode actionMode;
    private RecycleBinActivity activity;
    private RecycleBinAdapter recycleBinAdapter;
    private DeleteTask self = null;
    DeleteTask(RecycleBinActivity recycleBinActivity, RecycleBinAdapter adapter,
               SparseBooleanArray selectedItems, ActionMode mode){
        activity = recycleBinActivity;
        recycleBinAdapter = adapter;
        selected = selectedItems;
        actionMode = mode;
        self = this;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialogFactory().createProgressDialog(activity,
                ProgressDialog.STYLE_HORIZONTAL, activity.getResources().getString(R.string.cloud_please_wait));
        progressDialog.setMax(selected.size());
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) may interrupt the worker; the loop stops at its next
                        // isCancelled check, and onCancelled runs in place of onPostExecute.
                        self.cancel(true);
                    }
                });
        progressDialog.show();
    }

    protected String deleteRecycledRecordings(Void... voids){
        //urgent display priority for this thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // Unlike the other deletion task, this write sits outside the try, so if Prefs was never
        // constructed it throws here before the walk starts.
        Prefs.saveBoolean("load_calls_list", true);
        CallRecord call;
        try {
            // The walk goes from the last selection entry to the first, which for a
            // SparseBooleanArray means from the highest position down; false entries, null records
            // and absent files are passed over without moving the bar.
            RecordDatabase db = new RecordDatabase(activity);
            //tracing down frm list end to begining
            for (int i=(selected.size())-1; i >= 0 && !isCancelled(); i--) {
                //getting the item using key
                call = recycleBinAdapter.getRecord(selected.keyAt(i));
                //delete if its selected
                if (selected.valueAt(i) && call != null) {
                    //File's absolute path
                    File f = new File(call.getFilePath());
                    //Delete the file if exists
                    if(f.exists()) {
                        // The file deleted is the bin copy named after the record, not the stored
                        // path tested just above; the database row is removed whatever delete()
                        // returns.
                        new File(AppHelper.binDir + "/" + call.getFileName()).delete();
                        db.deleteRecordByFileName("calls_details", call.getFileName());
                        publishProgress(new CallRecord[]{call});
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
        actionMode.finish();  // close the action mode
        RecycleBinActivity.reloadList();
    }

    protected void onDeletionFinished(String result) {
        progressDialog.dismiss();
        actionMode.finish();  // close the action mode
        RecycleBinActivity.reloadList();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteRecycledRecordings();
    }

    @Override
    protected void onPostExecute(Object s) {
        onDeletionFinished((String) s);
    }

    protected void publishDeletedRecord(CallRecord... call) {
        super.onProgressUpdate(call);
        // Only the first element is read; the worker always publishes a single record.
        recycleBinAdapter.removeRecord(call[0]);
        progressDialog.incrementProgressBy(1);
    }
    @Override
    protected void onProgressUpdate(Object[] values) {
        publishDeletedRecord((CallRecord[])values);
    }
}
