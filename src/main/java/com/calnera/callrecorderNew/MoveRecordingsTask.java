/*
 * Moves the recordings selected in the recycle bin back to the app folder on a background thread,
 * with a cancellable progress dialog. onPreExecute sizes the dialog to the selection.
 * doInBackground copies each selected file from the bin folder to the app folder, deletes the bin
 * copy and publishes progress, checking for cancellation before each item. Then onCancelled or
 * onPostExecute dismisses the dialog, finishes the action mode and reloads the recycle-bin list.
 */
package com.calnera.callrecorderNew;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Process;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;

import app.calllist.CallRecord;
import app.calllist.RecycleBinAdapter;

import java.io.File;
import java.io.IOException;

class MoveRecordingsTask extends AsyncTask<Void, CallRecord, String> {

    private RecycleBinActivity activity;
    private RecycleBinAdapter adapter;
    private SparseBooleanArray selection;
    private ProgressDialog progressDialog;
    private AppHelper utils;
    private ActionMode actionMode;
    /**
     * Holds this task so the dialog's listener, where this refers to the listener, can cancel it.
     */
    private MoveRecordingsTask self = null;

    MoveRecordingsTask(RecycleBinActivity act,
                       RecycleBinAdapter adapter, SparseBooleanArray selection,
                       AppHelper utils, ActionMode actionMode){

        activity = act;
        this.adapter = adapter;
        this.selection = selection;
        this.utils = utils;
        this.actionMode = actionMode;
        self = this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


        // Create a new ProgressDialog instance
        ProgressDialogFactory factory = new ProgressDialogFactory();
        progressDialog = factory.createProgressDialog(activity,
                ProgressDialog.STYLE_HORIZONTAL,
                activity.getResources().getString(R.string.cloud_please_wait));

        // The maximum counts every selection entry, including entries that are false or have no
        // record, so the bar can stop short of full.
        progressDialog.setMax(selection.size());
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The loop sees isCancelled before its next item and stops.
                self.cancel(true);
            }
        });

        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(CallRecord... values) {
        super.onProgressUpdate(values);
        // Advances one step for each moved file published from doInBackground.
        progressDialog.incrementProgressBy(1);

    }


    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the same cleanup is
        // repeated here.
        super.onCancelled();
        //stop here, refresh ui and remove progress bar
        progressDialog.dismiss();
        //end the action mode
        actionMode.finish();
        //refresh ui
        RecycleBinActivity.reloadList();
    }

    @Override
    protected String doInBackground(Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        synchronized(this){

            // Set before any file moves, so it stays set even if the move is cancelled or fails.
            Prefs.saveBoolean("load_calls_list", true);

            try
            {
                //move selected files to the appDir folder
                for (int i = (selection.size() -1); i >= 0; i--) {
                    // check if the task is still being executed
                    if(isCancelled()){
                        break;
                    }

                    // Entries are read last to first; keyAt gives the list position, and valueAt
                    // tells whether it is still selected.
                    CallRecord selected = adapter.getRecord(selection.keyAt(i));
                    if (selection.valueAt(i) && selected != null){
                        try{
                            File f = new File(selected.getFilePath());
                            // Existence is checked on the record's stored path, while the copy and
                            // delete use the bin folder plus the file name.
                            if (f.exists()) {

                                //copy to appDir
                                utils.copyFile(
                                        new File(AppHelper.binDir + "/" + selected.getFileName()),
                                        new File(AppHelper.appDir + "/" + selected.getFileName()));

                                //delete the file from binDir
                                new File(AppHelper.binDir + "/" + selected.getFileName()).delete();

                                //publish progress
                                publishProgress(selected);

                            }
                        }catch(IOException e) {
                            // A failed copy shows its message and the loop moves on; the bin file
                            // is kept because the delete comes only after a successful copy.
                            AppHelper.showToast(activity, e.getMessage());
                        }

                    }

                }
            }catch(Exception ex){
                // stop moving on any other error
            }

            return null;
        }

    }

    @Override
    protected void onPostExecute(String resource) {
        //remove the progress bar
        progressDialog.dismiss();
        //end the action mode
        actionMode.finish();
        //refresh ui
        RecycleBinActivity.reloadList();
    }
}
