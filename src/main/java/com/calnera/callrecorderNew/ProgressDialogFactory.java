/*
 * Builds the progress dialog that the two deletion tasks show while they run.
 */
package com.calnera.callrecorderNew;

import android.app.Activity;
import android.app.ProgressDialog;

class ProgressDialogFactory {
    /**
     * Only STYLE_HORIZONTAL builds a dialog: a non-cancelable horizontal bar from 0 to 100. Any other type
     * returns null.
     */
    ProgressDialog createProgressDialog(Activity activity, int dialogType, String message){
        ProgressDialog progressDialog;
        switch (dialogType){
            case ProgressDialog.STYLE_HORIZONTAL:
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                // This is only a starting maximum; both deletion tasks call setMax with their
                // selection size right after creating the dialog.
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                break;
            default:
                progressDialog = null;
                break;
        }
        return progressDialog;
    }
}
