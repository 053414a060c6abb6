/*
 * Drives the main activity in Robolectric from the legal prompt to the tabs, search, row options,
 * stars, multi-select, menu, theme, language and back handling, checking files, database rows and
 * preferences after each action. Before each test, three recordings are created whose names encode
 * direction, number and time, and most tests first call `startAndAllow`. That call accepts the
 * prompt and waits until all three recordings are loaded. The tabs, toolbar and call lists are
 * read through static fields on `Main` and the fragments, so those values always reflect the
 * latest activity.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.calllist.CallListAdapter;
import app.callrecords.RecordDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

public class MainTest extends AppTestBase {

    /**
     * Only these two files are touched by the tests; the third recording exists for the counts and
     * the ordering.
     */
    private File incoming;
    private File outgoing;

    @Before
    public void makeRecordings() throws Exception {
        // The times ascend, so the list shows the newest first: row 0 is 5550000, row 1 is the
        // outgoing 5559876 and row 2 is the incoming 5551234. The tests rely on this, using row 1
        // for `outgoing` and row 2 for `incoming`.
        incoming = recording(appDir, "Incoming_5551234_20261201_101500.wav");
        outgoing = recording(appDir, "Outgoing_5559876_20261202_111500.wav");
        recording(appDir, "Incoming_5550000_20261203_121500.wav");
    }

    private Main startAndAllow() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the prompt triggers the load, which does not finish within the click, so the
        // test waits until all three calls are in the list.
        legal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> CallListFragment.calls.size() == 3);
        // Clears the launches made during startup, so a test's `getNextStartedActivity` sees only
        // what the test itself caused.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /**
     * Finds the tab's fragment among those attached; the AssertionError names the class when that
     * tab has no attached fragment.
     */
    private ListView tabList(Main main, Class<? extends Fragment> tab) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment))
                return fragment.getView().findViewById(R.id.listView);
        }
        throw new AssertionError(tab);
    }

    /**
     * Builds a fresh view from the adapter instead of reading an on-screen child, so the row
     * reflects the adapter's data at the moment of the call.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        // The position is passed as the id too; idling lets the options dialog the click opens
        // actually show.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and then the option at the given place of its options dialog. */
    private static void option(ListView list, int row, int option) {
        tap(list, row);
        // The indexes used by the tests are: 0 play, 1 delete, 2 call back, 3 share, 4 note, 5
        // ignore and 6 select.
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
        options.performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem menuItem(int id) {
        // Idles first so the toolbar menu is inflated; the result is null if the id is not in the
        // menu.
        shadowOf(Looper.getMainLooper()).idle();
        return Main.toolbar.getMenu().findItem(id);
    }

    @Test
    public void legalYesLoadsTheFourTabs() throws Exception {
        Main main = startAndAllow();
        assertTrue(Prefs.getBoolean("legally_allowed", false));
        assertEquals(CallRecorderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The tab counts come from the file names: two Incoming files, one Outgoing file, and
        // nothing starred yet.
        assertEquals(2, RecordingsListFragment.calls.size());
        assertEquals(1, OutgoingCallListFragment.calls.size());
        assertEquals(0, RecordingsFragment.calls.size());
        // The subtitle pairs the open tab with its count, so switching to tab 1 changes "ALL:3" to
        // "INCOMING:2".
        assertEquals("ALL:3", Main.toolbar.getSubtitle().toString());
        Main.viewPager.setCurrentItem(1);
        assertEquals("INCOMING:2", Main.toolbar.getSubtitle().toString());
        ListView all = tabList(main, CallListFragment.class);
        assertEquals(3, all.getAdapter().getCount());
        // Newest first; a cached calls_details row for each file.
        assertEquals("5550000", ((android.widget.TextView) row(all, 0).findViewById(R.id.phone_number)).getText());
        // The cache row is keyed by the recording's file name.
        assertNotNull(new RecordDatabase(app).getCallRecord("calls_details", incoming.getName()));
    }

    @Test
    public void legalNoClosesTheApp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Declining finishes the activity and leaves the acceptance unsaved, so the prompt would
        // appear again on the next launch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(Prefs.getBoolean("legally_allowed", false));
    }

    @Test
    public void searchFiltersTheOpenTab() throws Exception {
        Main main = startAndAllow();
        // "9876" matches only the outgoing number, leaving one row; collapsing the search restores
        // all three.
        MenuItem search = search(Main.toolbar, "9876");
        waitUntil(() -> CallListFragment.adapter.getCount() == 1);
        assertEquals(outgoing.getName(), CallListFragment.adapter.getRecord(0).getFileName());
        search.collapseActionView();
        waitUntil(() -> CallListFragment.adapter.getCount() == 3);

        // A row selected before a search stays on its record in the filtered list.
        ListView all = tabList(main, CallListFragment.class);
        // Long-clicking row 1 (the outgoing call) selects it. After filtering, the outgoing call
        // sits at position 0, yet the delete still removes it and spares `incoming`, showing that
        // the selection follows the record rather than the position.
        all.getOnItemLongClickListener().onItemLongClick(all, row(all, 1), 1, 1);
        search(Main.toolbar, "9876");
        waitUntil(() -> CallListFragment.adapter.getCount() == 1);
        // Calls the action callback directly with a bare menu item holding only the id.
        main.actionCallback.onActionItemClicked(main.actionMode, menuItemOf(R.id.action_delete));
        assertFalse(outgoing.exists());
        assertTrue(incoming.exists());
    }

    @Test
    public void unreadableFolderLeavesMainOpenAndEmpty() throws Exception {
        startAndAllow();
        // A folder that can't be listed, as with storage not mounted.
        AppHelper.appDir = incoming.getPath();
        Prefs.saveBoolean("load_calls_list", true);
        Main.loadCalls();
        waitUntil(() -> CallListFragment.calls.isEmpty());
        assertFalse(Main.instance.isFinishing());
    }

    @Test
    public void optionsDialogEntries() throws Exception {
        Main main = startAndAllow();
        ListView all = tabList(main, CallListFragment.class);
        RecordDatabase db = new RecordDatabase(app);

        // play in Main's player bar
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(incoming.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        option(all, 2, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.player).getVisibility());
        // Tapping the row while it plays hides the player bar and also opens a new options dialog,
        // which is dismissed before the next step.
        tap(all, 2);
        assertEquals(View.GONE, main.findViewById(R.id.player).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // play in an outside app
        Prefs.saveBoolean("internalPlayer", false);
        // With the internal player off, playing hands the file to another app as a VIEW intent of
        // type audio/wav.
        option(all, 2, 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/wav", view.getType());

        // call back only with CALL_PHONE granted
        option(all, 2, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        option(all, 2, 2);
        assertEquals("tel:5551234", shadowOf(main).getNextStartedActivity().getDataString());

        // share
        option(all, 2, 3);
        // Share launches a wrapper intent whose EXTRA_INTENT carries the SEND intent.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // add a note, then the options offer to delete it
        option(all, 2, 4);
        AlertDialog noteDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Runs the looper's work posted within the next 200 ms, letting the dialog finish setting
        // up before its text is changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) shadowOf(noteDialog).getView()).setText("call back later");
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("call back later", db.getNote("notes", incoming.getName()));
        assertEquals(View.VISIBLE, row(all, 2).findViewById(R.id.note).getVisibility());
        option(all, 2, 4);
        assertNull(db.getNote("notes", incoming.getName()));

        // ignore the number
        option(all, 2, 5);
        // The number stored on the ignore list comes from the file name, like the dial-back
        // number.
        assertEquals("5551234", db.getPhoneEntries(app, "ignore_list").get(0).getPhoneNumber());

        // select opens the action bar
        option(all, 2, 6);
        assertNotNull(main.actionMode);
        // The action mode title is the selection count as text.
        assertEquals("1", main.actionMode.getTitle());
        main.actionMode.finish();

        // delete, confirmed, goes to the recycle bin
        option(all, 2, 1);
        // Confirming the delete moves the file into the bin folder, and both the All and Incoming
        // lists drop it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(incoming.exists());
        assertTrue(new File(binDir, incoming.getName()).exists());
        assertEquals(2, CallListFragment.calls.size());
        assertEquals(1, RecordingsListFragment.calls.size());
    }

    @Test
    public void noteIconEditsTheNote() throws Exception {
        Main main = startAndAllow();
        RecordDatabase db = new RecordDatabase(app);
        // Inserts the note straight into the database, so the row shows the note icon without
        // using the options dialog.
        db.insertFileNote("notes", incoming.getName(), "old");
        ListView all = tabList(main, CallListFragment.class);
        row(all, 2).findViewById(R.id.note).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) shadowOf(edit).getView()).setText("new");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new", db.getNote("notes", incoming.getName()));
    }

    @Test
    public void starMarksImportant() throws Exception {
        Main main = startAndAllow();
        ListView all = tabList(main, CallListFragment.class);
        // Row 1 is the outgoing call. Its empty star marks the call important and adds it to the
        // starred tab, and the filled star undoes both; `row` is rebuilt so it shows the new icon.
        row(all, 1).findViewById(R.id.empty_star).performClick();
        assertTrue(new RecordDatabase(app).existsFileName(outgoing.getName(), "important"));
        assertEquals(1, RecordingsFragment.calls.size());
        assertEquals(View.VISIBLE, row(all, 1).findViewById(R.id.star).getVisibility());
        row(all, 1).findViewById(R.id.star).performClick();
        assertFalse(new RecordDatabase(app).existsFileName(outgoing.getName(), "important"));
        assertEquals(0, RecordingsFragment.calls.size());

        // The options dialog's custom title carries the same star pair and updates the starred tab
        // the same way.
        tap(all, 1);
        View title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
        title.findViewById(R.id.empty_star).performClick();
        assertEquals(View.VISIBLE, title.findViewById(R.id.star).getVisibility());
        assertEquals(1, RecordingsFragment.calls.size());
        title.findViewById(R.id.star).performClick();
        assertEquals(0, RecordingsFragment.calls.size());
    }

    @Test
    public void multiSelectDeletesFromTheOpenTab() throws Exception {
        Main main = startAndAllow();
        Main.viewPager.setCurrentItem(1);
        // On the Incoming tab, row 0 is 5550000 and row 1 is `incoming`. In action mode a tap
        // toggles a row's selection, so the title goes 1, 2 and back, and select-all brings it to
        // 2 again.
        ListView in = tabList(main, RecordingsListFragment.class);
        in.getOnItemLongClickListener().onItemLongClick(in, row(in, 0), 0, 0);
        assertEquals("1", main.actionMode.getTitle());
        tap(in, 1);
        assertEquals("2", main.actionMode.getTitle());
        tap(in, 1);
        main.actionCallback.onActionItemClicked(main.actionMode, menuItemOf(R.id.action_select_all));
        assertEquals("2", main.actionMode.getTitle());
        // With the recycle bin off, the delete removes files outright: nothing lands in the bin
        // folder and the cached row is gone too.
        Prefs.saveBoolean("moveToRecycleBin", false);
        main.actionCallback.onActionItemClicked(main.actionMode, menuItemOf(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the action mode clears the field to null.
        assertNull(main.actionMode);
        assertFalse(incoming.exists());
        assertFalse(new File(binDir, incoming.getName()).exists());
        assertNull(new RecordDatabase(app).getCallRecord("calls_details", incoming.getName()));
        assertTrue(outgoing.exists());
        assertEquals(1, CallListFragment.calls.size());
        assertEquals(0, RecordingsListFragment.calls.size());
    }

    private static MenuItem menuItemOf(int id) {
        return new org.robolectric.fakes.RoboMenuItem(id);
    }

    @Test
    public void menuOpensScreensAndDialogs() throws Exception {
        Main main = startAndAllow();
        // Called for its idle, so the menu is inflated before `performIdentifierAction`.
        menuItem(R.id.recycle_bin);
        Main.toolbar.getMenu().performIdentifierAction(R.id.recycle_bin, 0);
        assertEquals(RecycleBinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Main.toolbar.getMenu().performIdentifierAction(R.id.delete_recordings, 0);
        assertEquals(DeleteRecordingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Main.toolbar.getMenu().performIdentifierAction(R.id.feedback, 0);
        // Feedback also goes through a wrapper intent; its inner intent is a mailto.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@acme.example", mail.getDataString());
        Main.toolbar.getMenu().performIdentifierAction(R.id.sync, 0);
        // The sync dialog shows at once and closes by itself, so the test waits for it to hide.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void themeChangeRecreatesMain() throws Exception {
        Main main = startAndAllow();
        menuItem(R.id.theme_select);
        Main.toolbar.getMenu().performIdentifierAction(R.id.theme_select, 0);
        // Theme entry 1 saves "1" and recreates Main, which replaces `Main.instance`. The new
        // activity, its pager background and the other two screens all take the red variants.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", Prefs.getString("savedTheme", ""));
        assertTrue(Main.instance != main);
        assertEquals(0xFFD32F2F, CallListAdapter.getThemeColor(Main.instance, R.attr.colorPrimary));
        assertEquals(R.drawable.back_red, shadowOf(Main.viewPager.getBackground()).getCreatedFromResId());
        // The theme id is read from the framework's private field, as the activity exposes no
        // public getter for it.
        assertEquals(R.style.RecycleRedTheme, (int) ReflectionHelpers.getField(
                Robolectric.buildActivity(RecycleBinActivity.class).setup().get(), "mThemeResource"));
        assertEquals(R.style.RedAppTheme, (int) ReflectionHelpers.getField(
                Robolectric.buildActivity(DeleteRecordingsActivity.class).setup().get(), "mThemeResource"));
    }

    @Test
    public void languageChangeBringsMainBack() throws Exception {
        Main main = startAndAllow();
        menuItem(R.id.language);
        Main.toolbar.getMenu().performIdentifierAction(R.id.language, 0);
        // Language entry 1 saves index 1 and finishes Main with a restart intent. Building Main
        // from that intent shows the ru locale applied.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Prefs.getInt("locale", 0));
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        Main restarted = Robolectric.buildActivity(Main.class, next).setup().get();
        assertEquals(new Locale("ru"), restarted.getResources().getConfiguration().locale);
        // Resets the JVM-wide default locale, which the language change alters, so later tests run
        // in US English.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void exitPromptOnFirstBack() throws Exception {
        Main main = startAndAllow();
        // While `exitPrompt` is true, the first back press shows the rate dialog instead of
        // finishing. Its negative button clears the flag, so the next back press closes Main.
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertFalse(main.isFinishing());
        ((android.support.v7.app.AlertDialog) rate).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.getBoolean("exitPrompt", true));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void keepsRecordingsOutOfTheMusicLibrary() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        // Launching Main writes `.nomedia` into the recordings folder and opens the overlay
        // permission screen. Turning `addToMusicLib` on and then updating removes the file.
        assertTrue(new File(appDir, ".nomedia").exists());
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        Prefs.saveBoolean("addToMusicLib", true);
        new AppHelper().updateNoMediaFile(app);
        assertFalse(new File(appDir, ".nomedia").exists());
    }
}
