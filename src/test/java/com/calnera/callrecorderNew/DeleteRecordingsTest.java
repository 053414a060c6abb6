/*
 * Tests the delete screen. It lists only recordings with a date in their name, newest first.
 * Tapping rows selects them and the action mode title shows the count. Confirming a delete removes
 * the files and their calls_details rows and ends the action mode. The test also checks that
 * overlapping reloads list each file once, that search filters and then restores the list, that
 * select all works, and that a selection made before a search still points at the same record.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import app.callrecords.RecordDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class DeleteRecordingsTest extends AppTestBase {

    @Test
    public void deletesTheSelectedRecordingsOnly() throws Exception {
        File[] files = {recording(appDir, "Incoming_5551234_20261201_101500.wav"),
                recording(appDir, "Outgoing_5559876_20261202_111500.wav"),
                recording(appDir, "Incoming_5550000_20261203_121500.wav")};
        recording(appDir, "Incoming_call.wav"); // no date in the name: not listed
        RecordDatabase db = new RecordDatabase(app);
        // A row is stored for each file so the test can check which rows the delete removes.
        for (File file : files)
            db.insertCallRecord("calls_details",
                    AppHelper.createCallDetails(app, file, AppHelper.parseDateFromFileName(file.getPath())));
        DeleteRecordingsActivity screen = Robolectric.buildActivity(DeleteRecordingsActivity.class,
                new Intent(app, DeleteRecordingsActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // Loading runs in the background, so the test waits until the adapter shows all three
        // rows.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Newest first: select the first and the last of the three.
        list.performItemClick(null, 0, 0);
        // Position 0 is files[2] (3 December) and position 2 is files[0] (1 December).
        list.performItemClick(null, 2, 2);
        assertEquals("Selected: 2", DeleteRecordingsActivity.actionMode.getTitle());
        // The callback is called directly with a RoboMenuItem carrying the action id, instead of a
        // tap on the menu.
        DeleteRecordingsActivity.actionModeCallback.onActionItemClicked(DeleteRecordingsActivity.actionMode,
                new RoboMenuItem(R.id.action_delete));
        assertEquals("Delete 2 recordings?", org.robolectric.Shadows.shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only files[1], from 2 December, remains, with its row, and the action mode has been
        // cleared.
        waitUntil(() -> !files[0].exists() && list.getAdapter().getCount() == 1);
        assertFalse(files[2].exists());
        assertTrue(files[1].exists());
        assertNull(db.getCallRecord("calls_details", files[0].getName()));
        assertNull(db.getCallRecord("calls_details", files[2].getName()));
        assertNotNull(db.getCallRecord("calls_details", files[1].getName()));
        assertNull(DeleteRecordingsActivity.actionMode);

        // A 4 December file with no database row, so the list grows to two.
        recording(appDir, "Outgoing_5557777_20261204_131500.wav");
        // Overlapping loads list each recording once.
        reloadTwice(DeleteRecordingsActivity::reloadRecordings, DeleteRecordingsActivity.class);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // "7777" matches only the new file's number.
        MenuItem search = search((Toolbar) screen.findViewById(R.id.toolbar), "7777");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // Collapsing the search brings back both rows.
        search.collapseActionView();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        DeleteRecordingsActivity.actionModeCallback.onActionItemClicked(DeleteRecordingsActivity.actionMode,
                new RoboMenuItem(R.id.action_select_all));
        assertEquals("Selected: 2", DeleteRecordingsActivity.actionMode.getTitle());

        // A row selected before a search stays on its record in the filtered list.
        DeleteRecordingsActivity.actionMode.finish();
        // The new file is now at position 0, so position 1 is files[1].
        list.performItemClick(null, 1, 1);
        // Only files[1] matches "9876", so the delete confirmed next removes that file.
        search((Toolbar) screen.findViewById(R.id.toolbar), "9876");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        DeleteRecordingsActivity.actionModeCallback.onActionItemClicked(DeleteRecordingsActivity.actionMode,
                new RoboMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !files[1].exists());
    }
}
