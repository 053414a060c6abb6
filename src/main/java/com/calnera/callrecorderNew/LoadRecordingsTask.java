/*
 * Builds the list of call recordings for DeleteRecordingsActivity on a background thread and
 * attaches it to the list view once done. loadRecordingFiles scans AppHelper.appDir and keys each
 * recording file by the date in its name in a newest-first map. It turns every entry into a
 * CallRecord, taken from the calls_details table when a row exists and otherwise assembled from
 * the file name, contacts and the media file. onPreExecute shows the progress bar, and
 * onLoadFinished sets the adapter, wires clicks to the activity's selection and hides the bar.
 */
package com.calnera.callrecorderNew;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import app.calllist.BinListAdapter;
import app.calllist.CallRecord;
import app.callrecords.DatabaseManager;
import app.callrecords.RecordDatabase;

class LoadRecordingsTask extends AsyncTask{

    private DeleteRecordingsActivity activity;
    private BinListAdapter adapter;
    private AppHelper utils;
    private Drawable incomingIcon, outgoingIcon;
    /**
     * The list this task appends to, in newest-first order; it is not cleared here, so a second
     * run adds to what is already there.
     */
    private ArrayList<CallRecord> calls;
    private ProgressBar progressBar;
    private ListView listView;
    public LoadRecordingsTask(DeleteRecordingsActivity deleteRecordingsActivity, AppHelper appHelper,
                              ProgressBar loadingProgress, Drawable incomingIcon, Drawable outgoingIcon,
                              ArrayList<CallRecord> recordingsList, ListView recordingsListView,
                              BinListAdapter adapter){
        activity = deleteRecordingsActivity;
        utils = appHelper;
        progressBar = loadingProgress;
        this.incomingIcon = incomingIcon;
        this.outgoingIcon = outgoingIcon;
        calls = recordingsList;
        listView = recordingsListView;
        this.adapter = adapter;
    }

    /*
    * Loading the recording files and populating the list with details
    * */
    private void loadRecordingFiles(){
        Drawable icon;
        try {
            // The folder is created if absent; if listing it still fails, listFiles returns null,
            // the loop below throws, and the catch at the end hides the progress bar.
            File root = new File(AppHelper.appDir);
            if (!root.exists()) {
                root.mkdir();
            }
            //read
            File[] files = root.listFiles();
            // Create a TreeMap sorted by the key
            Map<Date, File> map = new TreeMap<Date, File>(new Comparator() {
                // Return inverted result to get descending order
                public int compare(Object o1, Object o2) {
                    // Comparing B to A reverses natural order: for an earlier time A and a later
                    // time B the result is positive, so the later file comes first.
                    return compareDatesDescending((Date)o1, (Date)o2);
                }
                public int compareDatesDescending(Date timeA, Date timeB) {
                    return timeB.compareTo(timeA);
                }
            });
            // Populate the map using the date parsed from the file name as the key
            for (File f : files) {
              if (f.isFile() && utils.isCallRecording(f)) {
                  // Two files whose names give the same time share one key, so only the one listed
                  // last is kept.
                  Date date = AppHelper.parseDateFromFileName(f.toString());
                  // A name whose date can't be read has no key, and is left out.
                  if (date != null)
                      map.put(date, f);
              }
            }
            // With nothing to show, the database is never opened; onPostExecute still sets the
            // adapter and hides the bar.
            if(map.size() < 1) return;
            RecordDatabase db = new RecordDatabase(activity);
            // One reference is held over the loop, so its lookups share one open database.
            DatabaseManager.getInstance().openDatabase();
            //retrieving the sorted map and creating list objects of CallRecords
            for(Map.Entry<Date, File> entry : map.entrySet()) {
                String cFilePath = entry.getValue().toString();
                // Each file has its own catch, so one that fails to load is left out and the rest
                // still load.
                try {
                    File f = new File(cFilePath);
                    // For a stored row only path, direction and icon are set from the file; every
                    // other field stays as read from the table.
                    CallRecord call = db.getCallRecord("calls_details", f.getName());
                    if (call != null) {
                        // "INCOMING" anywhere in the name, in any case, marks the call
                        // incoming.
                        boolean incoming = f.getName().toUpperCase().contains("INCOMING");
                        if (incoming) {
                            icon = incomingIcon;
                        } else {
                            icon = outgoingIcon;
                        }
                        call.setFilePath(f.toString());
                        call.setIncoming(incoming);
                        call.setIcon(icon);
                    } else {
                        call = new CallRecord();
                        String filename = f.getName();
                        String phone = AppHelper.extractPhoneNumber(filename);
                        String name = AppHelper.lookupContactName(activity, phone);
                        // If the name isn't in contacts, use the phone #
                        if (name == null || name.equalsIgnoreCase("")) {
                            name = phone;
                        }
                        phone = AppHelper.extractPhoneNumber(filename);
                        boolean incoming = filename.toUpperCase().contains("INCOMING");
                        if (incoming) {
                            icon = incomingIcon;
                        } else {
                            icon = outgoingIcon;
                        }
                        // The shown date comes from the map key, that is, the time parsed from the
                        // file name.
                        String date = AppHelper.formatDate(entry.getKey());
                        call.setFileName(filename);
                        call.setFilePath(f.toString());
                        call.setDisplayName(name);
                        call.setPhoneNumber(phone);
                        call.setIcon(icon);
                        call.setDate(date);
                        call.setIncoming(incoming);
                        String duration = "00:00:00", filesize = "0Kb";
                        try {
                            // MediaPlayer.create returns null when the file can't be opened, so
                            // the next call throws and the catch keeps "00:00:00". Duration is in
                            // milliseconds: 125400 becomes 125 seconds before formatting.
                            MediaPlayer player = MediaPlayer.create(activity, Uri.parse(f.toString()));
                            //in seconds
                            int seconds = player.getDuration() / 1000;
                            player.release();
                            duration = AppHelper.formatDuration(seconds);
                        } catch (Exception ignored) {

                        }
                        try {
                            filesize = AppHelper.formatFileSize(f.length());
                        } catch (Exception ignored) {

                        }
                        call.setDuration(duration);
                        call.setFileSize(filesize);
                    }
                    //adding to list
                    calls.add(call);
                } catch (Exception ignored){

                }
            }
            DatabaseManager.getInstance().closeDatabase();

        } catch (Exception e) {
            // Reached for failures outside each file's own catch; the bar is hidden on the UI
            // thread, and any records already added stay in the list.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                }
            });
        }
    }

    protected String loadInBackground(Void... voids){
        //urgent display priority for this thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // Runs at urgent display priority; the result is always null.
        loadRecordingFiles();
        return null;
    }

    protected void onLoadFinished(String result) {
        listView.setAdapter(adapter);
        // A tap and a long press both just toggle the row's selection in the activity.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                    DeleteRecordingsActivity.updateSelection(position);
                    return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    DeleteRecordingsActivity.updateSelection(position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && adapter != null) {
                    // Redraws the rows once scrolling stops.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() { //before doInBackground
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {//after doInBackground
        onLoadFinished((String) result);
    }
}
