/*
 * Deletes the recordings selected in a DeleteRecordingsActivity list on a background thread while
 * a horizontal progress dialog counts them. onPreExecute shows the dialog with a Cancel button
 * bound to this task. The worker removes each file and its calls_details row and publishes the
 * record; publishDeletedRecord then drops it from the adapter and advances the bar on the UI
 * thread. Whether the walk ends or is cancelled, the dialog is dismissed, the action mode finished
 * and the activity's list reloaded.
 */
package com.calnera.callrecorderNew;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Process;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;

import java.io.File;

import app.calllist.BinListAdapter;
import app.calllist.CallRecord;
import app.callrecords.RecordDatabase;

/*
*  Asynchronously delete recordings from storage
* */
class DeleteRecordingsTask extends AsyncTask{
    private SparseBooleanArray selected;
    private ProgressDialog progressDialog;
    private ActionMode actionMode;
    private DeleteRecordingsActivity activity;
    private BinListAdapter recordStore;
    private DeleteRecordingsTask self = null;
    DeleteRecordingsTask(DeleteRecordingsActivity activity, ActionMode actionMode, BinListAdapter recordStore, SparseBooleanArray selected){
        this.activity = activity;
        this.actionMode = actionMode;
        this.recordStore = recordStore;
        this.selected = selected;
        self = this;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialogFactory().createProgressDialog(activity,
                ProgressDialog.STYLE_HORIZONTAL, activity.getResources().getString(R.string.cloud_please_wait));
        // The maximum counts every selection entry, but only deleted files advance the bar, so it
        // stops short when an entry is false or its file is absent.
        progressDialog.setMax(selected.size());
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        self.cancel(true);
                    }
                });
        progressDialog.show();
    }

    protected String deleteSelectedRecordings(Void... voids){
        //urgent display priority for this thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        CallRecord call;
        try {
            // This needs Prefs to have been constructed, since its static editor is set only
            // there; a failure is caught below, and then nothing is deleted.
            Prefs.saveBoolean("load_calls_list", true);
            RecordDatabase db = new RecordDatabase(activity);
            //tracing down frm list end to begining
            for (int i=(selected.size())-1; i >= 0 && !isCancelled(); i--) {
                // Keys of a SparseBooleanArray are ascending list positions, so the walk runs from
                // the highest selected position to the lowest; entries whose value is false or
                // whose record is null are skipped.
                call = recordStore.getRecording(selected.keyAt(i));
                if (selected.valueAt(i) && call != null) {
                    //File's absolute path
                    File f = new File(call.getFilePath());
                    //Delete record
                    if(f.exists()) {
                        // The existence test uses the record's stored path, while the file removed
                        // is the one of that name in AppHelper.appDir; the row is removed either
                        // way, as the result of delete() is not checked.
                        new File(AppHelper.appDir + "/" + call.getFileName()).delete();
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
        DeleteRecordingsActivity.reloadRecordings();
    }

    protected void onDeletionFinished(String result) {
        progressDialog.dismiss();
        actionMode.finish();  // close the action mode
        DeleteRecordingsActivity.reloadRecordings();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteSelectedRecordings();
    }

    @Override
    protected void onPostExecute(Object s) {
        onDeletionFinished((String) s);
    }

    protected void publishDeletedRecord(CallRecord... call) {
        super.onProgressUpdate(call);
        recordStore.removeRecording(call[0]);
        progressDialog.incrementProgressBy(1);
    }
    @Override
    protected void onProgressUpdate(Object[] values) {
        publishDeletedRecord((CallRecord[])values);
    }
}
