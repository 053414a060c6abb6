package com.calnera.callrecorderNew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calllist.CallListAdapter;
import app.calllist.CallRecord;
import app.calllist.FragmentTabAdapter;
import calllog.CallLogSyncer;

import java.util.ArrayList;

/**
 * Launcher screen: four tabs over the recordings (all, incoming, outgoing, important), a player
 * bar, search, multi-select delete and the app's menu. Like its tabs it keeps its views static, so
 * the tabs, tasks and services reach the newest instance.
 */
public class Main extends AppCompatActivity {

    public static Main instance;
    public static ViewPager viewPager;
    public static Toolbar toolbar;
    public ActionMode actionMode;

    private static View player;
    private static TextView playerTitle;
    private static Button playerButton;
    private static MediaPlayer mediaPlayer;
    private boolean exitPromptShown;

    /**
     * The action bar the tabs open on their first selected row: delete and select all act on the
     * open tab; ending it clears that tab's selection.
     */
    public ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            CallListAdapter adapter = openAdapter();
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // The paths are taken first: each deletion rebuilds the tabs' adapters.
                    SparseBooleanArray selected = adapter.getSelectedItems();
                    ArrayList<String> paths = new ArrayList<>();
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i))
                            paths.add(adapter.getRecord(selected.keyAt(i)).getFilePath());
                    }
                    AppHelper helper = new AppHelper();
                    for (String path : paths)
                        helper.deleteRecording(Main.this, path);
                    mode.finish();
                    return true;
                case R.id.action_select_all:
                    adapter.selectAll(true);
                    mode.setTitle(adapter.getSelectedCount() + "");
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            openAdapter().clearSelection();
            actionMode = null;
        }
    };

    private static CallListAdapter openAdapter() {
        switch (viewPager.getCurrentItem()) {
            case 1:
                return RecordingsListFragment.adapter;
            case 2:
                return OutgoingCallListFragment.adapter;
            case 3:
                return RecordingsFragment.adapter;
            default:
                return CallListFragment.adapter;
        }
    }

    /**
     * Shows the four tabs' loading bars while the recordings load, and hides them after.
     */
    public static void setListsVisible(boolean loading) {
        for (ProgressBar bar : new ProgressBar[]{CallListFragment.progressBar,
                RecordingsListFragment.progressBar, OutgoingCallListFragment.progressBar, RecordingsFragment.progressBar}) {
            if (bar != null)
                bar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public static void notifyListsChanged() {
        for (CallListAdapter adapter : new CallListAdapter[]{CallListFragment.adapter,
                RecordingsListFragment.adapter, OutgoingCallListFragment.adapter, RecordingsFragment.adapter}) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        if (instance != null)
            AppHelper.updateSubtitle(instance);
    }

    /**
     * Rebuilds the four lists from AppHelper.callDetails on the UI thread, so any thread may call
     * it.
     */
    public static void refreshAllLists() {
        if (instance == null)
            return;
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CallListFragment.loadCalls(instance);
                RecordingsListFragment.refreshCallList(instance);
                OutgoingCallListFragment.refreshList(instance);
                RecordingsFragment.refreshCallList(instance);
                notifyListsChanged();
            }
        });
    }

    /**
     * Reloads the recordings folder and calls_details when something changed since the last load
     * (the recorder, receiver and delete tasks set "load_calls_list") or nothing is loaded yet.
     */
    public static void loadCalls() {
        if (Prefs.getBoolean("load_calls_list", true) || AppHelper.callDetails.isEmpty()) {
            Prefs.saveBoolean("load_calls_list", false);
            new StartupTask().execute();
        }
    }

    /**
     * Not cancelable: yes allows recording and loads the lists, no closes the app.
     */
    public void showLegalDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.legal_title)
                .setMessage(R.string.legal_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.saveBoolean("legally_allowed", true);
                        AppHelper.startRecorderIfAllowed(Main.this);
                        loadCalls();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Hiding the player bar also stops and releases the player.
     */
    public static void setPlayerVisible(boolean visible) {
        if (!visible && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (player != null)
            player.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void playRecording(CallRecord record) {
        setPlayerVisible(false);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(record.getFilePath());
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setPlayerVisible(false);
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
            playerTitle.setText(record.getDisplayName());
            playerButton.setText(R.string.pause);
            setPlayerVisible(true);
        } catch (Exception e) {
            AppHelper.showToast(instance, e.getMessage());
            setPlayerVisible(false);
        }
    }

    /**
     * Brings a new Main up, so a changed language shows even when the current one is finishing.
     */
    public static void restartActivity() {
        if (instance != null)
            instance.startActivity(new Intent(instance, Main.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and theme must be set before any view is inflated.
        AppHelper.applyLocale(this);
        AppHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentTabAdapter tabs = new FragmentTabAdapter(getSupportFragmentManager());
        tabs.addFragment(new CallListFragment(), getString(R.string.pager_title_all));
        tabs.addFragment(new RecordingsListFragment(), getString(R.string.pager_title_in));
        tabs.addFragment(new OutgoingCallListFragment(), getString(R.string.pager_title_out));
        tabs.addFragment(new RecordingsFragment(), getString(R.string.pager_title_important));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // All four pages stay alive: they share static lists, and the last one's resume starts
        // the legal question or the loading.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(tabs);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                AppHelper.updateSubtitle(Main.this);
            }
        });
        AppHelper.applyThemeBackground(this, viewPager);

        player = findViewById(R.id.player);
        playerTitle = (TextView) findViewById(R.id.player_title);
        playerButton = (Button) findViewById(R.id.player_button);
        playerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null)
                    return;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playerButton.setText(R.string.play);
                } else {
                    mediaPlayer.start();
                    playerButton.setText(R.string.pause);
                }
            }
        });
        setPlayerVisible(false);

        AppHelper helper = new AppHelper();
        helper.updateNoMediaFile(this);
        helper.requestOverlayPermission(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        new ListSearch() {
            @Override
            Filterable list() {
                return openAdapter();
            }
        }.attach(menu.findItem(R.id.search));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.recycle_bin:
                startActivity(new Intent(this, RecycleBinActivity.class));
                return true;
            case R.id.delete_recordings:
                startActivity(new Intent(this, DeleteRecordingsActivity.class));
                return true;
            case R.id.sync:
                new CallLogSyncer().syncRecordings(this);
                return true;
            case R.id.theme_select:
                new AppHelper().handleMenuItem(this, R.id.theme_select, false);
                return true;
            case R.id.language:
                AppHelper.showLanguageDialog(this);
                return true;
            case R.id.feedback:
                AppHelper.sendFeedbackEmail(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * While "exitPrompt" is on, the first Back asks for a rating and the next one closes.
     */
    @Override
    public void onBackPressed() {
        if (Prefs.getBoolean("exitPrompt", true) && !exitPromptShown) {
            exitPromptShown = true;
            new AppHelper().showRateDialog(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallRecorderApplication.setForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CallRecorderApplication.clearForeground();
    }
}
