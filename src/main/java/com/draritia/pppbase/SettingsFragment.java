/*
 * Runs the protocol settings tab: a list of downloaded protocol sets plus add, update, e-mail and
 * help buttons, and the menu actions behind them. One downloadManager field is shared by every
 * download path: a null value means no download is running, and each finish callback sets it back
 * to null. When a request arrives while a download is running, its callbacks are moved onto that
 * running manager instead of starting a second one, so the request runs again once the first
 * finishes. The add and update buttons are disabled while work is pending and act as guards
 * against repeated taps. Available updates are queued in pendingUpdates and offered one dialog at
 * a time, and the next one is offered after each download completes.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import java.util.ArrayList;

public class SettingsFragment extends androidx.fragment.app.ListFragment implements BaseTabFragment, DownloadManager.CompletionCallback
{
	/**
	 * Queue of sets with an update still to be offered. Null means no queue is active;
	 * promptUpdateDownload takes from the front, and cancelling the dialog drops the whole queue.
	 */
	private ArrayList<ProtocolSet> pendingUpdates;
	/**
	 * The one download in progress, or null when idle. Every download callback clears it, which
	 * lets the next request create a fresh manager.
	 */
	private DownloadManager downloadManager;
	private String currentTag;
	/**
	 * Null until onCreateView runs, which is why updateButtonVisibility checks it before touching
	 * either button.
	 */
	private ImageButton addButton;
	private ImageButton updateButton;

	@Override
	public void setTabTag(String t)
	{
		currentTag = t;
	}

	@Override
	public boolean canBeSelected() { return true; }
	@Override
	public void release() { }

	/**
	 * Completion callback for downloads started with this fragment as listener. It marks the
	 * manager idle, re-enables both buttons, and offers the next queued update if one is waiting.
	 */
	@Override
	public void onDownloadDone(DownloadManager d)
	{
		Util.logTrace();

		downloadManager = null;
		addButton.setEnabled(true);
		updateButton.setEnabled(true);

		if (pendingUpdates != null)
			promptUpdateDownload(null);
	}

	/**
	 * Used only by tryStartDownloadManager. It just marks the manager idle and does not touch the
	 * buttons or the update queue.
	 */
	public DownloadManager.SetCallback downloadCompleteListener = new DownloadManager.SetCallback()
	{
		@Override
		public void onSet(DownloadManager d, ProtocolSet s)
		{
			downloadManager = null;
		}
	};

	/**
	 * Completion half of the listener pair used by tryStartDownloadManager. It only clears the
	 * manager, unlike the fragment's own onDownloadDone.
	 */
	public DownloadManager.CompletionCallback downloadListener = new DownloadManager.CompletionCallback()
	{
		@Override
		public void onDownloadDone(DownloadManager d)
		{
			downloadManager = null;
		}
	};

	/**
	 * Applies only in targeted mode and only after the view exists. In that mode add and update
	 * are shown one at a time: update when a protocol is chosen, add when none is.
	 */
	public void updateButtonVisibility()
	{
		if ((Util.isTargeted() == true) && (addButton != null))
		{
			if (Util.getChosenSet() != null)
			{
				addButton.setVisibility(View.GONE);
				updateButton.setVisibility(View.VISIBLE);
			}
			else
			{
				addButton.setVisibility(View.VISIBLE);
				updateButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets the protocol's contents and refreshes the list. If the deleted set was the chosen
	 * one, the choice is cleared and saved first, and the UI moves to the Settings tab with a
	 * notice.
	 */
	@SuppressWarnings("deprecation")
	public void deleteProtocol(ProtocolSet protocol)
	{
		AppState appState = AppState.getInstance();

		protocol.resetContents(false, false);

		// Compares identity, not id, so only the exact chosen instance triggers clearing the
		// selection.
		if (Util.getChosenSet() == protocol)
		{
			appState.applyChosenSet(null,false);
			appState.saveState();

			Util.getMainActivity().tabHost.setCurrentTabByTag("Settings");
			Util.showToast("No protocol selected.", Toast.LENGTH_LONG);
		}

		refreshProtocolList();
	}

	/**
	 * Rebuilds the adapter from AppState each time, then scrolls to and checks the row of the
	 * chosen set.
	 */
	public void refreshProtocolList()
	{
		AppState appState = AppState.getInstance();
		ArrayList<ProtocolSet> protocolSets = appState.getProtocolSets();
		IndexListAdapter adapter = new IndexListAdapter(Util.getContext(), R.layout.checked_list_item, protocolSets, appState.categories, appState.categoriesLong, IndexListAdapter.IndexListFlags.SHOW_DOWNLOADED);

		// Any exception from setting the adapter or the selection is logged and swallowed, so a
		// refresh never throws into callers such as deleteProtocol or onResume.
		try
		{
			setListAdapter(adapter);
			setSelection(adapter.getPosition(Util.getChosenSet()));

			getListView().setItemChecked(adapter.getPosition(Util.getChosenSet()), true);
		}
		catch (Exception e)
		{
			Util.logError(e.getMessage());
		}
	}

	/**
	 * Set callback for the index download started by the update button. It clears the manager and
	 * then scans for sets with updates.
	 */
	private void onCheckDownloadFinished(DownloadManager d, ProtocolSet s)
	{
		downloadManager = null;

		checkForUpdates();
	}

	/**
	 * Set callback for the index download started by the add button. Once the index is fresh, the
	 * add screen opens.
	 */
	private void onAddDownloadFinished(DownloadManager d, ProtocolSet s)
	{
		downloadManager = null;

		openAddProtocolScreen();
	}

	/**
	 * Set callback for a targeted first download. It refreshes the UI, starts a ProtocolRemover
	 * for the new set, and shows the restricted-content prompt when the set has such content.
	 */
	private void onNewProtocolDownloaded(DownloadManager d, ProtocolSet s)
	{
		Util.logTrace();

		downloadManager = null;

		Activity acx = getActivity();

		// The set callback may arrive off the main thread, so the list refresh and the button
		// updates are posted to the UI thread.
		acx.runOnUiThread(() -> {
			refreshProtocolList();
			addButton.setEnabled(true);
			updateButtonVisibility();
		});

		// Runs right after the UI work is posted, without waiting for the refresh to finish.
		ProtocolRemover pr = new ProtocolRemover(s);
		pr.start();

		if (s.fileSet.restrictedContent != null)
			Util.showPrompt(R.string.restrictedContentPromptInitial);
	}

	/**
	 * Reached after the index-only download that downloadNewProtocol runs when no terms version is
	 * stored, or when a download was already running. With the manager cleared, the call below
	 * creates a fresh manager.
	 */
	private void onNewProtocolFailed(DownloadManager d, ProtocolSet s)
	{
		downloadManager = null;

		downloadNewProtocol();
	}

	/**
	 * Set callback for downloadProtocol. It moves handling to the UI thread because
	 * onProtocolDownloaded refreshes the list and may show dialogs.
	 */
	private void onProtocolDownloadReady(DownloadManager d, ProtocolSet s)
	{
		Util.logTrace();

		// Takes the main activity from Util rather than getActivity, so the hop to the UI thread
		// does not depend on this fragment still being attached.
		Activity acx = Util.getMainActivity();

		acx.runOnUiThread(() -> {
			onProtocolDownloaded(s);
		});
	}

	/**
	 * Runs on the UI thread after a single set download. It may make the set the chosen one, then
	 * starts a ProtocolRemover, refreshes the list, and continues the update queue.
	 */
	private void onProtocolDownloaded(ProtocolSet s)
	{
		downloadManager = null;

		AppState appState = AppState.getInstance();

		// The set becomes chosen if switching is allowed, if nothing is chosen yet, or if it
		// replaces the chosen set by id. For example, with chosen id 7 and downloaded id 7 it is
		// applied even when switching is not allowed.
		if (Util.canSwitchProtocol() || (Util.getChosenSet() == null) || (Util.getChosenSet().id == s.id))
			appState.applyChosenSet(s, false);

		ProtocolRemover pr = new ProtocolRemover(s);
		pr.start();
		refreshProtocolList();

		// A waiting queued update takes priority, so the restricted-content prompt shows only when
		// no queue is active.
		if (pendingUpdates != null)
			promptUpdateDownload(null);
		else if (s.fileSet.restrictedContent != null)
			Util.showPrompt(R.string.restrictedContentPromptInitial);
	}

	/**
	 * Installed when downloadProtocol found a download already running. Once that one finishes,
	 * the manager is idle and the requested id is downloaded with a new manager.
	 */
	private void onProtocolRedownloaded(int id, DownloadManager d, ProtocolSet s)
	{
		downloadManager = null;

		downloadProtocol(id);
	}

	/**
	 * Starts an index download so updateAvailable flags are current, then checkForUpdates builds
	 * the queue.
	 */
	private void startUpdateCheck()
	{
		// A disabled update button means a check or add is already pending, so repeated taps are
		// ignored.
		if (updateButton.isEnabled() == false)
			return;

		addButton.setEnabled(false);
		updateButton.setEnabled(false);

		// When idle, a new manager downloads the index. Otherwise the running manager is pointed
		// at this fragment's callbacks and its result drives the check.
		if (downloadManager == null)
		{
			downloadManager = new DownloadManager(getActivity(), this::onCheckDownloadFinished, this);
			downloadManager.startIndexDownload();
		}
		else
		{
			// Re-binds the running manager to the current activity before swapping its callbacks.
			downloadManager.attachContext(getActivity());
			downloadManager.setSetCallback(this::onCheckDownloadFinished);
			downloadManager.setCompletionCallback(this);
		}
	}

	/**
	 * Shows one update dialog. With a null argument it takes the next set from the queue, and it
	 * clears the queue once the queue is empty.
	 */
	private void promptUpdateDownload(ProtocolSet s)
	{
		if (s == null)
		{
			if ((pendingUpdates == null) || (pendingUpdates.size() == 0))
			{
				pendingUpdates = null;
				return;
			}

			s = pendingUpdates.remove(0);
		}

		// Effectively final copy so the dialog listener can capture the set, since s is reassigned
		// above.
		ProtocolSet _s = s;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String message = Util.getString(R.string.updateAvailableDownloadMessage, s.name);
		
		// Size line only for a positive size; the value is divided by 1024 twice, so 5242880 is
		// shown as 5.0.
		if (s.downloadSize > 0)
			message += ("\n\n" + Util.getString(R.string.sizeWarningMax, (double)s.downloadSize / 1024.0f / 1024.0f));
		
		// Yes downloads this set, and the next prompt comes from onProtocolDownloaded or
		// onDownloadDone. No moves straight on to the next queued set.
		builder.setMessage(message).setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				downloadProtocol(_s.id);
				dialog.dismiss();
			}
		}).setNeutralButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				promptUpdateDownload(null);
				dialog.dismiss();
			}
		}).setNegativeButton("No to All", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling rather than dismissing fires the cancel listener, which drops the
				// rest of the queue.
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Also reached on back or outside tap because the dialog is cancelable, so these
				// end the queue like No to All.
				pendingUpdates = null;
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * The add button's disabled state guards against a second start while one is pending.
	 */
	private void startAddProtocol()
	{
		if (addButton.isEnabled() == false)
			return;

		Util.logTrace();

		addButton.setEnabled(false);

		// In targeted mode at most one protocol is added and it is downloaded directly. Otherwise
		// the add screen is used, after refreshing the index if a sync is due.
		if (Util.isTargeted())
		{
			if (Util.getChosenSet() != null)
			{
				Util.showToast(Util.getString(R.string.protocolAlreadyAddedMessage), Toast.LENGTH_LONG);
			}
			else
			{
				downloadNewProtocol();
			}
		}
		else
		{
			updateButton.setEnabled(false);

			// Opens the screen at once with both buttons still disabled; onResume enables them
			// again when the fragment returns to the front.
			if (AppState.getInstance().isSyncDue() == false)
			{
				openAddProtocolScreen();

				return;
			}

			if (downloadManager == null)
			{
				downloadManager = new DownloadManager(getActivity(), this::onAddDownloadFinished, this);
				downloadManager.startIndexDownload();
			}
			else
			{
				downloadManager.attachContext(getActivity());
				downloadManager.setSetCallback(this::onAddDownloadFinished);
				downloadManager.setCompletionCallback(this);
			}
		}
	}

	/**
	 * Starts the separate screen where protocols are picked for adding.
	 */
	private void openAddProtocolScreen()
	{
		Intent intent = new Intent(Util.getContext(), AddProtocolActivity.class);

		startActivity(intent);
	}

	/**
	 * Checks run in a fixed order and the first match wins: no chosen set, unavailable, update
	 * available, deprecated, sync due, known update info. Only when none apply is the user asked
	 * whether to e-mail a report.
	 */
	private void reportOutdatedProtocol()
	{
		AppState appState = AppState.getInstance();
		ProtocolSet set = Util.getChosenSet();

		// Nothing to report on, so only an explanatory alert is shown.
		if (set == null)
		{
			Util.showAlert(R.string.reportOutdatedProtocolSubject, R.string.reportOutdatedProtocolNoneSelectedMessage, null, false, false, false, false);

			return;
		}

		if (set.unavailable == true)
		{
			set.showUnavailableNotice(true);

			return;
		}
		
		if (set.updateAvailable == true)
		{
			set.showUpdateNotice(true);
			
			return;
		}
		
		if (set.deprecated == true)
		{
			set.showDeprecatedNotice(true);

			return;
		}

		if (appState.isSyncDue() == true)
		{
			Util.showAlert(R.string.reportOutdatedProtocolSubject, R.string.reportOutdatedProtocolNeedsRefreshMessage, null, false, false, false, false);

			return;
		}

		if (set.updateInfo != null)
		{
			Util.showAlert(R.string.reportOutdatedProtocolSubject, Util.getString(R.string.reportOutdatedProtocolUpdateInformationMessage, set.name, set.updateInfo), null, false, false, false, false);

			return;
		}

		// Yes sends a prefilled e-mail for the chosen set; No also shows a hint about other
		// protocols, but only outside targeted mode.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder
				.setMessage("Do you believe that the protocol for " + set.name + " is out of date?")
				.setTitle("Report Outdated Protocol")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Util.sendEmail("support@protocolapp.example", "Update Request: " + set.name, "Please be as detailed as possible about what needs to be updated. Please include:\n*If this is a new update, when does it take effect?\n*If there's been a general update, which protocols have changed?\n*If a protocol is missing, which one?\n*If a protocol is wrong or out of date, which one and what is wrong?\n\nFinally, please check your e-mail for follow-up questions and responses. All received reports are answered promptly!", false, null);

						dialog.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(!Util.isTargeted()) {
					Util.showAlert(R.string.reportOutdatedProtocolSubject, R.string.reportOutdatedProtocolDifferentProtocolMessage, null, false, false, false, false);
				}

				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Runs after the index download. It enables both buttons again and queues every set flagged
	 * with an update.
	 */
	private void checkForUpdates()
	{
		addButton.setEnabled(true);
		updateButton.setEnabled(true);

		AppState appState = AppState.getInstance();
		ArrayList<ProtocolSet> protocolSets = appState.getProtocolSets();

		// A fresh queue replaces any earlier one, so sets left from a previous check are not
		// offered twice.
		pendingUpdates = new ArrayList<ProtocolSet>();

		for (ProtocolSet set : protocolSets)
		{
			if (set.updateAvailable == true)
				pendingUpdates.add(set);
		}

		// An empty scan shows a no-updates alert and leaves no queue, so the prompt below is
		// skipped.
		if (pendingUpdates.size() == 0)
		{
			pendingUpdates = null;

			Util.showAlert(R.string.noUpdatesAvailableSubject, R.string.noUpdatesAvailableMessage, null, false, false, false, false);
		}

		if (pendingUpdates != null)
			promptUpdateDownload(null);
	}

	private void onAddClicked(View v)
	{
		startAddProtocol();
	}

	private void onUpdateClicked(View v)
	{
		startUpdateCheck();
	}

	/**
	 * Menu choices are passed on by their label text, which runMenuAction matches against its case
	 * labels.
	 */
	private void onEmailOptionSelected(String [] options, DialogInterface dialog, int which)
	{
		runMenuAction(options[which]);
	}

	/**
	 * Builds the e-mail menu from labels that must match runMenuAction's case labels exactly.
	 */
	private void showEmailMenu(View v)
	{
		ArrayList<String> options = new ArrayList<String>();

		// The report entry is left out only in targeted mode with no chosen protocol, since there
		// is nothing to report.
		if ((Util.isTargeted() == false) || (Util.getChosenSet() != null))
			options.add("Report Outdated Protocol");

		options.add("Share This App");
		options.add("Ask a Question");
		options.add("Report a Bug");

		String [] optionsCopy = new String[options.size()];

		options.toArray(optionsCopy);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Send E-Mail...");

		// The array is captured so the tapped index can be turned back into its label.
		builder.setItems(optionsCopy, (dialog, which) -> onEmailOptionSelected(optionsCopy, dialog, which));

		AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * Builds the help menu from account, information, targeted-mode and debug entries; each label
	 * is run through runMenuAction.
	 */
	private void showHelpMenu(View v)
	{
		ArrayList<String> options = new ArrayList<String>();

		AppState appState = AppState.getInstance();
		ProtocolSet set = Util.getChosenSet();

		// Account entries appear when AppState allows them or in debug mode, and show sign-in or
		// account depending on login state.
		if (appState.showUserAccount || Util.getDebugMode() == Util.debugModeDebug())
		{
			if (UserAccount.isLoggedIn())
				options.add("My Account...");
			else
				options.add("Sign in...");
		}

		options.add("Read App Messages");
		options.add("Visit Website");
		options.add("Terms of Service (Website)");
		options.add("Copyright Notices (Website)");

		options.add("Downloading Updates");

		if (Util.isAgencyBuild())
			options.add("Can't Find My Protocols");

		if (Util.isTargeted() == false)
		{
			options.add("Requesting Protocols");
			options.add("Deleting Protocols");
		}
		else
		{
			if (set != null)
				options.add("Delete Protocol");

			if (appState.showUserAccount == false)
			{
				// The acknowledge entries appear only for a chosen set whose files include an
				// acknowledgement.
				if ((set != null) && (set.fileSet.acknowledgement != null))
				{
					if (set.isAcknowledged())
					{
						options.add("Reacknowledge Receipt");
					}
					else
					{
						// runMenuAction matches by text, so this resource's text must equal one of
						// its case labels for the tap to do anything.
						options.add(Util.getString(R.string.acknowledgeReceipt));
					}
				}
			}
		}

		// Debug mode adds the force-update, gridline, DPI and server entries; beta mode adds only
		// the two mode switches below.
		if (Util.getDebugMode() == Util.debugModeDebug())
		{
			options.add("DEBUG: Force update");
			options.add("DEBUG: Toggle Gridlines");
			options.add("DEBUG: SetDPI");
			options.add("DEBUG: Set DebugMode to Debug");
		}

		if ((Util.getDebugMode() == Util.debugModeDebug()) || (Util.getDebugMode() == Util.debugModeBeta()))
		{
			options.add("BETA: Set DebugMode to Beta");
			options.add("BETA: Set DebugMode to None");
		}

		if (Util.getDebugMode() == Util.debugModeDebug())
		{
			options.add("DEBUG: Use Live Server");
			options.add("DEBUG: Use Dev Server");
			options.add("DEBUG: Use Blue/Green Server");
			options.add("DEBUG: Use Localhost Server");
		}

		String [] optionsCopy = new String[options.size()];

		options.toArray(optionsCopy);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Help...");

		builder.setItems(optionsCopy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runMenuAction(optionsCopy[which]);
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Makes the set at index the chosen one: unloads the current set, then loads the new one and
	 * activates it only if loading succeeded. The state is saved either way.
	 */
	public ProtocolSet selectProtocol(int index)
	{
		IndexListAdapter adapter = (IndexListAdapter) getListAdapter();

		// Index -1 clears the checked row and returns null without changing AppState.
		if (index == -1)
		{
			getListView().clearChoices();
			adapter.notifyDataSetChanged();

			return null;
		}

		getListView().setItemChecked(index, true);

		ProtocolSet set = adapter.getItem(index);

		AppState appState = AppState.getInstance();

		// The old set is unloaded and cleared first so that two sets are never loaded at once.
		if (Util.getChosenSet() != null)
		{
			Util.getChosenSet().unload();

			appState.applyChosenSet(null, true);
		}

		// Loading can fail; isLoaded decides whether the set is applied or the list selection is
		// undone.
		set.load();

		if (set.isLoaded() == true)
		{
			appState.applyChosenSet(set, true);

			set.activate();
		}
		else
		{
			// Undoes the check made above and rebuilds the list so that no unloaded set looks
			// selected.
			getListView().clearChoices();
			
			refreshProtocolList();
		}

		adapter.notifyDataSetChanged();

		appState.saveState();

		// Returns the set even when loading failed, so callers must not assume it is the chosen
		// one.
		return set;
	}

	/**
	 * Maps a list row to its set through the current adapter and deletes it.
	 */
	public void deleteProtocolAt(int position)
	{
		IndexListAdapter adapter = (IndexListAdapter) getListAdapter();
		ProtocolSet ps = adapter.getItem(position);

		deleteProtocol(ps);
	}

	/**
	 * Handles the long-press menu registered in onStart; only the delete item is handled here,
	 * using the pressed row's position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (item.getItemId() == R.id.context_settings_delete)
		{
			deleteProtocolAt(info.position);

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Targeted download of the one protocol for this build's targeted version.
	 */
	public void downloadNewProtocol()
	{
		Util.log("" + downloadManager);

		int version = Util.getTargetedVersion();
		final AppState appState = AppState.getInstance();

		// Without a stored terms version, only the index is fetched first, and onNewProtocolFailed
		// then runs this method again with an idle manager.
		if (downloadManager == null)
		{
			if (appState.tosVersion == null)
			{
				downloadManager = new DownloadManager(getActivity(), this::onNewProtocolFailed, this);
				downloadManager.startIndexDownload();
			}
			else
			{
				downloadManager = new DownloadManager(getActivity(), this::onNewProtocolDownloaded, this);
				downloadManager.startAddOrUpdate(version, false);
			}
		}
		else
		{
			// A download is already running, so the retry callback is attached to it and this
			// method runs again once it finishes.
			downloadManager.attachContext(getActivity());

			downloadManager.setSetCallback(this::onNewProtocolFailed);
			downloadManager.setCompletionCallback(this);
		}
	}

	/**
	 * Downloads one set by id, or queues the request behind a running download through
	 * onProtocolRedownloaded.
	 */
	public void downloadProtocol(int id)
	{
		if (downloadManager == null)
		{
			downloadManager = new DownloadManager(getActivity(), this::onProtocolDownloadReady, this);
			downloadManager.startAdd(id);
		}
		else
		{
			downloadManager.attachContext(getActivity());

			// The lambda captures id so that the retry after the running download asks for the
			// same set.
			downloadManager.setSetCallback((d, s) -> onProtocolRedownloaded(id, d, s));
			downloadManager.setCompletionCallback(this);
		}
	}

	/**
	 * Offers to add a protocol only when no set is marked selected; Yes takes the same path as the
	 * add button.
	 */
	public void promptAddProtocol()
	{
		AppState appState = AppState.getInstance();
		boolean anySelected = false;

		// Stops at the first selected set, since one is enough to skip the prompt.
		for (ProtocolSet set :
				appState.getProtocolSets()) {
			if (set.selected)
			{
				anySelected = true;

				break;
			}
		}

		if (anySelected == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder
				.setMessage((Util.isTargeted() == true)? R.string.addProtocolTargeted : R.string.addProtocolGeneric).setTitle(R.string.addProtocolSubject).setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startAddProtocol();
					}
				}).setNegativeButton("No", null);

			AlertDialog alert = builder.create();

			alert.show();
		}
	}

	/**
	 * Starts a background index refresh only when nothing is downloading, and reports whether it
	 * started one.
	 */
	public boolean tryStartDownloadManager()
	{
		if (downloadManager != null)
			return false;

		// Created with no context and with listeners that only clear the field, so the buttons and
		// update queue are left alone.
		downloadManager = new DownloadManager(null, downloadCompleteListener, downloadListener);
		downloadManager.startIndexDownload();

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.settings_context, menu);
	}

	/**
	 * The layout depends on targeted mode, but both layouts must contain the four buttons looked
	 * up here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;

		if (Util.isTargeted() == true)
			view = inflater.inflate(R.layout.settings_targeted, container, false);
		else
			view = inflater.inflate(R.layout.settings, container, false);

		// Kept as fields because the download paths enable and disable these two buttons.
		addButton = view.findViewById(R.id.addButton);
		addButton.setOnClickListener(this::onAddClicked);
		updateButton = view.findViewById(R.id.updateButton);
		updateButton.setOnClickListener(this::onUpdateClicked);

		ImageButton emailButton = view.findViewById(R.id.emailButton);

		emailButton.setOnClickListener(this::showEmailMenu);

		ImageButton helpButton = view.findViewById(R.id.helpButton);

		helpButton.setOnClickListener(this::showHelpMenu);

		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * List setup waits until onStart because getListView needs the view made in onCreateView.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		final ListView lv = getListView();

		// Single choice mode makes setItemChecked keep exactly one row checked for the chosen set.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(lv);

		lv.setTextFilterEnabled(false);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selecting a row loads it; an available update is then offered for that set
				// alone, outside the queue.
				ProtocolSet selectedSet = selectProtocol(position);

				if (selectedSet.updateAvailable)
					promptUpdateDownload(selectedSet);
			}
		});
	}

	/**
	 * Each return to the front rebuilds the list and ends with both buttons enabled, which clears
	 * any guard left from an earlier start.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		refreshProtocolList();

		IndexListAdapter adapter = (IndexListAdapter) getListAdapter();

		// Targeted mode only. With rows present but no chosen set, the first row's contents are
		// reset before the buttons are updated.
		if ((Util.isTargeted() == true) && (adapter != null))
		{
			if ((adapter.getCount() != 0) && (Util.getChosenSet() == null))
				adapter.getItem(0).resetContents(false, true);

			updateButtonVisibility();
		}

		addButton.setEnabled(true);
		updateButton.setEnabled(true);
	}

	@Override
	public void onDestroy()
	{
		Util.logTrace();

		// Cancels a running download so it does not call back into a destroyed fragment.
		if (downloadManager != null)
			downloadManager.cancelDownloads();

		super.onDestroy();
	}

	/**
	 * Runs a menu choice by its exact label text; an unknown label does nothing.
	 */
	public void runMenuAction(String option)
	{
		String appName = Util.getAppName();
		final AppState appState = AppState.getInstance();

		switch(option)
		{
			case "Report Outdated Protocol":
				reportOutdatedProtocol();

				break;
			case "My Account...":
				UserAccountFragment.newInstance().show(requireActivity().getSupportFragmentManager(), "userAccountView");

				break;
			case "Sign in...":
				UserAccount.showLoginDialog(null, null, true, null);

				break;
			case "Read App Messages":
				// Ignored messages are cleared first so that every app message is shown again.
				appState.clearIgnored();
				appState.showAppMessages();
				break;

			case "Visit Website":
				Util.openUrl("https://www.protocolapp.example");

				break;
			case "Terms of Service (Website)":
				Util.openUrl(Util.getTermsUrl());

				break;

			case "Copyright Notices (Website)":
				Util.openUrl(Util.getCopyrightUrl());

				break;

			case "Downloading Updates":
				Util.showToast("Tap the Update button to download protocol updates. If it doesn't find an update for your protocol and you believe this to be an error then tap the E-Mail button and choose \"Report Outdated Protocol\".", Toast.LENGTH_LONG);

				break;

			case "Can't Find My Protocols":
				Util.promptOpenUrl(R.string.googlePlayGenericSubject, "If your protocols are listed on https://www.protocolapp.example but are missing here then they are not sponsored in PPP Agency. They can be found in Paramedic Protocol Provider.", "https://play.google.com/store/apps/details?id=com.example.paramedicprotocolprovider");

				break;

			case "Requesting Protocols":
				Util.showToast("To request a protocol please visit https://www.protocolapp.example", Toast.LENGTH_LONG);

				break;

			case "Deleting Protocols":
				Util.showToast("To delete a protocol press down on it for the context menu.", Toast.LENGTH_LONG);

				break;

			case "Reacknowledge Receipt":
			case "Acknowledge Receipt":
				// Starts a ProtocolRemover for the chosen set, the same call made after each
				// download.
				ProtocolRemover pr = new ProtocolRemover(Util.getChosenSet());

				pr.start();
				break;

			case "Ask a Question":
				Util.sendEmail("support@protocolapp.example", "A question regarding " + appName, "I have a question regarding " + appName + ":\n\n\n", true, null);

				break;

			case "Report a Bug":
				Util.sendEmail("support@protocolapp.example", appName + " bug report", "Please describe the bug (including what happened and what you were doing when it happened) in detail below:\n\n\n", true, null);

				break;

			case "Delete Protocol":
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder
					.setMessage("Delete protocol contents?").setTitle("Delete Protocol").setCancelable(true).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The buttons are updated after deleting so that add shows again once
							// no protocol is chosen.
							deleteProtocol(Util.getChosenSet());
							updateButtonVisibility();

							dialog.dismiss();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

				AlertDialog alert = builder.create();

				alert.show();

				break;

			// Invalidates the chosen set and downloads it again by id; with no chosen set nothing
			// happens.
			case "DEBUG: Force update":
				ProtocolSet set = Util.getChosenSet();

				if (set != null)
				{
					set.invalidate();

					downloadProtocol(set.id);
				}

				break;

			// Each server choice writes both URLs and saves the state.
			case "DEBUG: Use Live Server":
				appState.serverUrl = "https://api.protocolapp.example/";
				appState.portalUrl = "https://portal.protocolapp.example/";
				appState.saveState();

				break;
			case "DEBUG: Use Dev Server":
				appState.serverUrl = "https://api.dev.protocolapp.example/";
				appState.portalUrl = "https://portal.dev.protocolapp.example/";
				appState.saveState();

				break;
			case "DEBUG: Use Blue/Green Server":
				appState.serverUrl = "https://production-bluegreen.protocolapp.example/";
				appState.portalUrl = "https://portal-bluegreen.protocolapp.example/";
				appState.saveState();

				break;
			case "DEBUG: Use Localhost Server":
				Util.showAlert(R.string.alertSubject, getString(R.string.localhostServer), null, false, false, false, false);
				appState.serverUrl = "http://10.0.2.2:8000/";
				appState.portalUrl = "http://10.0.2.2:3000/";
				appState.saveState();

				break;
			// The three mode entries below change the debug mode and confirm it with a short
			// notice.
			case "DEBUG: Set DebugMode to Debug":
				Util.setDebugMode(Util.debugModeDebug());
				Util.showToast("DebugMode set to Debug.", Toast.LENGTH_SHORT);
				
				break;
			case "BETA: Set DebugMode to Beta":
				Util.setDebugMode(Util.debugModeBeta());
				Util.showToast("DebugMode set to Beta.", Toast.LENGTH_SHORT);
				
				break;
			case "BETA: Set DebugMode to None":
				Util.setDebugMode(Util.debugModeNone());
				Util.showToast("DebugMode set to None.", Toast.LENGTH_SHORT);
				
				break;
			case "DEBUG: Toggle Gridlines":
				// The gridline toggle is stored by flipping the loaded flag on AppState.
				appState.loaded = (AppState.getInstance().loaded == false);

				break;
			// Asks for a DPI value, offering the screen's current density as the default.
			case "DEBUG: SetDPI":
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				final int defaultDpi = metrics.densityDpi;

				final EditText input = new EditText(Util.getContext());

				input.setInputType(InputType.TYPE_CLASS_NUMBER);

				builder = new AlertDialog.Builder(getActivity());
				
				builder.setMessage("Which DPI should the PDFRenderer use? Default is " + defaultDpi).setTitle("DPI to use?").setView(input).setCancelable(true).setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {						
						// Input that is not a number falls back to the default; for example "abc"
						// gives defaultDpi and "320" gives 320.
						try
						{
							appState.densityDpi = Integer.parseInt(input.getText().toString());
						}
						catch (Exception e)
						{
							appState.densityDpi = defaultDpi;
						}
						
						// Zero or negative values also fall back, so "0" gives defaultDpi.
						if (appState.densityDpi <= 0)
							appState.densityDpi = defaultDpi;
					}
				}).setNegativeButton("Cancel", null);
				
				alert = builder.create();
				
				alert.show();
				
				// The dialog's window is only available once the dialog is shown, so the keyboard
				// setting is applied after show.
				alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				break;
			case "Share This App":
				Util.sendEmail(null, appName + " app", "I've been using this app, '" + appName + "' to view EMS protocols on my mobile device. Visit https://www.protocolapp.example for more info!", false, null);

				break;
		}
	}
}
