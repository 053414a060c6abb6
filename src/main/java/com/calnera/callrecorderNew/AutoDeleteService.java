/*
 * Deletes recordings older than the "autoDeleteDays" preference (default 10) on a separate thread,
 * skipping any file listed in the "important" table. Each old file is either copied into
 * AppHelper.binDir and then deleted, or deleted together with its "calls_details" row. The dates
 * of deleted files are afterwards removed from AppHelper.recordingFiles and callDetails. The
 * "load_calls_list" flag is set, and each screen that reports itself open is reloaded.
 */
package com.calnera.callrecorderNew;

import android.app.IntentService;
import android.content.Intent;

import app.callrecords.RecordDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class AutoDeleteService extends IntentService {
	/**
	 * Assigned in onHandleIntent before the worker thread starts, and used by deleteIfOld for
	 * copyFile.
	 */
	private static AppHelper storage;
	
	public AutoDeleteService() {
		super("AutoDeleteService");
	}
	
	/**
	 * Divides each epoch time by 86,400,000 ms, truncates, then subtracts; abs makes argument
	 * order irrelevant. For example, two local midnights ten days apart give 10.
	 */
	private int daysBetween(Date d1, Date d2) {
	    return Math.abs((int)(d2.getTime() / (1000 * 60 * 60 * 24)) - (int)(d1.getTime() / (1000 * 60 * 60 * 24)));
    }
	
	/**
	 * Uses the default Calendar time zone, so the result is local midnight of the given day.
	 */
	private Date startOfDay(Date date) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(date.getTime());
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    return cal.getTime();
	}
	
	private void deleteOldRecordings(){
		if(Prefs.getBoolean("autoDeleteRecordings", false)){
			AppHelper.reloadRecordingFiles();
			TreeMap<Date, File> recordings = AppHelper.recordingFiles;
			if(recordings != null){
				ArrayList<Date> removeList = new ArrayList<Date>();
				// Removals are gathered into removeList and applied after the loop. Removing from
				// the TreeMap while iterating its entrySet would throw
				// ConcurrentModificationException.
				if(recordings != null && recordings.size() >= 1){
					for(Map.Entry<Date, File> entry : recordings.entrySet()){
						deleteIfOld(entry.getKey(), entry.getValue(), removeList);
					}
					// Set whenever the map is non-empty, even if nothing was deleted.
					Prefs.saveBoolean("load_calls_list", true);
					Iterator<Date> removeIt = removeList.iterator();
					while (removeIt.hasNext()) {
						Date item = removeIt.next();
						if(AppHelper.recordingFiles != null)
							AppHelper.recordingFiles.remove(item);
						if(AppHelper.callDetails != null)
							AppHelper.callDetails.remove(item);
					}
					if(CallRecorderApplication.isForeground())
						Main.refreshAllLists();
					if(CallRecorderApplication.isRecycleBinOpen())
						RecycleBinActivity.reloadList();
					if(CallRecorderApplication.isDeleteScreenOpen())
						DeleteRecordingsActivity.reloadRecordings();
				}
			}
		}
	}
	
	private void deleteIfOld(Date key, File file, ArrayList<Date> removeList) {
		try {
			if (file.exists()) {
				RecordDatabase database = new RecordDatabase(this);
				boolean importantAvailable = database.existsFileName(file.getName(), "important");
				if (!importantAvailable) {
					// With "moveToRecycleBin" on (the default), the file is copied to the bin and
					// the original deleted, and its "calls_details" row is kept. Otherwise the row
					// is removed only if the file delete succeeded.
					boolean moveToBinPref = Prefs.getBoolean("moveToRecycleBin", true);
					int autoDeleteDays = Prefs.getInt("autoDeleteDays", 10);
					Date todayDate = new Date();
					int differenceDays = daysBetween(startOfDay(key), startOfDay(todayDate));
					// With the default of 10, a recording dated ten or more calendar days ago
					// qualifies at any time of day.
					if (differenceDays >= autoDeleteDays) {
						boolean recordDeleted = false;
						if(moveToBinPref){
							File toFile = new File(AppHelper.binDir + "/" + file.getName());
							storage.copyFile(file, toFile);
							recordDeleted = file.delete();
						}else{
							recordDeleted = file.delete();
							if (recordDeleted) {
								database.deleteRecordByFileName("calls_details", file.getName());
							}
						}
						if(recordDeleted){
							removeList.add(key);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		storage = new AppHelper();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				deleteOldRecordings();
			}
		});
		thread.start();
	}
}
