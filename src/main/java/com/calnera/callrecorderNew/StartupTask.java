/*
 * Runs the app's startup load. On a background thread it reloads the recording files and call
 * details for Main.instance, then on the UI thread it refreshes the call and recording lists and
 * notifies Main. Main.setListsVisible is set true before the work and false after it. An exception
 * in either phase shows a toast and finishes Main.
 */
package com.calnera.callrecorderNew;

import android.os.AsyncTask;
import android.os.Process;

class StartupTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        try{
            //load phone recordings
            AppHelper.reloadRecordingFiles();
            AppHelper.refreshCallDetails(Main.instance);

        }catch (Exception ex){
            AppHelper.showToast(Main.instance, ex.getMessage());
            Main.instance.finish();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Main.setListsVisible(true);
    }

    @Override
    protected void onPostExecute(String result) {

        try{
            //set contact calls adapter
            CallListFragment.loadCalls(Main.instance);
            RecordingsListFragment.refreshCallList(Main.instance);
            //refresh call list adapter
            OutgoingCallListFragment.refreshList(Main.instance);
            RecordingsFragment.refreshCallList(Main.instance);

            // Called only after every list above has been refreshed.
            Main.notifyListsChanged();

            Main.setListsVisible(false);
        }catch (Exception ex){
            AppHelper.showToast(Main.instance, ex.getMessage());
            Main.instance.finish();
        }

    }
}
