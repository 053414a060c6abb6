/*
 * Reconciles the "calls_details" table with recording files on a background thread while a
 * progress dialog is shown. Two file maps, AppHelper.recordingFiles and
 * helper.listCallRecordings(), are walked with the same logic. A file with no row gets one built
 * by createCallDetails, or the file is deleted if none can be built. An existing row whose display
 * name equals its number gets a fresh contact-name lookup. Then every stored file name is checked
 * against both maps, and the row is deleted when neither holds the file. The dialog is dismissed
 * on the UI thread at the end.
 */
package calllog;

import android.app.Activity;
import android.os.Process;

import app.calllist.CallRecord;
import app.callrecords.RecordDatabase;

import com.calnera.callrecorderNew.AppHelper;
import com.calnera.callrecorderNew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CallLogSyncer {
	/**
	 * Returns at once because the work runs on a new thread, so the table is not yet reconciled
	 * when this method returns. The activity is used throughout for the database, the contact
	 * lookups and the final runOnUiThread.
	 */
	public void syncRecordings(final Activity activity){
		final AppHelper helper = new AppHelper();
		helper.showProgress(activity, activity.getResources().getString(R.string.wait));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
				RecordDatabase database = new RecordDatabase(activity);
				CallRecord callRecord;
				AppHelper.reloadRecordingFiles();
				// This local reference is reused by the third pass, so that pass checks against
				// this same map even if the static field is reassigned later.
				TreeMap<Date, File> recordings = AppHelper.recordingFiles;
				// check all the call details from the file exists in the database
				if(recordings.size() >= 1){
					for(Map.Entry<Date, File> entryRecording : recordings.entrySet()){
						File recording = entryRecording.getValue();
						callRecord = database.getCallRecord("calls_details", recording.getName());
						// When no row exists for this file name, one is built from the file and
						// its date key. A null result means no details could be made, and the file
						// itself is then removed, so later syncs do not meet it again.
						if(callRecord == null){
							callRecord = AppHelper.createCallDetails(activity, recording, entryRecording.getKey());
							if(callRecord != null){
								database.insertCallRecord("calls_details", callRecord);
							}else{
								if(recording.exists())
									recording.delete();
							}
						}else{
							// A display name equal to the number, compared case-insensitively, is
							// treated as a row with no contact name yet. The lookup is retried,
							// and only a non-empty name is written, so the row stays unchanged
							// while the number is still unknown.
							if(callRecord.getDisplayName().equalsIgnoreCase(callRecord.getPhoneNumber())){
								String contactName = AppHelper.lookupContactName(activity, callRecord.getPhoneNumber());
								if(contactName != null && !contactName.equalsIgnoreCase("")){
									database.updateContactName("calls_details", callRecord.getFileName(), contactName);
								}
							}
						}
					}
				}
				// check all the files in the directory exists in database
				TreeMap<Date, File> callLogRecordings = helper.listCallRecordings();
				if(callLogRecordings.size() >= 1){
					for(Map.Entry<Date, File> entryRecording : callLogRecordings.entrySet()){
						File recording = entryRecording.getValue();
						callRecord = database.getCallRecord("calls_details", recording.getName());
						if(callRecord == null){
							callRecord = AppHelper.createCallDetails(activity, recording, entryRecording.getKey());
							if(callRecord != null){
								database.insertCallRecord("calls_details", callRecord);
							}else{
								if(recording.exists())
									recording.delete();
							}
						}else{
							if(callRecord.getDisplayName().equalsIgnoreCase(callRecord.getPhoneNumber())){
								String contactName = AppHelper.lookupContactName(activity, callRecord.getPhoneNumber());
								if(contactName != null && !contactName.equalsIgnoreCase("")){
									database.updateContactName("calls_details", callRecord.getFileName(), contactName);
								}
							}
						}
					}
				}
				// check all the database files exists in the directory
				ArrayList<String> recordedFiles = database.getFileNames("calls_details");
				// Each stored name is matched case-insensitively against both maps by linear scan,
				// so the cost is rows × files per map. For example, 200 rows and 150 files give up
				// to 30,000 comparisons per map. A row is dropped only when neither map holds its
				// file.
				if(recordedFiles.size() > 0){
					Iterator<String> fileIt = recordedFiles.iterator();
					boolean available;
					while (fileIt.hasNext()) {
						String file = fileIt.next();
						available = false;
						for(Map.Entry<Date, File> entryRecording : recordings.entrySet()){
							File fileObj = entryRecording.getValue();
							if(fileObj.getName().equalsIgnoreCase(file)){
								available = true;
								break;
							}
						}
						boolean callLogRecAvailable = false;
						for(Map.Entry<Date, File> entryRecording : callLogRecordings.entrySet()){
							File fileObj = entryRecording.getValue();
							if(fileObj.getName().equalsIgnoreCase(file)){
								callLogRecAvailable = true;
								break;
							}
						}
						if(!available && !callLogRecAvailable){
							database.deleteRecordByFileName("calls_details", file);
						}
					}
				}
				// The progress dialog belongs to the activity's window, so it must be dismissed on
				// the UI thread, not on this worker.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						helper.dismissProgress();
					}
				});
			}
		});
		thread.start();
	}
}
