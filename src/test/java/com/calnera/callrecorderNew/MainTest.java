package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTestBase {

    private Main startAndAllow() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        legal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> CallListFragment.calls.size() == 3);
        return main;
    }

    @Test
    public void listsRecordingsInTabs() throws Exception {
        recording(appDir, "Incoming_5551234_20261201_101500.wav");
        recording(appDir, "Outgoing_5559876_20261202_111500.wav");
        recording(appDir, "Incoming_5550000_20261203_121500.wav");
        Main main = startAndAllow();
        assertTrue(Prefs.getBoolean("legally_allowed", false));
        assertEquals(2, RecordingsListFragment.calls.size());
        assertEquals(1, CallListFragment2.calls.size());
        assertEquals("ALL:3", Main.toolbar.getSubtitle().toString());
        ListView list = main.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
    }
}
