/*
 * Lists the protocol sets that are not yet downloaded and lets the user pick one to fetch through
 * a DownloadManager, allowing only one download at a time. A tap starts a full download. Debug
 * users also get a long-press menu for a shallow download. When the manager reports a set, the
 * screen clears its pending download, applies the set unless the download was shallow, saves state
 * and rebuilds the list. While resumed, the screen registers itself with Util and follows the
 * system auto-rotate setting.
 */
package com.draritia.pppbase;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draritia.PPPWashtenawLivingstonMCA.R;

public class AddProtocolActivity extends ListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Non-null while a download is in progress. Taps and the context menu do nothing until either
	 * manager callback sets it back to null.
	 */
	private DownloadManager activeDownload;
	private ContentObserver rotationObserver;

	/**
	 * Gets the set reported by the manager's set callback. A shallow download skips
	 * applyChosenSet, so it only saves state. The list is rebuilt from as.getProtocolSets() so it
	 * reflects what the download changed.
	 */
	private void onDownloadComplete(boolean shallow, DownloadManager manager, ProtocolSet set) {
		Util.logTrace();

		activeDownload = null;

		AppState as = AppState.getInstance();

		if (!shallow) {
			as.applyChosenSet(set, false);
		}

		as.saveState();
		setListAdapter(new IndexListAdapter(this, R.layout.list_item, as.getProtocolSets(), as.categories,
				as.categoriesLong, IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED));

		if (set.fileSet.restrictedContent != null) {
			Util.showPrompt(R.string.restrictedContentPromptInitial);
		}
	}

	/**
	 * Registered as the manager's completion callback, so it runs whenever the manager's
	 * finishTask reports, including errors and cancellation, and reopens the screen for a new
	 * download.
	 */
	private void onDownloadCancelled(DownloadManager manager) {
		Util.logTrace();
		activeDownload = null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == R.id.context_add_shallow) {
			IndexListAdapter adapter = (IndexListAdapter) getListAdapter();

			ProtocolSet set = adapter.getItem(info.position);
			// As with taps, nothing starts while a download is pending.
			if (activeDownload == null) startDownload(set, true);
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppState as;
		// If AppState.getInstance throws IllegalStateException, the activity closes before setting
		// a layout or registering any listener.
		try {
			as = AppState.getInstance();
		} catch (IllegalStateException ex) {
			finish();
			return;
		}

		Util.setActivity(this);

		setContentView(R.layout.addprotocol);

		final ListView listView = getListView();
		listView.setTextFilterEnabled(false);
		listView.setOnItemClickListener(this);

		// The context menu, which holds the shallow-add entry, is registered only for debug users.
		if (Util.isDebugUser()) {
			registerForContextMenu(listView);
		}
		setListAdapter(new IndexListAdapter(this, R.layout.list_item, as.getProtocolSets(), as.categories,
				as.categoriesLong, IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED));
		// Follows the system auto-rotate setting now, and the observer below keeps following it
		// until the activity is destroyed.
		if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		this.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
				rotationObserver = new ContentObserver(new Handler()) {
					public void onChange(boolean selfChange) {
						if (Settings.System.getInt(AddProtocolActivity.this.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
							AddProtocolActivity.this
									.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						} else {
							AddProtocolActivity.this
									.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}
					}
				});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.add_context, menu);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (activeDownload != null) {
			return;
		}

		IndexListAdapter adapter = (IndexListAdapter) getListAdapter();
		startDownload(adapter.getItem(position), false);
	}

	@Override
	protected void onDestroy() {
		if (rotationObserver != null) {
			getContentResolver().unregisterContentObserver(rotationObserver);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Util.logTrace();
		super.onPause();
		// Clearing the shared activity while paused keeps code that reads Util.getActivity, such
		// as the manager's dialogs, from using this screen; onResume registers it again.
		Util.setActivity(null);
	}

	@Override
	public void onResume() {
		Util.logTrace();
		super.onResume();
		Util.setActivity(this);
	}

	/**
	 * The shallow flag is captured by the lambda so the completion handler knows which kind of
	 * download finished. The set callback may come from the acknowledgment's worker thread, so
	 * the handler runs on the UI thread.
	 */
	private void startDownload(ProtocolSet set, boolean shallow) {
		// The set's id is passed as the manager's update index. The shallow flag chooses both the
		// terms prompt and whether old files are copied instead of fetched.
		activeDownload = new DownloadManager(this,
				(manager, downloadedSet) -> runOnUiThread(() -> onDownloadComplete(shallow, manager, downloadedSet)),
				this::onDownloadCancelled);
		activeDownload.startAddOrUpdate(set.id, shallow);
	}
}
