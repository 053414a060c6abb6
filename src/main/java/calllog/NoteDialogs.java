/*
 * Shows dialogs for keeping a text note per call record in the "notes" table, keyed by the
 * record's file name. One dialog edits or deletes a saved note and the other adds one. Both build
 * the same custom title from the record's photo, name, number, icon and date, and place an
 * EditText under it. Both show the soft keyboard after a 100 ms delay. After each database write
 * they call Main.notifyListsChanged so visible lists refresh.
 */
package calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.calllist.CallRecord;
import app.callrecords.RecordDatabase;

import com.calnera.callrecorderNew.Main;
import com.calnera.callrecorderNew.R;

import java.sql.SQLException;

public class NoteDialogs {
	/**
	 * Holds the starting text for the add dialog's field.
	 */
	private String note;
	
	/**
	 * Reads the saved note synchronously on the calling thread before the dialog is built. Update
	 * overwrites that note, Delete removes the note row for the file name without a confirmation
	 * step, and Cancel does nothing.
	 */
	public void showEditNoteDialog(final Activity activity, final CallRecord callRecord){
		View view = activity.getLayoutInflater().inflate(R.layout.note_list_title_view, null);
        ImageView photo = (ImageView) view.findViewById(R.id.picture);
        photo.setImageDrawable((Drawable)callRecord.getPhoto());
        TextView recordName = (TextView) view.findViewById(R.id.contactName);
        recordName.setText(callRecord.getDisplayName());
        TextView recordNumber = (TextView) view.findViewById(R.id.phone_number);
        recordNumber.setText(callRecord.getPhoneNumber());
        recordNumber.setCompoundDrawablesWithIntrinsicBounds((Drawable)callRecord.getIcon(), null, null, null);
        TextView recordDate = (TextView) view.findViewById(R.id.call_dated);
        recordDate.setText(callRecord.getDate());
        // A one-element array is used because the anonymous Runnable and click listener can only
        // capture final locals. The delayed Runnable fills it, and Update reads it to hide the
        // keyboard.
        final InputMethodManager[] imeRef = new InputMethodManager[1];
        RecordDatabase database = new RecordDatabase(activity);
        // Starts empty so that a failed lookup, which is only printed, leaves the field blank.
        String savedNote = "";
        try {
			savedNote = database.getNote("notes", callRecord.getFileName());
		} catch (SQLException e) {
			e.printStackTrace();
		}
        final EditText editText = new EditText(activity);
        editText.setText(savedNote);
        editText.setTextColor(Color.BLACK);
        // Selecting all on focus means typing replaces the whole existing note instead of
        // appending to it.
        editText.setSelectAllOnFocus(true);
        // The delay lets the dialog show and the EditText attach to a window first, since
        // requestFocus and showSoftInput act on an attached, focused view. postDelayed runs the
        // Runnable on the UI thread.
        editText.postDelayed(new Runnable() {
	        public void run() {
	            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
	        	editText.requestFocus();
	        	imeRef[0] = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imeRef[0].showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	        }
	    }, 100);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(view).setView(editText);
		builder.setPositiveButton(activity.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	imeRef[0].hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    	// A new RecordDatabase is opened here because the outer database local is not
		    	// final and cannot be captured by the listener.
		    	RecordDatabase database = new RecordDatabase(activity);
		    	database.updateNote("notes", callRecord.getFileName(), editText.getText().toString());
		    	Main.notifyListsChanged();
		    }
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	RecordDatabase database = new RecordDatabase(activity);
		    	database.deleteFileRecord("notes", callRecord.getFileName());
		    	Main.notifyListsChanged();
		    }
		});
		builder.setNeutralButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		// The window exists once create() has run, and its animation attribute has to be set
		// before show() to apply. If either the window or its attributes is null, the custom
		// animation is skipped and the dialog still shows.
		AlertDialog dialog = builder.create();
		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = null;
		if(w != null)
			lp = w.getAttributes();
		if(lp != null)
			lp.windowAnimations = R.style.Animations_SmileWindow;
		dialog.show();
	}
	
	/**
	 * Unlike the edit dialog, this dialog never reads the notes table. The field starts from the
	 * note field, and Add always goes through insertFileNote.
	 */
	public void showAddNoteDialog(final Activity activity, final CallRecord callRecord){
		View view = activity.getLayoutInflater().inflate(R.layout.note_list_title_view, null);
        ImageView photo = (ImageView) view.findViewById(R.id.picture);
        photo.setImageDrawable((Drawable)callRecord.getPhoto());
        TextView recordName = (TextView) view.findViewById(R.id.contactName);
        recordName.setText(callRecord.getDisplayName());
        TextView recordNumber = (TextView) view.findViewById(R.id.phone_number);
        recordNumber.setText(callRecord.getPhoneNumber());
        recordNumber.setCompoundDrawablesWithIntrinsicBounds((Drawable)callRecord.getIcon(), null, null, null);
        TextView recordDate = (TextView) view.findViewById(R.id.call_dated);
        recordDate.setText(callRecord.getDate());
        final InputMethodManager[] imeRef = new InputMethodManager[1];
        final EditText editText = new EditText(activity);
        editText.setText(note);
        editText.setTextColor(Color.BLACK);
        editText.setSelectAllOnFocus(true);
        editText.postDelayed(new Runnable() {
	        public void run() {
	            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);	        	
	        	editText.requestFocus();
	        	imeRef[0] = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imeRef[0].showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	        }
	    }, 100);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(view).setView(editText);
		builder.setPositiveButton(activity.getResources().getString(R.string.options_add_note), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	imeRef[0].hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    	RecordDatabase database = new RecordDatabase(activity);
		    	// Adds a note row for this file name. Changing a note that is already saved goes
		    	// through the edit dialog's updateNote instead.
		    	database.insertFileNote("notes", callRecord.getFileName(), editText.getText().toString());
		    	Main.notifyListsChanged();
		    }
		});
		builder.setNegativeButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	
		    }
		});
		AlertDialog dialog = builder.create();
		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = null;
		if(w != null)
			lp = w.getAttributes();
		if(lp != null)
			lp.windowAnimations = R.style.Animations_SmileWindow;
		dialog.show();
	}
}
