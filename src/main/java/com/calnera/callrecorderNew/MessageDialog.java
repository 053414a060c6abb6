/*
 * Shows a keep-or-delete dialog for one call recording and then closes itself. The recording is
 * named by the launching intent's "filePath" extra, and the dialog is drawn over other apps.
 * onCreate stores the activity in the static instance and calls showRecordDialog. That method
 * reads the number, call direction and date from the file name, builds a titled dialog and keeps
 * it in currentDialog. Delete removes the recording's database row, its file and its entry in
 * AppHelper.callDetails before finishing; keep only finishes.
 */
package com.calnera.callrecorderNew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.callrecords.RecordDatabase;

import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.io.File;
import java.util.Date;

public class MessageDialog extends Activity {

	/**
	 * Public and static, so other code can reach the most recently built dialog without a
	 * reference to this activity.
	 */
	public static Dialog currentDialog;

	public static MessageDialog instance;

	private AppHelper utils;

	private void showRecordDialog(final Context context, Intent intent) {
		try {
			// Without a path, or with a path to a file that no longer exists, there is nothing to
			// ask about, so the activity finishes at once without showing a dialog.
			if (intent == null || !intent.hasExtra("filePath")) {
				this.finish();
				return;
			}
			final String filePath = intent.getStringExtra("filePath");
			final File file = new File(filePath);
			if (!file.exists()) {
				this.finish();
				return;
			}
			final String fileName = file.getName();

			final String number = AppHelper.extractPhoneNumber(fileName);
			String name = AppHelper.lookupContactName(context, number);
			// A missing or empty contact name falls back to the number, so the title shows the
			// number when no contact matches.
			if (name == null || name.equalsIgnoreCase(""))
				name = number;

			final String phoneNumber = AppHelper.extractPhoneNumber(fileName);

			Drawable incomingIcon = context.getResources().getDrawable(R.drawable.action_incoming);

			Drawable outgoingIcon = context.getResources().getDrawable(R.drawable.action_outgoing);
			// The icon defaults to outgoing. The name is upper-cased first, so a file name
			// containing "incoming" in any letter case switches to the incoming icon.
			Drawable directionIcon = outgoingIcon;
			if (fileName.toUpperCase().contains("INCOMING")) {
				directionIcon = incomingIcon;
			}


			// The date is parsed from the full path string and formatted for display. The delete
			// branch below reuses creationDate as the sign that a date was found.
			final String creationDate = AppHelper.formatDate(AppHelper.parseDateFromFileName(file.toString()));


			LayoutInflater inflater = getLayoutInflater();

			View widget = inflater.inflate(R.layout.note_list_title_view, null);

			ImageView contactImage = (ImageView) widget.findViewById(R.id.picture);

			Drawable drawable = AppHelper.loadContactImage(context, name, phoneNumber, contactImage, ColorGenerator.DEFAULT);

			contactImage.setImageDrawable(drawable);

			TextView contactNameTV = (TextView) widget.findViewById(R.id.contactName);
			contactNameTV.setText(name);

			TextView pnumber = (TextView) widget.findViewById(R.id.phone_number);
			pnumber.setText(phoneNumber);
			pnumber.setCompoundDrawablesWithIntrinsicBounds(directionIcon, null, null, null);

			TextView cdated = (TextView) widget.findViewById(R.id.call_dated);
			cdated.setText(creationDate);

			// One listener serves both buttons. The dialog is not cancelable, so apart from an
			// exception, one of these branches is the way the activity finishes.
			DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							finish();
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE: {
							// Delete the recording.
							Prefs.saveBoolean("load_calls_list", true);
							RecordDatabase databaseHandler = new RecordDatabase(context);
							databaseHandler.deleteRecordByFileName("calls_details", file.getName());
							file.delete();
							try {
								// The in-memory entry is removed only when both shared collections
								// are non-empty and a date was formatted. It is looked up by the
								// Date parsed from the path, and any failure is swallowed so
								// finish() still runs.
								if (AppHelper.recordingFiles != null && AppHelper.recordingFiles.size() > 0) {
									if (AppHelper.callDetails != null && AppHelper.callDetails.size() > 0) {
										if (creationDate != null && !creationDate.equalsIgnoreCase("")) {
											Date time = AppHelper.parseDateFromFileName(filePath);
											AppHelper.callDetails.remove(time);
											Main.notifyListsChanged();
										}
									}
								}
							} catch (Exception e) {
							}

							finish();
						}
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCustomTitle(widget)

					.setMessage(getString(R.string.keep_recording)).setPositiveButton(getString(android.R.string.yes), confirmDialogListener)
					.setNegativeButton(getString(R.string.delete), confirmDialogListener).setCancelable(false);

			currentDialog = builder.create();

			// FLAG_DIM_BEHIND is cleared so the screen behind stays undimmed, and
			// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
			if (currentDialog.getWindow() != null) {
				currentDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;

				// Show the dialog above other apps.
				currentDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

				currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				currentDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			}
			currentDialog.show();

		} catch (Exception e) {
			// Any failure while building the dialog is reported as a toast with the exception
			// message, and the activity closes.
			AppHelper.showToast(this, e.getMessage());
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for lookups and the dialog builder, while inflation uses
		// this activity's own inflater.
		final Context context = getApplicationContext();
		utils = new AppHelper();
		instance = this;
		
		showRecordDialog(context, getIntent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared only if it still points at this activity, so destroying an older MessageDialog
		// does not drop a newer one that has already replaced it.
		if (instance == this)
			instance = null;

	}

}
