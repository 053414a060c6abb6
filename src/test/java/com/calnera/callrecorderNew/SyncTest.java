/*
 * Runs CallLogSyncer.syncRecordings and checks that calls_details matches the dated recordings in
 * both appDir and the bin. A file gets a row named from FakeContacts when its number matches, a
 * row with no file is removed, and undated files stay on disk. The sync shows a dialog while it
 * runs, so each step waits for the dialog to close.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.calllist.CallRecord;
import app.callrecords.RecordDatabase;
import calllog.CallLogSyncer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SyncTest extends AppTestBase {

    @Test
    public void bringsCallsDetailsInLineWithTheFiles() throws Exception {
        File inFolder = recording(appDir, "Incoming_5551234_20261201_101500.wav");
        File inBin = recording(binDir, "Outgoing_5559876_20261202_111500.wav");
        // No date can be read from these names.
        File undated = recording(appDir, "Incoming_call.wav");
        File undatedInBin = recording(binDir, "Outgoing_call.wav");
        RecordDatabase db = new RecordDatabase(app);
        CallRecord gone = new CallRecord();
        gone.setFileName("Incoming_5550000_20261130_090000.wav");
        gone.setDisplayName("5550000");
        gone.setPhoneNumber("5550000");
        db.insertCallRecord("calls_details", gone);
        // Only 5551234 has a contact, which is why the row for the app-folder file takes Alice as
        // its name.
        FakeContacts.install("5551234", "Alice", null);

        Activity activity = Robolectric.buildActivity(Main.class).setup().get();
        new CallLogSyncer().syncRecordings(activity);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Alice", db.getCallRecord("calls_details", inFolder.getName()).getDisplayName());
        assertNotNull(db.getCallRecord("calls_details", inBin.getName()));
        assertNull(db.getCallRecord("calls_details", gone.getFileName()));
        assertFalse(db.getFileNames("calls_details").contains(gone.getFileName()));
        assertTrue(undated.exists() && undatedInBin.exists());

        // A bin folder that can't be listed, as with storage not mounted, holds nothing.
        AppHelper.binDir = inFolder.getPath();
        new CallLogSyncer().syncRecordings(activity);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
