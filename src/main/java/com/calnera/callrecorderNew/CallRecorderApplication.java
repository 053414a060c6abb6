/*
 * Holds static flags that screens set and clear, so background code such as AutoDeleteService can
 * tell which views to refresh, plus a static context. onCreate initialises, in order, Prefs, the
 * database and the DatabaseManager instance, and then tries to start the recorder.
 */
package com.calnera.callrecorderNew;

import android.app.Application;
import android.content.Context;

import app.callrecords.DatabaseManager;
import app.callrecords.RecordDatabase;

public class CallRecorderApplication extends Application {
	private static boolean foreground = false;
	private static boolean recycleBinOpen = false;
	private static boolean deleteScreenOpen = false;
	/**
	 * Set in onCreate and null until then.
	 */
	public static Context context;
	
	public static boolean isForeground() {
		return foreground;
	}

	public static void setForeground() {
		CallRecorderApplication.foreground = true;
	}
	
	public static void clearForeground() {
		CallRecorderApplication.foreground = false;
	}
	
	public static boolean isRecycleBinOpen() {
		return recycleBinOpen;
	}

	public static void setRecycleBinOpen() {
		CallRecorderApplication.recycleBinOpen = true;
	}
	
	public static void clearRecycleBinOpen() {
		CallRecorderApplication.recycleBinOpen = false;
	}
	
	public static boolean isDeleteScreenOpen() {
		return deleteScreenOpen;
	}

	public static void setDeleteScreenOpen() {
		CallRecorderApplication.deleteScreenOpen = true;
	}
	
	public static void clearDeleteScreenOpen() {
		CallRecorderApplication.deleteScreenOpen = false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// An exception at any step skips all remaining setup steps and is not reported.
		try {
			context = this;
			AppHelper helper = new AppHelper();
			new Prefs(context);
			helper.initDatabase(context);
			DatabaseManager.initializeInstance(new RecordDatabase(getApplicationContext()));
			AppHelper.startRecorderIfAllowed(CallRecorderApplication.this);
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable ignore) {
				// ignored
			}
		} catch (Exception e) {
			// Exception catched in this method
		}
	}
}
