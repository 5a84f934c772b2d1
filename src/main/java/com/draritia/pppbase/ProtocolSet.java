package com.draritia.pppbase;

import android.util.AtomicFile;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A protocol set: its index data (a set dict of the index and of state.plist, README "Files of a
 * set"), and once downloaded its TOC (fileSet), content, and the user's notes and favourites.
 * The files live in getFolder() at storageLocation; the user data beside it, so that a new
 * download, which replaces the folder, keeps it.
 */
public class ProtocolSet {

	enum PubLevel {
		Published(0),
		QA(1);

		private final int value;

		PubLevel(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}
	}

	/** The content file: groups and protocols by uid, documents by file name. */
	static class Content {
		int rootGroup;
		String accessKey;
		HashMap<Integer, ProtocolGroup> groups = new HashMap<>();
		HashMap<Integer, ProtocolEntry> protocols = new HashMap<>();
		HashMap<String, Protocol> documents = new HashMap<>();

		Content() {
		}

		@SuppressWarnings("unchecked")
		Content(HashMap<String, Object> dict) {
			rootGroup = Util.getInt(dict, "rootGroup");
			accessKey = (String) dict.get("accessKey");
			// A group without "items" gets an empty list. Each item must be an Integer, or the
			// cast throws.
			for (Object item : list(dict, "groups")) {
				HashMap<String, Object> g = (HashMap<String, Object>) item;
				ArrayList<Integer> uids = new ArrayList<>();
				for (Object uid : list(g, "items")) {
					uids.add((Integer) uid);
				}
				ProtocolGroup group = new ProtocolGroup((String) g.get("title"), Util.getInt(g, "uid"), uids);
				group.color = Util.getInt(g, "color");
				group.icon = (String) g.get("icon");
				group.restricted = Util.getBoolean(g, "restricted");
				// A repeated uid replaces the earlier group; protocols below are keyed the same
				// way.
				groups.put(group.uid, group);
			}
			for (Object item : list(dict, "protocols")) {
				ProtocolEntry entry = new ProtocolEntry((HashMap<String, Object>) item);
				protocols.put(entry.uid, entry);
			}
			HashMap<String, Object> docs = (HashMap<String, Object>) dict.get("documents");
			if (docs != null) {
				for (Map.Entry<String, Object> doc : docs.entrySet()) {
					documents.put(doc.getKey(), new Protocol((HashMap<String, Object>) doc.getValue()));
				}
			}
		}
	}

	static class Info {
		int lastUpdated;
		String category;
		String ackText;
	}

	static class UserData {
		HashMap<Integer, String> notes = new HashMap<>();
		ArrayList<Integer> favorites = new ArrayList<>();
		String accessKey = "";
	}

	/** What the downloaded content is held to: the MD5 hex of its content file. */
	static class Restriction {
		String md5;
	}

	int id;
	String name;
	String title;
	String displayName;
	/**
	 * Integer rather than int, so an absent version stays null and getVersion falls back to
	 * updatedDate.
	 */
	Integer versionMajor;
	Integer versionMinor;
	Integer versionRevision;
	String updatedDate;
	int pubLevel;
	int setId;
	int setPk;
	int ackSetId;
	int siteKey;
	int setMeta;
	int downloadSize;
	String supportContact;
	String updateInfo;
	String mmr;
	String mmrVersion;
	String mmrDate;

	boolean available;
	boolean deprecated;
	boolean discontinued;
	boolean flagged;
	boolean requiresAccount;
	boolean freeAccess;
	boolean trialAccess;
	boolean accessControlEnabled;
	boolean skipLogging;

	// The device's own state
	boolean downloaded;
	boolean selected;
	boolean unavailable;
	boolean missingContent;
	boolean isNew;
	boolean hasUpdate;
	boolean hasNotice;
	boolean updateAvailable;
	boolean downloadStarted;
	boolean loaded;
	/**
	 * Used when the dict names no location.
	 */
	Util.StorageLocation storageLocation = Util.StorageLocation.Internal;

	Info info = new Info();
	Content content = new Content();
	ProtocolFileSet fileSet = new ProtocolFileSet();
	UserData userData = new UserData();
	Restriction restriction = new Restriction();
	/**
	 * Guards saveUserData until the user data has been read at least once.
	 */
	private boolean userDataRead;

	/**
	 * Reads a set dict of the index or of state.plist.
	 */
	ProtocolSet(HashMap<String, Object> dict) {
		id = Util.getInt(dict, "id");
		name = (String) dict.get("name");
		title = (String) dict.get("title");
		displayName = (String) dict.get("displayName");
		info.category = (String) dict.get("category");
		info.lastUpdated = Util.getInt(dict, "lastUpdated");
		info.ackText = (String) dict.get("ackText");
		// These must be integer values or absent, or the cast throws.
		versionMajor = (Integer) dict.get("versionMajor");
		versionMinor = (Integer) dict.get("versionMinor");
		versionRevision = (Integer) dict.get("versionRevision");
		updatedDate = (String) dict.get("updatedDate");
		pubLevel = Util.getInt(dict, "pubLevel");
		setId = Util.getInt(dict, "setId");
		setPk = Util.getInt(dict, "setPk");
		ackSetId = Util.getInt(dict, "ackSetId");
		siteKey = Util.getInt(dict, "siteKey");
		setMeta = Util.getInt(dict, "setMeta");
		downloadSize = Util.getInt(dict, "downloadSize");
		supportContact = (String) dict.get("supportContact");
		updateInfo = (String) dict.get("updateInfo");
		mmr = (String) dict.get("mmr");
		mmrVersion = (String) dict.get("mmrVersion");
		mmrDate = (String) dict.get("mmrDate");
		available = Util.getBoolean(dict, "available");
		deprecated = Util.getBoolean(dict, "deprecated");
		discontinued = Util.getBoolean(dict, "discontinued");
		flagged = Util.getBoolean(dict, "flagged");
		requiresAccount = Util.getBoolean(dict, "requiresAccount");
		freeAccess = Util.getBoolean(dict, "freeAccess");
		trialAccess = Util.getBoolean(dict, "trialAccess");
		accessControlEnabled = Util.getBoolean(dict, "accessControlEnabled");
		skipLogging = Util.getBoolean(dict, "skipLogging");

		downloaded = Util.getBoolean(dict, "downloaded");
		selected = Util.getBoolean(dict, "selected");
		unavailable = Util.getBoolean(dict, "unavailable");
		missingContent = Util.getBoolean(dict, "missingContent");
		isNew = Util.getBoolean(dict, "isNew");
		hasUpdate = Util.getBoolean(dict, "hasUpdate");
		hasNotice = Util.getBoolean(dict, "hasNotice");
		updateAvailable = Util.getBoolean(dict, "updateAvailable");
		if (dict.get("storageLocation") != null) {
			// valueOf throws IllegalArgumentException for a name that is not a StorageLocation.
			storageLocation = Util.StorageLocation.valueOf((String) dict.get("storageLocation"));
		}
		// Older state files have no md5 here, so it may be null.
		restriction.md5 = (String) dict.get("md5");
	}

	/**
	 * The set dict that StateWriter writes into state.plist.
	 */
	HashMap<String, Object> toDict() {
		// Uses the same keys the constructor reads, so a set survives a write and a read. Null
		// fields are put as null entries.
		HashMap<String, Object> dict = new HashMap<>();
		dict.put("id", id);
		dict.put("name", name);
		dict.put("title", title);
		dict.put("displayName", displayName);
		dict.put("category", info.category);
		dict.put("lastUpdated", info.lastUpdated);
		dict.put("ackText", info.ackText);
		dict.put("versionMajor", versionMajor);
		dict.put("versionMinor", versionMinor);
		dict.put("versionRevision", versionRevision);
		dict.put("updatedDate", updatedDate);
		dict.put("pubLevel", pubLevel);
		dict.put("setId", setId);
		dict.put("setPk", setPk);
		dict.put("ackSetId", ackSetId);
		dict.put("siteKey", siteKey);
		dict.put("setMeta", setMeta);
		dict.put("downloadSize", downloadSize);
		dict.put("supportContact", supportContact);
		dict.put("updateInfo", updateInfo);
		dict.put("mmr", mmr);
		dict.put("mmrVersion", mmrVersion);
		dict.put("mmrDate", mmrDate);
		dict.put("available", available);
		dict.put("deprecated", deprecated);
		dict.put("discontinued", discontinued);
		dict.put("flagged", flagged);
		dict.put("requiresAccount", requiresAccount);
		dict.put("freeAccess", freeAccess);
		dict.put("trialAccess", trialAccess);
		dict.put("accessControlEnabled", accessControlEnabled);
		dict.put("skipLogging", skipLogging);

		dict.put("downloaded", downloaded);
		dict.put("selected", selected);
		dict.put("unavailable", unavailable);
		dict.put("missingContent", missingContent);
		dict.put("isNew", isNew);
		dict.put("hasUpdate", hasUpdate);
		dict.put("hasNotice", hasNotice);
		dict.put("updateAvailable", updateAvailable);
		// Stored by constant name and read back with valueOf, so renaming a constant makes old
		// state files fail to load.
		dict.put("storageLocation", storageLocation.name());
		dict.put("md5", restriction.md5);
		return dict;
	}

	String getVersion() {
		if (versionMajor == null) {
			// Gives "null" when updatedDate is also missing.
			return String.valueOf(updatedDate);
		}
		// For example 2.1.0. A missing minor or revision shows as "null".
		return versionMajor + "." + versionMinor + "." + versionRevision;
	}

	// Files

	String getFolder() {
		// For id 12: folder "sets/12", temp "sets/12.tmp", user data "sets/12.user.plist". The
		// user data sits beside the folder, so deleting the folder keeps it.
		return "sets/" + id;
	}

	String getTempFolder() {
		return "sets/" + id + ".tmp";
	}

	/** The prefix of the names of the set's files. */
	String getPath() {
		return getFolder() + "/";
	}

	private String userDataName() {
		return "sets/" + id + ".user.plist";
	}

	/** Reads the TOC of the downloaded set. */
	boolean loadFiles() {
		return readToc(Util.getFile(getPath() + "toc.xml", storageLocation));
	}

	/** Reads the TOC that a download has just fetched into the temporary folder. */
	boolean loadNewFiles() {
		// A download always fetches the TOC to internal storage, whatever the set's location.
		return readToc(Util.getFile(getTempFolder() + "/toc.xml", Util.StorageLocation.Internal));
	}

	@SuppressWarnings("unchecked")
	private boolean readToc(File toc) {
		PropertyListHandler handler = new PropertyListHandler(null);
		if (!handler.parse(new AtomicFile(toc))) {
			return false;
		}
		// Replaced only after a successful parse; on failure the previous fileSet stays.
		fileSet = new ProtocolFileSet((HashMap<String, Object>) handler.root);
		return true;
	}

	/** Removes what an unfinished download left. */
	void cleanUp() {
		// The temp folder is removed from internal storage and, when that differs, from the set's
		// own location.
		Util.deleteFile(getTempFolder(), Util.StorageLocation.Internal, true);
		if (storageLocation != Util.StorageLocation.Internal) {
			Util.deleteFile(getTempFolder(), storageLocation, true);
		}
	}

	/**
	 * Records a download that has been moved into the folder: the TOC goes beside the files (it
	 * was fetched to internal storage) and the content file's MD5 is kept.
	 */
	void persist() {
		if (storageLocation != Util.StorageLocation.Internal) {
			// At Internal the TOC is not moved here.
			Util.moveFolder(getTempFolder() + "/toc.xml", Util.StorageLocation.Internal, getPath() + "toc.xml", storageLocation);
		}
		// Taken after the move. An unreadable file gives null, and load then does no check.
		restriction.md5 = md5(contentFile());
		saveMetadata();
	}

	/** The set dict lives in state.plist, so saving it saves the app state. */
	void saveMetadata() {
		AppState.getInstance().saveState();
	}

	// Life

	/** Reads the content, TOC and user data; loaded tells whether it worked. */
	@SuppressWarnings("unchecked")
	void load() {
		// Set first, so every early return leaves the set not loaded.
		loaded = false;
		File file = contentFile();
		PropertyListHandler handler = new PropertyListHandler(null);
		if (!handler.parse(new AtomicFile(file))) {
			Util.logError("Could not read the content of set " + id);
			return;
		}
		// Case-insensitive, so either case of hex matches.
		if (restriction.md5 != null && !restriction.md5.equalsIgnoreCase(md5(file))) {
			Util.logError("The content of set " + id + " is not what was downloaded.");
			return;
		}
		content = new Content((HashMap<String, Object>) handler.root);
		// The result is not checked; a failed read keeps the previous fileSet.
		loadFiles();
		// The user data is read afresh, replacing what is in memory.
		readUserData();
		AppState state = AppState.getInstance();
		// Both keys take the key stored with this set.
		state.loadedKey = userData.accessKey;
		state.currentKey = userData.accessKey;
		loaded = true;
	}

	/** The chosen set of a saved state is loaded when the app starts. */
	void open() {
		if (!loaded) {
			load();
		}
	}

	void unload() {
		loaded = false;
		content = new Content();
	}

	void reload() {
		unload();
		load();
	}

	boolean isLoaded() {
		return loaded;
	}

	/** Makes this the set in use (selected); the others are not. */
	void activate() {
		// Only one set is selected at a time.
		for (ProtocolSet set : AppState.getInstance().getProtocolSets()) {
			set.selected = false;
		}
		selected = true;
	}

	/** Takes in a download that persist recorded: its TOC, its content, and it is in use. */
	void refresh() {
		downloadStarted = false;
		updateAvailable = false;
		unavailable = false;
		// missingContent changes only when the TOC reads.
		if (loadFiles()) {
			missingContent = fileSet.restrictedContent != null;
		}
		load();
		// Runs even when load failed, so the set is selected whether or not loaded is true.
		activate();
	}

	/**
	 * Finishes the update of this (the old) copy when the new one has been downloaded: a new
	 * version ends the pending update; the content is let go unless keepLoaded.
	 */
	void finishUpdate(boolean sameVersion, boolean keepLoaded) {
		downloadStarted = false;
		if (!sameVersion) {
			updateAvailable = false;
			hasUpdate = false;
		}
		if (!keepLoaded) {
			unload();
		}
	}

	/** Takes the index data that describes the set (not its version) from a newer index. */
	void copyFrom(ProtocolSet other) {
		name = other.name;
		title = other.title;
		displayName = other.displayName;
		info.category = other.info.category;
		info.ackText = other.info.ackText;
		pubLevel = other.pubLevel;
		setId = other.setId;
		setPk = other.setPk;
		ackSetId = other.ackSetId;
		siteKey = other.siteKey;
		setMeta = other.setMeta;
		downloadSize = other.downloadSize;
		supportContact = other.supportContact;
		updateInfo = other.updateInfo;
		available = other.available;
		deprecated = other.deprecated;
		discontinued = other.discontinued;
		flagged = other.flagged;
		requiresAccount = other.requiresAccount;
		freeAccess = other.freeAccess;
		trialAccess = other.trialAccess;
		accessControlEnabled = other.accessControlEnabled;
		skipLogging = other.skipLogging;
	}

	/**
	 * Weighs a newer index's version against this one: a set not on the device takes it; a
	 * downloaded set keeps its own and notes an update, and a notice when it is no longer offered
	 * or is deprecated. Runs after copyFrom.
	 */
	void mergeFrom(ProtocolSet other) {
		// Any difference counts, in either direction: 1.2.0 against 1.1.9 is newer, and so is
		// 1.1.9 against 1.2.0.
		boolean newer = info.lastUpdated != other.info.lastUpdated || !getVersion().equals(other.getVersion());
		if (!downloaded) {
			versionMajor = other.versionMajor;
			versionMinor = other.versionMinor;
			versionRevision = other.versionRevision;
			updatedDate = other.updatedDate;
			info.lastUpdated = other.info.lastUpdated;
			mmr = other.mmr;
			mmrVersion = other.mmrVersion;
			mmrDate = other.mmrDate;
			return;
		}
		// hasUpdate is raised only when an update is first seen, so one the user acknowledged is
		// not raised again on every merge.
		if (newer && !updateAvailable) {
			hasUpdate = true;
		}
		updateAvailable = newer;
		// available has just come from copyFrom. A notice comes when the set first stops being
		// offered, and on every merge while it is deprecated.
		if ((!available && !unavailable) || deprecated) {
			hasNotice = true;
		}
		// Kept so the next merge can tell when availability first changes.
		unavailable = !available;
	}

	/** Marks the set out of date, so that it shows as needing an update. */
	void invalidate() {
		updateAvailable = true;
		saveMetadata();
	}

	/** Drops what the set holds from the last sign-in: the user's access key. */
	void reset() {
		// Read first so the notes and favourites are written back unchanged; saveUserData writes
		// nothing unless they have been read.
		readUserData();
		userData.accessKey = "";
		saveUserData();
	}

	/**
	 * Takes the set off the device: its files unless keepFiles, its notes and favourites unless
	 * keepUserData.
	 */
	void resetContents(boolean keepFiles, boolean keepUserData) {
		unload();
		if (!keepFiles) {
			// Deleted with all it holds. The user data file is outside the folder.
			Util.deleteFile(getFolder(), storageLocation, true);
		}
		if (!keepUserData) {
			// User data is always internal, whatever storageLocation is.
			Util.deleteFile(userDataName(), Util.StorageLocation.Internal, false);
			userData = new UserData();
		}
		fileSet = new ProtocolFileSet();
		restriction.md5 = null;
		downloaded = false;
		selected = false;
		updateAvailable = false;
		hasUpdate = false;
		missingContent = false;
	}

	// User data

	@SuppressWarnings("unchecked")
	private void readUserData() {
		// Reset first, and userDataRead is set even when the file is missing or unreadable. The
		// next save then writes the empty data.
		userData = new UserData();
		userDataRead = true;
		File file = Util.getFile(userDataName(), Util.StorageLocation.Internal);
		if (!file.exists()) {
			return;
		}
		PropertyListHandler handler = new PropertyListHandler(null);
		if (!handler.parse(new AtomicFile(file))) {
			return;
		}
		HashMap<String, Object> dict = (HashMap<String, Object>) handler.root;
		HashMap<String, Object> notes = (HashMap<String, Object>) dict.get("notes");
		if (notes != null) {
			for (Map.Entry<String, Object> note : notes.entrySet()) {
				// Plist keys are text, so the uids are parsed back. A key that is not a number
				// throws NumberFormatException.
				userData.notes.put(Integer.valueOf(note.getKey()), (String) note.getValue());
			}
		}
		for (Object uid : list(dict, "favorites")) {
			userData.favorites.add((Integer) uid);
		}
		if (dict.get("accessKey") != null) {
			userData.accessKey = (String) dict.get("accessKey");
		}
	}

	void saveUserData() {
		if (!userDataRead) {
			// Never overwrite notes that were not read
			return;
		}
		HashMap<String, Object> dict = new HashMap<>();
		dict.put("notes", userData.notes);
		dict.put("favorites", userData.favorites);
		dict.put("accessKey", userData.accessKey);
		AtomicFile file = new AtomicFile(Util.getFile(userDataName(), Util.StorageLocation.Internal));
		try {
			FileOutputStream stream = file.startWrite();
			StateWriter.write(dict, stream);
			file.finishWrite(stream);
		} catch (IOException e) {
			Util.logException(e);
		}
		// currentKey follows only a loaded set's key.
		if (loaded) {
			AppState.getInstance().currentKey = userData.accessKey;
		}
	}

	// State

	/**
	 * A downloaded set: its content is held to the restriction (the MD5, which older state files
	 * kept outside the set dict, so it may still be missing here).
	 */
	boolean isRestricted() {
		return downloaded;
	}

	boolean isAvailable() {
		return available && !discontinued;
	}

	boolean isBuiltIn() {
		// A targeted build has this set as its own.
		return Util.isTargeted() && id == Util.getTargetedVersion();
	}

	boolean isAcknowledged() {
		return !UserAccount.needsAcknowledgment(this);
	}

	boolean isSearchReady() {
		return loaded;
	}

	/** The set needs an account with access, which the user lacks. */
	boolean lacksAccess() {
		// Free access, trial access or a QA or verified user lifts the account need.
		return requiresAccount && !freeAccess && !trialAccess && !UserAccount.isQaOrVerified(this);
	}

	/** A set that needs an account the user lacks cannot be downloaded; the user is told. */
	boolean canDownload() {
		if (lacksAccess()) {
			// Showing the alert is a side effect, so call this once per download attempt.
			Util.showAlert(R.string.setAccountRequiredSubject, Util.getString(R.string.setAccountRequiredMessage, displayName), null, false, false, false, false);
			return false;
		}
		return true;
	}

	// Notices: shown once a session, or always when forced (asked for by the user)

	void acknowledgeNew(boolean force) {
		// force clears the flag and saves even when it was not set.
		if (isNew || force) {
			isNew = false;
			saveMetadata();
		}
	}

	void acknowledgeUpdate(boolean force) {
		if (hasUpdate || force) {
			hasUpdate = false;
			// hasUpdate is cleared either way; the notice is shown only while an update is still
			// pending.
			if (updateAvailable) {
				showUpdateNotice(force);
			}
			saveMetadata();
		}
	}

	void acknowledgeNotice(boolean force) {
		if (hasNotice || force) {
			hasNotice = false;
			// Unavailable wins over deprecated, so at most one notice is shown.
			if (unavailable) {
				showUnavailableNotice(force);
			} else if (deprecated) {
				showDeprecatedNotice(force);
			}
			saveMetadata();
		}
	}

	void showUpdateNotice(boolean force) {
		showNotice("update", R.string.updateAvailableSubject, Util.getString(R.string.setUpdateMessage, displayName), force);
	}

	void showUnavailableNotice(boolean force) {
		showNotice("unavailable", R.string.protocolUnavailableSubject, Util.getString(R.string.protocolUnavailableMessage, displayName), force);
	}

	void showDeprecatedNotice(boolean force) {
		showNotice("deprecated", R.string.setDeprecatedSubject, Util.getString(R.string.setDeprecatedMessage, displayName), force);
	}

	private void showNotice(String type, int subject, String message, boolean force) {
		AppState state = AppState.getInstance();
		// force shows it even when it is marked ignored. A shown notice is marked ignored for this
		// set and type.
		if (!force && state.isIgnored(id, type)) {
			return;
		}
		state.setIgnored(id, type, true, true);
		Util.showAlert(subject, message, null, false, false, false, false);
	}

	// Helpers

	private File contentFile() {
		// The content file's name comes from a string resource, not from the TOC.
		return Util.getFile(getPath() + Util.getString(R.string.indexFile), storageLocation);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Object> list(HashMap<String, Object> dict, String key) {
		Object value = dict.get(key);
		// A missing key gives an empty list; a value that is not an ArrayList throws
		// ClassCastException here.
		return value != null ? (ArrayList<Object>) value : new ArrayList<>();
	}

	private static String md5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return Util.md5(in);
		} catch (IOException e) {
			// Null never equals a stored MD5 in load, so an unreadable file counts as changed.
			return null;
		}
	}
}
