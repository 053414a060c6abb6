/*
 * Fills the recycle-bin list from the call-recording files in the bin folder on a background
 * thread. loadCallFiles sorts the files newest first by the date in their names, then looks up
 * each one in the database by file name. A known row gets its path, direction icon and possibly a
 * contact name refreshed; an unknown file gets a new row built from its name, duration and size.
 * Each resulting record is appended to the shared records list. onPostExecute then attaches the
 * adapter, wires clicks to RecycleBinActivity.updateSelection and hides the progress bar that
 * onPreExecute showed.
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

import app.calllist.CallRecord;
import app.calllist.RecycleBinAdapter;
import app.callrecords.DatabaseManager;
import app.callrecords.RecordDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

class LoadRecordsTask extends AsyncTask<Void, Void, String> {

    private RecycleBinActivity activity;
    private AppHelper utils;
    private ProgressBar progressBar;
    private Drawable incomingIcon;
    private Drawable outgoingIcon;
    /**
     * Filled on the background thread, one entry per file that loaded without an exception.
     */
    private ArrayList<CallRecord> records;
    private ListView listView;
    private RecycleBinAdapter adapter;

    public LoadRecordsTask(RecycleBinActivity activity,
                           AppHelper utils, ProgressBar progressBar,
                           Drawable incomingIcon, Drawable outgoingIcon,
                           ArrayList<CallRecord> records, ListView listView,
                           RecycleBinAdapter adapter) {
        this.activity = activity;
        this.utils = utils;
        this.progressBar = progressBar;
        this.incomingIcon = incomingIcon;
        this.outgoingIcon = outgoingIcon;
        this.records = records;
        this.listView = listView;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown on the UI thread before loading; hidden again in onPostExecute or by the failure
        // path in loadCallFiles.
        progressBar.setVisibility(View.VISIBLE);
    }




    private void loadCallFiles() {

        try{
            // get all files in the recycle bin directory
            File binFolder = new File(AppHelper.binDir);
            // Creates the folder when it is absent; if listing still returns null, the loop below
            // throws and the outer catch hides the progress bar.
            if (!binFolder.exists())
                binFolder.mkdir();

            File[] binFiles = binFolder.listFiles();

            // create map for files, newest first
            Map<Date, File> callFiles = new TreeMap<Date, File>(new Comparator(){
                // Reversed comparison makes the TreeMap iterate newest first: with date1 earlier
                // than date2 the result is positive, so date1 sorts after date2.
                public int compareDates(Date date1, Date date2) {
                    return date2.compareTo(date1);
                }

                public int compare(Object o1, Object o2) {
                    return compareDates((Date) o1, (Date) o2);
                }
            });

            // group the call recording files into a map, sorted by date
            for (File f : binFiles)
                if (f.isFile() && utils.isCallRecording(f)) {
                    // Files whose names give the same date share one key, so put keeps only the
                    // last one listed.
                    Date date = AppHelper.parseDateFromFileName(f.toString());
                    // A name whose date can't be read has no key, and is left out.
                    if (date != null)
                        callFiles.put(date, f);
                }

            // With no dated recordings the database is never opened, and onPostExecute still runs
            // with an empty list.
            if (callFiles.size() < 1)
                return;

            final RecordDatabase db = new RecordDatabase(activity);

            // One reference is held over the loop, so its lookups share one open database.
            DatabaseManager.getInstance().openDatabase();
            for (Map.Entry<Date, File> entry : callFiles.entrySet()) {
                String path = entry.getValue().toString();
                // Each file has its own try, so a failure on one file skips only that record and
                // the rest keep loading.
                try{
                    File file = new File(path);
                    //check whether the call record exists in the db
                    CallRecord recording = db.getCallRecord("calls_details", file.getName());

                    // For an existing row, only the path, direction and icon are set here; the
                    // stored name, date, duration and size are kept.
                    if (recording != null){
                        //check icon to use
                        Drawable icon;
                        boolean incoming = false;
                        // A name containing "INCOMING" in any case counts as incoming and is
                        // stored as such. Every other name counts as outgoing.
                        if (file.getName().toUpperCase().contains("INCOMING")){
                            icon = incomingIcon;
                            incoming = true;
                        }
                        else
                            icon = outgoingIcon;
                        recording.setFilePath(file.toString());
                        recording.setIncoming(incoming);
                        recording.setIcon(icon);

                        // A display name equal to the number, ignoring case, means no contact name
                        // was found when the row was made. The lookup is retried, and a found name
                        // is written back to the row, so later loads skip this step.
                        if (recording.getDisplayName().equalsIgnoreCase(recording.getPhoneNumber())){
                            String contactName = AppHelper.lookupContactName(activity, recording.getPhoneNumber());
                            if (contactName != null && !contactName.equalsIgnoreCase("")){
                                recording.setDisplayName(contactName);
                                db.updateContactName("calls_details", recording.getFileName(), contactName);
                            }
                        }


                    }else{
                        //create a new row and insert to db
                        recording = new CallRecord();
                        String fileName = file.getName();

                        // Display name and phone number both start as what extractPhoneNumber
                        // reads from the file name; only the display name is replaced, and only by
                        // a non-empty contact name.
                        String displayName = AppHelper.extractPhoneNumber(fileName);
                        String contactName = AppHelper.lookupContactName(activity, displayName);
                        if (contactName != null && !contactName.equalsIgnoreCase(""))
                            displayName = contactName;

                        String phoneNumber = AppHelper.extractPhoneNumber(fileName);

                        //check icon to use
                        Drawable icon;
                        boolean incoming = false;
                        // Same direction rule as for rows already in the database.
                        if (fileName.toUpperCase().contains("INCOMING")){
                            icon = incomingIcon;
                            incoming = true;
                        }
                        else
                            icon = outgoingIcon;

                        // The date comes from the map key, which was read from the file name.
                        String date = AppHelper.formatDate(entry.getKey());

                        recording.setFileName(fileName);
                        recording.setFilePath(file.toString());
                        recording.setDisplayName(displayName);
                        recording.setPhoneNumber(phoneNumber);
                        recording.setIcon(icon);
                        recording.setDate(date);
                        recording.setIncoming(incoming);

                        // The default is kept when the player can't be created or read.
                        // getDuration gives milliseconds, so 125900 becomes 125 seconds by integer
                        // division before formatting.
                        String strDuration = "00:00:00";
                        try {
                            MediaPlayer mp = MediaPlayer.create(activity, Uri.parse(file.toString()));
                            int duration = mp.getDuration();
                            mp.release();
                            strDuration = AppHelper.formatDuration(duration / 1000);
                        } catch (Exception e) {
                            // keep the default duration
                        }

                        String strSize = "0Kb";
                        try {
                            //get file size
                            long fileSize = file.length();
                            strSize = AppHelper.formatFileSize(fileSize);
                        } catch (Exception e) {
                            // keep the default size
                        }

                        recording.setDuration(strDuration);
                        recording.setFileSize(strSize);

                        // Inserted before the record is listed, so the next load finds this file
                        // and takes the existing-row branch.
                        db.insertCallRecord("calls_details", recording);
                    }

                    records.add(recording);
                }catch (Exception ex){
                    // skip this file
                }

            }
            // Matches the single openDatabase call made before the loop.
            DatabaseManager.getInstance().closeDatabase();

        }catch (Exception ex){
            // loading failed, hide the progress bar
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }


    }




    @Override
    protected String doInBackground(Void... params) {
        // Raises this worker thread's priority for the whole load.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        loadCallFiles();
        return null;
    }

    @Override
    protected void onPostExecute(String resource) {

        // The adapter is attached only after the background load has filled records.
        listView.setAdapter(adapter);

        // Long press and plain click both pass the position to RecycleBinActivity.updateSelection;
        // returning true marks the long press as handled, so no click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RecycleBinActivity.updateSelection(position);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecycleBinActivity.updateSelection(position);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The list is redrawn only when scrolling stops, not on every scroll step.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        progressBar.setVisibility(View.GONE);

    }


}
