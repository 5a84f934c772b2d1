/*
 * Holds the app's process-wide state in one instance that create makes and getInstance returns,
 * and persists it to state.plist in internal storage. That state covers the protocol set list,
 * categories, server messages, terms text, server URLs and ignored-message keys. load calls
 * loadState, which parses the plist, copies the known keys into fields, runs migrations keyed on
 * stored version codes, reopens the previously chosen restricted set and shows pending app
 * messages. saveState rebuilds the map from the fields and takes the chosen set from the list
 * fragment. applyProtocolSets merges a freshly fetched list into the current one and saves it.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.draritia.PPPWashtenawLivingstonMCA.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A singleton for storing app state.
 */
public class AppState {

	static NetworkStatus networkStatus;
	/**
	 * Time of the last sync
	 */
	private Calendar lastSync;

	/**
	 * The current list of all available protocols that the user has access to
	 */
	private ArrayList<ProtocolSet> protocolSets;

	boolean reportedOS;

	ArrayList<HashMap<String, Object>> messages;

    String tosVersion;

    String tos;

	private ArrayList<String> ignoredMessages;
	/**
	 * Keys built as type followed by id that are ignored only for this process; saveState writes
	 * ignoredMessages but never this list.
	 */
	private final ArrayList<String> sessionIgnoredMessages;

	/**
	 * Assigned only by create; getInstance throws until then, and loadState and load reach the
	 * object through it.
	 */
	private static AppState instance;

	boolean loaded = false;

	boolean showUserAccount = false;

	ArrayList<String> categories;
	ArrayList<String> categoriesLong;

	/**
	 * saveState reads protocolListView for the chosen id, while applyChosenSet and checkAccess
	 * call these fragments without null checks, so they must be assigned before those calls.
	 */
	ChapterFragment protocolListView;
	TabsFragmentActivity tabsActivity;
	ContactsFragment protocolStatusView;
	FavoritesFragment protocolSetView;
	SettingsFragment protocolAdapter;

	/**
	 * The chosen set's user access key now (currentKey) and when its content was loaded
	 * (loadedKey); ProtocolSet keeps both.
	 */
	String currentKey;
	String loadedKey;

	Activity activity;

	protected AppState(TabsFragmentActivity act) {
		tabsActivity = act;
		protocolSets = new ArrayList<>();
		ignoredMessages = new ArrayList<>();
		sessionIgnoredMessages = new ArrayList<>();
		categories = new ArrayList<>();
		categoriesLong = new ArrayList<>();
		try {
			// Only a default; loadState replaces it with the stored code, which then drives the
			// upgrade migrations.
			appVersionCode = tabsActivity.getPackageManager().getPackageInfo(tabsActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Util.logException(e);
			appVersionCode = 0; //shouldn't happen
		}
		minGlobalAndroidVersionCode = 1;

		acceptedTosVersion = "0001-01-01"; // start very early if none have been accepted yet
		densityDpi = tabsActivity.getResources().getDisplayMetrics().densityDpi;

		serverUrl = "https://api.protocolapp.example/";
		portalUrl = "https://portal.protocolapp.example/";
	}

	void clearIgnored() {
		ignoredMessages.clear();
		sessionIgnoredMessages.clear();
	}

	/**
	 * The minimum version code that this device needs to run the app
	 */
	int minGlobalAndroidVersionCode;

	/**
	 * Version code of the app that last saved the state
	 */
	int appVersionCode;

	int densityDpi;

	/**
	 * This version of the Terms of Service is accepted
	 */
	String acceptedTosVersion;

	/**
	 * URL of API server to communicate with
	 */
	String serverUrl;

	/**
	 * URL of the portal server to communicate with
	 */
	String portalUrl;



    /**
     * Fails with IllegalStateException instead of creating lazily, because construction needs the
     * activity that only create receives.
     */
    public static AppState getInstance() {
		if (instance == null) {
			throw new IllegalStateException("No root set for AppState");
		}
		return instance;
	}

	/**
	 * Replaces any earlier instance, so getInstance no longer returns objects made before this
	 * call.
	 */
	public static AppState create(TabsFragmentActivity parent) {
		instance = new AppState(parent);
		return instance;
	}

	boolean isSyncDue() {
		// True when markSynced was never called or more than 300000 ms have passed; e.g. a sync
		// 200 s ago gives 200000, which is not above the limit, so no sync is due.
		return lastSync == null || ((Calendar.getInstance().getTimeInMillis() - lastSync.getTimeInMillis()) > 300000L);
	}

	/**
	 * Loads the saved state from the device
	 */
	@SuppressWarnings("unchecked")
	private void loadState() {
		// On a failed parse the current in-memory state, mostly constructor defaults, is written
		// over the file and parsed again; a second failure is fatal and nothing is loaded.
		boolean corrupted = false;
		PropertyListHandler handler = new PropertyListHandler(null);
		if (!handler.parse(new AtomicFile(Util.getFile("state.plist", Util.StorageLocation.Internal)))) {
			Util.showError("State is corrupted. Resetting app data.");
			corrupted = true;
		}
		if (corrupted) {
			instance.saveState();
			AtomicFile data = new AtomicFile(Util.getFile("state.plist", Util.StorageLocation.Internal));
			handler = new PropertyListHandler(null);
			if (!handler.parse(data)) {
				Util.showFatalError("Unable to reset app state. Please reinstall app.");
				return;
			}
		}
		HashMap<String, Object> map = (HashMap<String, Object>) handler.root;
		setProtocolSets(Util.readProtocolSets(handler));
		if (map.get("categories") != null)
			categories = (ArrayList<String>) map.get("categories");
		if (map.get("categoriesLong") != null)
			categoriesLong = (ArrayList<String>) map.get("categoriesLong");
		// Missing boolean keys count as false.
		reportedOS = map.get("reportedOS") != null && (Boolean) map.get("reportedOS");
		if (map.get("ignoredMessages") != null)
			ignoredMessages = (ArrayList<String>) map
					.get("ignoredMessages");
		if (map.get("messages") != null)
			messages = (ArrayList<HashMap<String, Object>>) map.get("messages");
		if (map.get("TOSVersion") != null)
			tosVersion = (String) map.get("TOSVersion");
		if (map.get("TOS") != null)
			tos = (String) map.get("TOS");
		if (map.get("acceptedTOSVersion") != null)
			acceptedTosVersion = (String) map.get("acceptedTOSVersion");
		if (map.get("useServer") != null)
			serverUrl = (String) map.get("useServer");
		if (map.get("usePortal") != null)
			portalUrl = (String) map.get("usePortal");

		showUserAccount = map.get("showUserAccount") != null && (boolean) map.get("showUserAccount");

		if (map.get("appVersionCode") != null)
			appVersionCode = (Integer) map.get("appVersionCode");
		if (map.get("minGlobalAndroidVersionCode") != null)
			minGlobalAndroidVersionCode = (Integer) map.get("minGlobalAndroidVersionCode");


		// saveState always writes chosen, with -1 meaning no set, so this key is unboxed without a
		// check.
		int chosen = (Integer) map.get("chosen");

		// A restored install may give the restricted set a new id. The previously chosen set is
		// moved to that id only if it and a set with the restored id exist. Otherwise the choice
		// is dropped and -1 is used.
		if (Util.isRestoredInstall() && Util.getRestoredSetId() != chosen && chosen != -1) {
			// Move the previously chosen set to the id it was restored under
			ProtocolSet potentialChosen = Util.findProtocolSet(chosen);
			ProtocolSet restoredSet = Util.findProtocolSet(Util.getRestoredSetId());
			if (restoredSet != null && potentialChosen != null &&
					potentialChosen.isRestricted()) {
				// The id change is saved and reloaded before the list edit, so the set's metadata
				// and content follow its new id.
				potentialChosen.id = Util.getRestoredSetId();
				potentialChosen.saveMetadata();
				potentialChosen.reload();
				// The chosen set takes the place of the set with the restored id.
				instance.protocolSets.remove(potentialChosen);
				instance.protocolSets.set(instance.protocolSets.indexOf(restoredSet), potentialChosen);
				chosen = potentialChosen.id;
				saveState();
			} else {
				chosen = -1;
			}
		}

		// A legacy appVersion key forces appVersionCode to 20, so every upgrade step below runs.
		// Cases 10000 to 10301 have no break and fall into the 10400 to 10600 block, so the oldest
		// states get both the storage fix and the MD5 move; other values skip both.
		if (map.get("appVersion") != null) {
			this.appVersionCode = 20;
			switch ((Integer) map.get("appVersion")) {
			case 10000:
			case 10100:
			case 10300:
			case 10301:
				// Make sure external files are referenced correctly
				for (ProtocolSet set : getProtocolSets()) {
					if (set.downloaded) {
						set.storageLocation = Util.StorageLocation.LegacyExternal;
					}
				}
			case 10400:
			case 10500:
			case 10600:
			{
				if (chosen > -1) {
					ProtocolSet chosenSet = Util.findProtocolSet(chosen, instance.protocolSets);
					if (map.get("restrictedMD5") != null && chosenSet != null) {
						// Older state files kept the MD5 of the chosen set outside the set itself
						if (chosenSet.isRestricted()) {
							chosenSet.restriction.md5 = (String) map.get("restrictedMD5");
							chosenSet.saveMetadata();
							chosenSet.reload();
						}
					}
				}

			}
				break;
			}
		}

		// Each threshold is checked separately, so an old state runs every later step in order;
		// e.g. a stored code of 30 runs the under 37, under 20200 and under 20500 steps. Saving
		// the current code afterwards makes these run once.
		if (this.appVersionCode < Util.getPackageInfo().versionCode) {
			// App has been updated since last looked at state file, so do any  cleanup.
			if (this.appVersionCode < 25) {
				acceptedTosVersion = "0001-01-01";
			}
			if (this.appVersionCode < 37) {
				Util.deleteFile("account.dat", Util.StorageLocation.Internal, true);
				portalUrl = "https://portal.protocolapp.example/";
			}
			if (this.appVersionCode < 20200) {
				Util.deleteFile("account.dat", Util.StorageLocation.Internal, true);
				portalUrl = "https://portal.protocolapp.example/";
			}
			if (this.appVersionCode < 20500) {
				// Prefs move to secure storage first, then the old shared preferences file is
				// deleted.
				SecurePrefs.PrefsHelper prefs = SecurePrefs.PrefsHelper;
				prefs.migrateFromFile("shared_preferences.xml");
				Util.getContext().deleteSharedPreferences("shared_preferences.xml");
				String userPass = UserAccount.getStoredCredentials();
				if (userPass != null) {
					// Move the stored "user:password" credentials over
					final String username = userPass.split(":")[0];

					UserAccount.getInstance()._username = username;
					UserAccount.getInstance().save();
					final String newPassword = userPass.split(":", 2)[1];
					// A failed store is reported through showSaveError, which suppresses one
					// status code.
					prefs.storeStringBytes(newPassword).addOnFailureListener(e -> showSaveError(e));
					UserAccount.storeToken(newPassword);
				}
			}
			appVersionCode = Util.getPackageInfo().versionCode;
			saveState();
		}

		// The set is opened and applied only when it is still found and restricted; the state is
		// saved before and after that.
		if (chosen > -1) {
			ProtocolSet chosenSet = Util.findProtocolSet(chosen, instance.protocolSets);
			saveState();
			if (chosenSet != null && chosenSet.isRestricted()) {
				chosenSet.open();
				applyChosenSet(chosenSet, false);
				saveState();
			}
		}
		showAppMessages();
	}

	private void setProtocolSets(ArrayList<ProtocolSet> arrayList) {
		this.protocolSets = arrayList;
	}

	private static void showSaveError(Exception e) {
		// The check uses the exact class, so only a plain ApiException with API_NOT_CONNECTED is
		// silent; every other exception, subclasses included, shows an error.
		if (e.getClass() != ApiException.class || ((ApiException)e).getStatusCode() != CommonStatusCodes.API_NOT_CONNECTED) {
			/* Status code API_NOT_CONNECTED is not reported */
			Util.showError(Util.getString(R.string.saveBlockStoreError, e.getLocalizedMessage()));
		}
	}

	public void checkAccess(boolean isChecked) {
		for (ProtocolSet set : getProtocolSets()) {
			// A set is removed when it is available and needs an account, has neither free nor
			// trial access, and the user is not QA or verified. isChecked only controls the alert,
			// and the list is refreshed once after the loop.
			if (set.available && !UserAccount.isQaOrVerified(set) && set.requiresAccount && !set.freeAccess && !set.trialAccess) {
				if (isChecked) {
					Util.showAlert(R.string.accessRevokedSubject, Util.getString(R.string.accessRevoked, set.title), null, false, false, false, false);
				}
				protocolAdapter.deleteProtocol(set);
			}
		}
		protocolAdapter.refreshProtocolList();
	}

	boolean isLoginEnabled() {
		return showUserAccount;
	}

	ArrayList<ProtocolSet> getProtocolSets() {
		return protocolSets;
	}

	boolean isIgnored(int id, final String type) {
		// Keys join type and id, e.g. type "msg" with id 7 gives "msg7"; a match in either list
		// counts.
		return ignoredMessages.contains(type + id) || sessionIgnoredMessages.contains(type + id);
	}

	/**
	 * Loads the state file if it exists
	 */
	void load() {
		Util.prepareStorage();
		if (Util.fileExists("state.plist", Util.StorageLocation.Internal)) {
			// When the version is unchanged, exceptions propagate. After a version change, any
			// exception overwrites the file with the current state and shows a fatal error. The
			// last run version is recorded in every case, even when no state file exists.
			if (Util.getAppVersion() == Util.getLastRunVersion() ) {
				loadState();
			} else {
				try {
					loadState();
				} catch (Exception e) {
					instance.saveState();
					Util.logException(e);
					Util.showFatalError("State is corrupted. Resetting app data. Please re-launch.");
				}
			}
		}
		Util.setLastRunVersion(Util.getAppVersion());
	}

	/**
	 * Write current app state to file
	 */
	void saveState() {
		Util.prepareStorage();
		HashMap<String, Object> save = new HashMap<>();

		save.put("protocolList", protocolSets);
		save.put("categories", categories);
		save.put("categoriesLong", categoriesLong);
		save.put("ignoredMessages", ignoredMessages);
		save.put("reportedOS", reportedOS);
		save.put("appVersionCode", appVersionCode);
		save.put("acceptedTOSVersion", acceptedTosVersion);
		save.put("useServer", serverUrl);
		save.put("usePortal", portalUrl);
		save.put("showUserAccount", showUserAccount);
		save.put("minGlobalAndroidVersionCode", minGlobalAndroidVersionCode);
		if (tosVersion != null) {
			save.put("TOSVersion", tosVersion);
		}
		if (tos != null) {
			save.put("TOS", tos);
		}
		if (this.messages != null) {
			save.put("messages", messages);
		}

		// The chosen id comes from the set the list fragment currently shows, or -1 when there is
		// none.
		if (protocolListView != null && protocolListView.protocolSet != null) {
			save.put("chosen", protocolListView.protocolSet.id);
		} else {
			save.put("chosen", -1);
		}
		// The state is written through AtomicFile, so finishWrite replaces state.plist as a
		// whole.
		AtomicFile state = new AtomicFile(Util.getFile("state.plist", Util.StorageLocation.Internal));
		FileOutputStream stream = null;
		try {
			Util.log("Starting write for state AtomicFile");
			stream = state.startWrite();
		} catch (IOException e) {
			Util.log("FAILED write for state AtomicFile");
			Util.logException(e);
		}
		StateWriter.write(save, stream);
		state.finishWrite(stream);

		Util.log("Finished write for state AtomicFile");
	}

	void setIgnored(int id, final String type, boolean ignore, boolean session) {
		// Adding does not check for duplicates, and remove drops one matching entry, so repeated
		// ignores need repeated un-ignores.
		ArrayList<String> list = session ? sessionIgnoredMessages : ignoredMessages;
		if (ignore) {
			list.add(type + id);
		} else {
			list.remove(type + id);
		}
	}

	/**
	 * The three views are updated even for a null set so they clear. The root group is then shown,
	 * and the new and notice flags are acknowledged. Updates are acknowledged only when
	 * startPicker is false.
	 */
	void applyChosenSet(ProtocolSet set, boolean startPicker) {
		protocolListView.setProtocolSet(set);
		protocolSetView.showProtocolSet(set);
		protocolStatusView.showProtocolSet(set);
		if (set == null)
			return;
		protocolListView.setGroup(set.content.groups.get(set.content.rootGroup));

		if (set.isNew) {
			set.acknowledgeNew(false);
		}
		if (set.hasUpdate && !startPicker) {
			set.acknowledgeUpdate(false);
		}
		if (set.hasNotice) {
			set.acknowledgeNotice(false);
		}
	}

	void markSynced() {
		lastSync = Calendar.getInstance();
	}

	void showAppMessages() {
		if (this.messages != null && this.messages.size() != 0) {
			for (HashMap<String, Object> message : this.messages) {
				// A message shows when its date is at most today and its expiredate is after
				// today, compared as strings, and it targets android. appVersionCode must also
				// fall within the optional min and max codes, and any targetSet must exist and be
				// downloaded.
				boolean validMessage = (((String) message.get("date")).compareTo(Util.today()) <= 0) &&
						(((String) message.get("expiredate")).compareTo(Util.today()) > 0) && Util.isForPlatform(message, "android");
				if (validMessage) {
					Integer minAppVersion = (Integer) message.get("minVersionCodeForAndroid");
					Integer maxAppVersion = (Integer) message.get("maxVersionCodeForAndroid");
					if ((minAppVersion == null || appVersionCode >= minAppVersion) &&
							(maxAppVersion == null || appVersionCode <= maxAppVersion) &&
							((message.get("targetSet") == null) || (Util.findProtocolSet((Integer) message.get("targetSet")) != null
									&& Util.findProtocolSet((Integer) message.get("targetSet")).downloaded))) {
						Util.showAlert(R.string.appMessageSubject, (String) message.get("message"), null, false, false, true, false);
					}
				}
			}
		}
	}

	void applyProtocolSets(ArrayList<ProtocolSet> sets, ArrayList<Pair<String, String>> categories, ProtocolSet chosen) {
		// An incoming set that matches an available existing set either finishes that set's update
		// when it is the chosen one, with a flag for equal versions, or is copied and merged into
		// the existing object, which then takes its slot so references stay valid.
		for (int i = 0; i < sets.size(); i++) {
			ProtocolSet set = sets.get(i);
			ProtocolSet existing = Util.findProtocolSet(set.id);
			if (existing != null && existing.available) {
				if (set == chosen) {
					existing.finishUpdate(set.getVersion().equals(existing.getVersion()), false);
				} else {
					existing.copyFrom(set);
					existing.mergeFrom(set);
					sets.set(i, existing);
				}
			}
		}
		ArrayList<ProtocolSet> existingSets = getProtocolSets();
		// Downloaded sets missing from the new list are kept, appended and flagged new.
		for (int i = 0; i < existingSets.size(); i++) {
			ProtocolSet current = existingSets.get(i);
			if (Util.findProtocolSet(current.id, sets) == null && current.downloaded) {
				// Keep downloaded sets that are missing from the new list
				current.acknowledgeNew(false);
				current.isNew = true;
				sets.add(current);
			}
		}


		// Both lists are rebuilt index-aligned from the pairs, with the short name first and the
		// long name second.
		this.categories = new ArrayList<>();
		this.categoriesLong = new ArrayList<>();
		for (Pair<String, String> pair : categories) {
			this.categories.add(pair.first);
			this.categoriesLong.add(pair.second);
		}

		// The merged list replaces the current one before saving, so the saved protocolList
		// matches it.
		setProtocolSets(sets);
		saveState();
	}
}
