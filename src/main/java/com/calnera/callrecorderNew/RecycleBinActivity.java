/*
 * Lists the recordings held in the recycle bin. The user can search them, select several in an
 * action mode, and restore or permanently delete them; a banner ad is also shown. Most state is
 * static, so the static helpers toggleItem, updateSelection and reloadList can reach the adapter,
 * views and action mode without an activity reference. They rely on onCreate having set instance,
 * utils and the views first. reloadList replaces items and adapter and starts LoadRecordsTask.
 * Restore and delete pass the adapter's selected positions to MoveRecordingsTask and DeleteTask on
 * the thread pool, and onDestroy cancels whichever tasks are still held.
 */
package com.calnera.callrecorderNew;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.calllist.CallRecord;
import app.calllist.RecycleBinAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class RecycleBinActivity extends AppCompatActivity {
	/**
	 * Backing list for adapter. reloadList reassigns both together, so the adapter always wraps
	 * the current list.
	 */
	private static ArrayList<CallRecord> items = new ArrayList<>();
	private static RecycleBinAdapter adapter;
	private static AppHelper utils;
	private static SearchView searchView;
	private static ProgressBar progressBar;
	private static ListView listView;
	private static Drawable incomingIcon;
	private static Drawable outgoingIcon;
	private static LoadRecordsTask loadTask;
	private static MoveRecordingsTask restoreTask;
	private static DeleteTask deleteTask;
	private AdView adView;
	public static RecycleBinActivity instance;
	/**
	 * Non-null while the selection action mode is showing. onDestroyActionMode resets it to null,
	 * which lets updateSelection start a new mode on the next selection.
	 */
	public static ActionMode actionMode;

	/**
	 * Wires the search action view to the adapter's filter on every keystroke and on submit.
	 * Collapsing the search item filters with "", which brings back the full list. If anything
	 * fails before the listeners are set, the failure is logged and the method returns, leaving
	 * search unwired.
	 */
	private void setupSearch(Menu aMenu) {
		try {
			MenuItem aSearchItem = aMenu.findItem(R.id.search);

			// The platform lookup is used from Honeycomb on and the compat lookup below it. Either
			// way the result must be a SearchView for the cast to succeed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				searchView = (SearchView) aSearchItem.getActionView();
			} else {
				searchView = (SearchView) MenuItemCompat.getActionView(aSearchItem);
			}

			searchView.setQueryHint(getResources().getString(android.R.string.search_go));
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation aAnimation = AnimationUtils.loadAnimation(RecycleBinActivity.this, R.anim.anim_slide_in_left);
					LinearLayout aLinearLayout = (LinearLayout) searchView.findViewById(R.id.search_bar);
					// The slide-in is played only when a view with id search_bar is found inside
					// the SearchView.
					if (aLinearLayout != null) {
						aLinearLayout.startAnimation(aAnimation);
					}
				}
			});

			if (searchView == null)
				return;

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String aNewText) {
					adapter.getFilter().filter(aNewText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String aQuery) {
					adapter.getFilter().filter(aQuery);
					return true;
				}
			});

			MenuItemCompat.setOnActionExpandListener(aSearchItem, new MenuItemCompat.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					adapter.getFilter().filter("");
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			// Reaches the query text field by walking child indexes 0, 2, 1 and 0 of the
			// SearchView's layout, then recolours its hint and text. If the layout differs, the
			// cast or lookup throws, and both the colours and the submit button on the next lines
			// are silently skipped.
			SearchView.SearchAutoComplete aSearchAutoComplete = (SearchView.SearchAutoComplete) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
			aSearchAutoComplete.setHintTextColor(getResources().getColor(R.color.off_white));
			aSearchAutoComplete.setTextColor(Color.WHITE);
			searchView.setSubmitButtonEnabled(true);

		} catch (Exception aE) {
		}
	}

	public static void toggleItem(int position) {
		updateSelection(position);
	}

	/**
	 * Toggles one row and keeps the action mode in step with the count. The first selected row
	 * starts the mode and deselecting the last one finishes it. For example, selecting rows 2 and
	 * 5 sets the title to the "selected" string followed directly by 2, and deselecting both ends
	 * the mode.
	 */
	public static void updateSelection(int position) {
		adapter.toggleSelected(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;

		if (hasCheckedItems && actionMode == null) {
			actionMode = instance.startSupportActionMode(actionModeCallback);
		} else if (!hasCheckedItems && actionMode != null) {
			actionMode.finish();
		}

		if (actionMode != null) {
			actionMode.setTitle(instance.getResources().getString(R.string.selected) + adapter.getSelectedCount());
		}
	}

	/**
	 * Shared callback for the selection action mode. onCreateActionMode inflates menu_recyle_bin,
	 * and every handler works through the static adapter.
	 */
	public static ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {

			// From Honeycomb on, the three actions are forced onto the bar and true reports that
			// the menu changed. On older versions, or if an item is missing, it returns false.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					menu.findItem(R.id.action_restore).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menu.findItem(R.id.action_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					return true;
				}
			} catch (Exception aE) {
			}
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
			// The selection is read once and handed to the restore or delete task along with mode.
			final SparseBooleanArray selected = adapter.getSelectedItems();
			boolean result = true;
			switch (menuItem.getItemId()) {

				case R.id.action_restore:

					restoreTask = new MoveRecordingsTask(RecycleBinActivity.instance, adapter, selected, utils, mode);
					restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case R.id.action_delete:
					// Deletion runs only after confirmation. The message formats the selected
					// count into delete_confirm_fmt, and cancelling finishes the mode, which
					// clears the selection.
					DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE: {
									// delete
									deleteTask = new DeleteTask(instance, adapter, selected, mode);
									deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								break;
								case DialogInterface.BUTTON_NEGATIVE: {
									// cancel
									mode.finish();
								}
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					builder.setTitle(instance.getResources().getString(R.string.delete))
							.setMessage(String.format(instance.getResources().getString(R.string.delete_confirm_fmt), adapter.getSelectedItems().size()))
							.setPositiveButton(instance.getResources().getString(R.string.delete), confirmDialogListener)
							.setNegativeButton(instance.getResources().getString(android.R.string.cancel), confirmDialogListener);

					Dialog dialog = builder.create();

					if (dialog.getWindow() != null) {
						dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
					}
					dialog.show();

					break;
				case R.id.action_select_all:
					// The title is refreshed here because select-all bypasses updateSelection,
					// which normally keeps it current.
					adapter.selectAll(true);
					if (actionMode != null) {
						actionMode.setTitle(instance.getResources().getString(R.string.selected) + adapter.getSelectedCount());
					}
					break;
				default:
					result = false;
					break;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// However the mode ends, the selection is cleared and actionMode is nulled, so the
			// next selection starts a fresh mode.
			adapter.clearSelection();
			actionMode = null;

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_recyle_bin, menu);
			return true;
		}
	};

	/**
	 * May be called from any thread: the work is posted to the UI thread because it touches views
	 * and the adapter. It requires instance to be set.
	 */
	public static void reloadList() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any open selection mode is ended first, since its selection refers to rows of
				// the adapter about to be discarded.
				if (actionMode != null)
					actionMode.finish();
				if (progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
				if (adapter != null)
					adapter.clear();
				// A load still running from an earlier reload is cancelled, so it doesn't show its
				// list, and fills a list of its own.
				utils.cancelTask(loadTask);
				items = new ArrayList<>();
				// A fresh adapter is built over the new items list. The search filter and
				// selection handlers use this static field, so it is replaced before the load task
				// starts.
				adapter = new RecycleBinAdapter(instance, R.layout.bin_list_item, items);
				// Both branches build the same task. From Honeycomb on it runs on the thread pool,
				// and on older versions with execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					loadTask = new LoadRecordsTask(instance, utils, progressBar, incomingIcon, outgoingIcon, items, listView, adapter);
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else {
					loadTask = new LoadRecordsTask(instance, utils, progressBar, incomingIcon, outgoingIcon, items, listView, adapter);
					loadTask.execute();
				}
			}
		});
	}

	private void loadAd() {
		try {
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
			// The ad view is made visible only once an ad has loaded. Any failure in this method
			// is only logged, so the screen still works without an ad.
			AdListener aAdListener = new AdListener() {
				@Override
				public void onAdLoaded() {

					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			};

			adView.setAdListener(aAdListener);

			adView.loadAd(adRequest);
		} catch (Exception ee) {
			ee.printStackTrace();

		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		utils = new AppHelper();
		// The theme is applied before super.onCreate so that it takes effect on the views created
		// afterwards.
		AppHelper.applyRecycleTheme(this);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
		setContentView(R.layout.bin_activity);
		// Set before reloadList, which posts its work through instance.
		instance = this;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
		utils = new AppHelper();
		listView = (ListView) findViewById(R.id.listView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		incomingIcon = getResources().getDrawable(R.drawable.action_incoming);

		outgoingIcon = getResources().getDrawable(R.drawable.action_outgoing);

		// Called after the view lookups and icon loads because reloadList hands listView,
		// progressBar and both icons to the load task.
		reloadList();
		loadAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search, menu);
		setupSearch(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		// Each task is cancelled, and its static field is cleared when cancelTask returns true, so
		// a finished screen does not keep running work.
		if (utils.cancelTask(loadTask))
			loadTask = null;
		if (utils.cancelTask(restoreTask))
			restoreTask = null;
		if (utils.cancelTask(deleteTask))
			deleteTask = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button only finishes this activity, returning to the one beneath it.
				this.finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onPause() {

		if (adView != null)
			adView.pause();
		super.onPause();
		// The application-wide recycle-bin-open flag is cleared on pause and set again on resume,
		// so it is set only while this screen is in the foreground.
		CallRecorderApplication.clearRecycleBinOpen();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null)
			adView.resume();

		CallRecorderApplication.setRecycleBinOpen();
	}

}
