/*
 * Drives RecycleBinActivity over recordings placed in the bin folder, checking the listing, search
 * filtering, multi-select through the static action mode, restoring to the app folder and deleting
 * after confirmation, and that a row picked before a search stays picked. The list fills
 * asynchronously, so every step waits with waitUntil. Later steps rely on the files and selection
 * left by earlier ones, so the order of steps matters.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import app.calllist.RecycleBinAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class RecycleBinTest extends AppTestBase {

    @Test
    public void searchSelectRestoreAndDeleteInTheBin() throws Exception {
        File first = recording(binDir, "Incoming_5551234_20261201_101500.wav");
        File second = recording(binDir, "Outgoing_5559876_20261202_111500.wav");
        File third = recording(binDir, "Incoming_5550000_20261203_121500.wav");
        recording(binDir, "Incoming_call.wav"); // no date in the name: not listed
        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class,
                new Intent(app, RecycleBinActivity.class)).setup().get();
        ListView list = bin.findViewById(R.id.listView);
        // Only the three names that carry a date count; the undated one never reaches the adapter.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, bin.findViewById(R.id.adView).getVisibility());

        android.view.MenuItem search = search((Toolbar) bin.findViewById(R.id.toolbar), "9876");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        search.collapseActionView();
        waitUntil(() -> list.getAdapter().getCount() == 3);

        list.performItemClick(null, 0, 0);
        // A single click opens the action mode, and its title counts the rows now selected.
        assertEquals("Selected: 1", RecycleBinActivity.actionMode.getTitle());
        RecycleBinActivity.actionModeCallback.onActionItemClicked(RecycleBinActivity.actionMode,
                new RoboMenuItem(R.id.action_select_all));
        assertEquals("Selected: 3", RecycleBinActivity.actionMode.getTitle());
        RecycleBinActivity.actionMode.finish();
        // Finishing clears the static actionMode, so the next click starts a fresh selection.
        assertNull(RecycleBinActivity.actionMode);

        // Newest first: third, second, first. Restore the two newest.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        RecycleBinActivity.actionModeCallback.onActionItemClicked(RecycleBinActivity.actionMode,
                new RoboMenuItem(R.id.action_restore));
        // Restore moves files from the bin to appDir. Waiting on both the file and the count means
        // the move and the list refresh have both finished.
        waitUntil(() -> new File(appDir, second.getName()).exists() && list.getAdapter().getCount() == 1);
        assertTrue(new File(appDir, third.getName()).exists());
        assertFalse(second.exists());
        assertFalse(third.exists());

        list.performItemClick(null, 0, 0);
        RecycleBinActivity.actionModeCallback.onActionItemClicked(RecycleBinActivity.actionMode,
                new RoboMenuItem(R.id.action_delete));
        // Delete asks first, and only the positive button removes the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !first.exists() && list.getAdapter().getCount() == 0);
        // A deleted recording is gone from the bin and never reaches appDir.
        assertFalse(new File(appDir, first.getName()).exists());
        assertTrue(((RecycleBinAdapter) list.getAdapter()).getCount() == 0);
        // Runs pending main-thread work so the next phase starts from a settled list.
        shadowOf(Looper.getMainLooper()).idle();

        // A row selected before a search stays on its record in the filtered list.
        File older = recording(binDir, "Outgoing_5557777_20261204_131500.wav");
        File newer = recording(binDir, "Outgoing_5556666_20261205_131500.wav");
        // Overlapping loads list each recording once.
        reloadTwice(RecycleBinActivity::reloadList, RecycleBinActivity.class);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Position 1 is the older record, since the list is newest first. After the search narrows
        // the list to that record it is still selected, so restore moves older and leaves newer in
        // the bin.
        list.performItemClick(null, 1, 1);
        search((Toolbar) bin.findViewById(R.id.toolbar), "7777");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        RecycleBinActivity.actionModeCallback.onActionItemClicked(RecycleBinActivity.actionMode,
                new RoboMenuItem(R.id.action_restore));
        waitUntil(() -> new File(appDir, older.getName()).exists());
        assertTrue(newer.exists());
    }
}
