package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The app's shared static helpers.
 */
public class Util {

	private static final String TAG = "PPP";
	private static Context appContext;
	private static Activity activity;
	private static TabsFragmentActivity mainActivity;
	/** The latest log lines, which a report e-mail carries. */
	private static final ArrayDeque<String> recentLog = new ArrayDeque<>();

	/** The application context, known once the first activity is set. */
	public static Context getContext() {
		return appContext;
	}

	/** The activity on screen: set when an activity starts or resumes, cleared on its pause. */
	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity a) {
		activity = a;
		if (a != null) {
			// Only the application context is kept, so it outlives the activity. Clearing the
			// activity with null leaves it in place.
			appContext = a.getApplicationContext();
		}
	}

	/** The tabs activity, from its onCreate (right after it set itself current) to its onDestroy. */
	public static TabsFragmentActivity getMainActivity() {
		return mainActivity;
	}

	public static void onTabsCreated() {
		// Relies on the tabs activity having just made itself current. Any other current activity
		// here fails the cast.
		mainActivity = (TabsFragmentActivity) activity;
	}

	public static void onTabsDestroyed() {
		mainActivity = null;
	}

	public static ActivityManager getActivityManager() {
		return (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	public static int getColor(int id) {
		return getContext().getColor(id);
	}

	public static int getScreenWidth() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}

	/** An icon file of the chosen set scaled to size pixels high, with bounds set, or null. */
	public static Drawable loadIcon(String path, int size) {
		ProtocolSet set = getChosenSet();
		Bitmap bitmap = set == null ? null : BitmapFactory.decodeFile(getFile(set.getPath() + path, set.storageLocation).getAbsolutePath());
		// createScaledBitmap needs a positive size, so a size of 0 or less gives no icon.
		if (bitmap == null || size <= 0) {
			return null;
		}
		// The width keeps the aspect ratio with integer division: size 48 on a 200×100 bitmap
		// gives 96. A very tall bitmap can give 0 (10×1000 at 48), so it is raised to 1.
		int width = Math.max(1, size * bitmap.getWidth() / bitmap.getHeight());
		Drawable icon = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(bitmap, width, size, true));
		icon.setBounds(0, 0, width, size);
		return icon;
	}

	/**
	 * Reloads a set (the chosen one when null), which takes in a changed access key, shows it
	 * again and then runs done, if given.
	 */
	public static void refresh(ProtocolSet set, Runnable done) {
		AppState state = AppState.getInstance();
		ProtocolSet target = set != null ? set : getChosenSet();
		if (target != null) {
			// The set is reloaded before it is applied, so the view shows what was just read.
			target.reload();
			state.applyChosenSet(target, false);
		}
		if (done != null) {
			done.run();
		}
	}

	public static void saveState() {
		AppState.getInstance().saveState();
	}

	// Dialogs. They show on the current activity (the tabs activity while none is current) and
	// may be asked for from any thread.

	private static void showDialog(Function<Activity, AlertDialog.Builder> build) {
		// Between one activity's pause and the next one's resume no activity is current, so the
		// tabs activity stands in.
		Activity a = activity != null ? activity : mainActivity;
		if (a == null) {
			logWarning("No activity to show a dialog on.");
			return;
		}
		// The builder is made and shown on the UI thread. A caller already on that thread gets it
		// at once.
		a.runOnUiThread(() -> build.apply(a).show());
	}

	/**
	 * An alert with an OK button, which calls listener. subject is a string id, message a string
	 * id or text. email adds an "E-mail" button that mails the text and the recent log to support;
	 * appendProtocol appends the chosen set's name; ignorable shows the text once a session and
	 * adds an "Ignore" button that keeps it from showing again until AppState's ignored lists are
	 * cleared; fatal finishes the activity when the alert closes.
	 */
	public static void showAlert(int subject, Object message, DialogInterface.OnClickListener listener,
			boolean email, boolean appendProtocol, boolean ignorable, boolean fatal) {
		showAlert(subject, message, listener, null, email, appendProtocol, ignorable, fatal);
	}

	/** As showAlert, with an "E-mail" button (when email) that mails the text to recipient. */
	public static void sendReport(int subject, Object message, String recipient,
			boolean email, boolean appendProtocol, boolean ignorable, boolean fatal) {
		showAlert(subject, message, null, recipient, email, appendProtocol, ignorable, fatal);
	}

	private static void showAlert(int subject, Object message, DialogInterface.OnClickListener listener, String recipient,
			boolean email, boolean appendProtocol, boolean ignorable, boolean fatal) {
		// An Integer is taken as a string resource id. Anything else is shown as its text, with
		// null shown as "null".
		String text = message instanceof Integer ? getString((Integer) message) : String.valueOf(message);
		ProtocolSet set = appendProtocol ? getChosenSet() : null;
		if (set != null) {
			text += "\n\nProtocol: " + set.name;
		}
		final String body = text;
		// Logged before the ignore check, so a suppressed alert still reaches the log and a report
		// e-mail.
		log("ALERT: " + body);
		// The key is the text's hash with any appended set name included, so the same message
		// under another set counts as a new alert.
		if (ignorable && AppState.getInstance().isIgnored(body.hashCode(), "alert")) {
			return;
		}
		if (ignorable) {
			// Marked before it shows, so a repeat of the same text returns above for the rest of
			// the session.
			AppState.getInstance().setIgnored(body.hashCode(), "alert", true, true);
		}
		showDialog(a -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(subject).setMessage(body)
					.setPositiveButton(R.string.OK, listener);
			if (email) {
				// With no recipient the mail goes to support. The log is always attached.
				builder.setNeutralButton(R.string.emailButton, (d, w) -> sendEmail(recipient != null ? recipient : getString(R.string.supportEmail), getString(subject), body, true, null));
			}
			if (ignorable) {
				builder.setNegativeButton(R.string.ignoreButton, (d, w) -> {
					AppState.getInstance().setIgnored(body.hashCode(), "alert", true, false);
					// Saved at once so the choice is in the stored state.
					AppState.getInstance().saveState();
				});
			}
			if (fatal) {
				// Finishes the activity the dialog was shown on, which may be the tabs activity.
				builder.setOnDismissListener(d -> a.finish());
			}
			return builder;
		});
	}

	public static void showPrompt(int message) {
		showAlert(R.string.alertSubject, message, null, false, false, false, false);
	}

	public static void showError(String message) {
		showAlert(R.string.errorSubject, message, null, false, false, false, false);
	}

	public static void showFatalError(String message) {
		showAlert(R.string.errorSubject, message, null, false, false, false, true);
	}

	/** Shows debug output to debug and beta users; DownloadManager has logged it already. */
	public static void showDebug(String message) {
		if (isDebugUser()) {
			showAlert(R.string.debugSubject, message, null, false, false, false, false);
		}
	}

	/** An error the user can mail to support, with the chosen set named. */
	public static void reportError(String message) {
		showAlert(R.string.errorSubject, message, null, true, true, false, false);
	}

	/** As reportError, and the activity finishes when the alert closes. */
	public static void reportCriticalError(String message) {
		showAlert(R.string.errorSubject, message, null, true, true, false, true);
	}

	public static void reportException(Exception e) {
		logException(e);
		reportError(e.toString());
	}

	/**
	 * Asks a yes/no question. A dialog can't block its caller on the UI thread, so onYes runs
	 * when the user answers Yes; No does nothing.
	 */
	public static void confirm(int message, Runnable onYes) {
		// The answer comes only through the buttons. Closing the dialog any other way runs
		// nothing.
		showDialog(a -> new AlertDialog.Builder(a).setMessage(message)
				.setPositiveButton(R.string.yes, (d, w) -> onYes.run())
				.setNegativeButton(R.string.no, null));
	}

	/**
	 * Shows AppState's terms of service. Accepting stores their version as accepted, saves the
	 * state and calls accept; declining calls decline, if given.
	 */
	public static void showTerms(DialogInterface.OnClickListener accept, DialogInterface.OnClickListener decline) {
		AppState state = AppState.getInstance();
		// Not cancelable, so Back or an outside tap can't close it without an answer. accept is
		// always called and must not be null; a null decline just closes the dialog.
		showDialog(a -> new AlertDialog.Builder(a).setTitle(R.string.termsSubject).setMessage(state.tos)
				.setCancelable(false)
				.setPositiveButton(R.string.termsAccept, (d, w) -> {
					// The version is stored and saved before accept runs, so accept already sees
					// the terms as accepted.
					state.acceptedTosVersion = state.tosVersion;
					state.saveState();
					accept.onClick(d, w);
				})
				.setNegativeButton(R.string.termsDecline, decline));
	}

	/** A message with a button that opens url. */
	public static void promptOpenUrl(int subject, String message, String url) {
		showDialog(a -> new AlertDialog.Builder(a).setTitle(subject).setMessage(message)
				.setPositiveButton(R.string.openLink, (d, w) -> openUrl(url))
				.setNegativeButton(R.string.cancel, null));
	}

	public static void showToast(String message, int duration) {
		Runnable show = () -> Toast.makeText(getContext(), message, duration).show();
		// A toast needs a looper thread. From any other thread it is posted to the main one.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	// Intents

	private static void start(Intent intent) {
		Activity a = activity != null ? activity : mainActivity;
		try {
			if (a != null) {
				a.startActivity(intent);
			} else {
				// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
				// which the platform otherwise refuses.
				getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} catch (ActivityNotFoundException e) {
			// When no app takes the intent, a toast shows instead of a crash.
			showToast(getString(R.string.noAppForAction), Toast.LENGTH_LONG);
		}
	}

	public static void openUrl(String url) {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Opens a new e-mail; attachLog appends the app's version and recent log lines to body. */
	public static void sendEmail(String to, String subject, String body, boolean attachLog, String cc) {
		if (attachLog) {
			// Log lines are added from any thread. Holding the lock keeps the join from meeting an
			// append mid-iteration.
			synchronized (recentLog) {
				body += "\n\n--- " + getAppName() + " " + getAppVersion() + ", Android " + Build.VERSION.SDK_INT
						+ ", " + Build.MODEL + " ---\n" + TextUtils.join("\n", recentLog);
			}
		}
		// A SENDTO with a mailto: URI is offered only to e-mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		}
		if (cc != null) {
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(intent);
	}

	// Network

	public static boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no network at all.
		return info != null && info.isConnected();
	}

	// App identity, last run, build settings (res/values/settings.xml)

	private static SharedPreferences prefs() {
		return getContext().getSharedPreferences("util", Context.MODE_PRIVATE);
	}

	public static PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this is unexpected and is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static int getAppVersion() {
		return getPackageInfo().versionCode;
	}

	public static String getBundleId() {
		return getContext().getPackageName();
	}

	public static int getLastRunVersion() {
		// Reads 0 until setLastRunVersion has stored a version.
		return prefs().getInt("lastRunVersion", 0);
	}

	public static void setLastRunVersion(int version) {
		prefs().edit().putInt("lastRunVersion", version).apply();
	}

	public static String getAppName() {
		return getString(R.string.appName);
	}

	public static String getLocationName() {
		return getString(R.string.locationName);
	}

	/** A single-set build: the app offers only the set getTargetedVersion names. */
	public static boolean isTargeted() {
		return getContext().getResources().getBoolean(R.bool.targeted);
	}

	public static int getTargetedVersion() {
		return getContext().getResources().getInteger(R.integer.targetedVersion);
	}

	/** Only a build that offers several sets lets a new download replace the chosen set. */
	public static boolean canSwitchProtocol() {
		return !isTargeted();
	}

	public static boolean isAgencyBuild() {
		return getContext().getResources().getBoolean(R.bool.agencyBuild);
	}

	/** Sets are tied to accounts by their setMeta (access status, acknowledgement and download logs). */
	public static boolean isSetMetaEnabled() {
		return getContext().getResources().getBoolean(R.bool.setMetaEnabled);
	}

	/** The setMeta this build asks the index and the API for; 0 is none. */
	public static int getSetMeta() {
		return getContext().getResources().getInteger(R.integer.setMeta);
	}

	public static boolean hasSetMeta() {
		return getSetMeta() != 0;
	}

	/** An account build with no set chosen yet: the user has to download one. */
	public static boolean isDownloadRequired() {
		return isSetMetaEnabled() && getChosenSet() == null;
	}

	/** The setMeta of the most recently updated known set that has one, else this build's. */
	public static int getLastUpdatedSetMeta() {
		ProtocolSet latest = null;
		for (ProtocolSet set : AppState.getInstance().getProtocolSets()) {
			// Sets without a setMeta are passed over. On equal lastUpdated the earlier one in the
			// list wins.
			if (set.setMeta != 0 && (latest == null || set.info.lastUpdated > latest.info.lastUpdated)) {
				latest = set;
			}
		}
		return latest != null ? latest.setMeta : getSetMeta();
	}

	public static String getTermsPrefix() {
		return emptyToNull(getString(R.string.termsPrefix));
	}

	public static String getTermsOverride() {
		return emptyToNull(getString(R.string.termsOverride));
	}

	private static String emptyToNull(String s) {
		// An empty resource string stands for an unset setting.
		return s.isEmpty() ? null : s;
	}

	public static String getTermsUrl() {
		return getString(R.string.termsUrl);
	}

	public static String getCopyrightUrl() {
		return getString(R.string.copyrightUrl);
	}

	/** 24 opens the Settings tab at a fresh start. */
	public static int getLaunchCode() {
		return getContext().getResources().getInteger(R.integer.launchCode);
	}

	// Modes, kept in SharedPreferences

	public static int debugModeNone() {
		return 0;
	}

	public static int debugModeBeta() {
		return 1;
	}

	public static int debugModeDebug() {
		return 2;
	}

	public static int getDebugMode() {
		return prefs().getInt("debugMode", debugModeNone());
	}

	public static void setDebugMode(int mode) {
		prefs().edit().putInt("debugMode", mode).apply();
	}

	public static boolean isDebugUser() {
		return getDebugMode() != debugModeNone();
	}

	/** PDF link areas are drawn in debug mode. */
	public static boolean showLinks() {
		return getDebugMode() == debugModeDebug();
	}

	// Logging, through android.util.Log; the last 200 lines are kept for report e-mails.

	private static void write(int priority, String message) {
		Log.println(priority, TAG, message);
		synchronized (recentLog) {
			recentLog.addLast(message);
			// Bounded at 200 lines: the oldest line goes once a 201st arrives.
			if (recentLog.size() > 200) {
				recentLog.removeFirst();
			}
		}
	}

	public static void log(String message) {
		write(Log.INFO, message);
	}

	public static void logDebug(String message) {
		write(Log.DEBUG, message);
	}

	public static void logWarning(String message) {
		write(Log.WARN, message);
	}

	public static void logError(String message) {
		write(Log.ERROR, message);
	}

	public static void logException(Throwable e) {
		write(Log.ERROR, Log.getStackTraceString(e));
	}

	/** Logs the name of the calling method. */
	public static void logTrace() {
		// Element 0 is logTrace itself, so element 1 is the method that called it.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		write(Log.DEBUG, caller.getClassName() + "." + caller.getMethodName());
	}

	public static String getString(int id, Object... args) {
		// With no args the text is not run through the formatter, so a literal % in it doesn't
		// fail.
		return args.length == 0 ? getContext().getString(id) : getContext().getString(id, args);
	}

	/** Where files live: the app's internal files, its external files, or the folder that old versions used. */
	enum StorageLocation {
		Internal,
		External,
		LegacyExternal,
		None
	}

	/** The file or folder name under the location's root; null for None. */
	static File getFile(String name, StorageLocation location) {
		File root;
		switch (location) {
		case Internal:
			root = getContext().getFilesDir();
			break;
		case External:
			root = getContext().getExternalFilesDir(null);
			break;
		case LegacyExternal:
			// The package-named folder at the root of shared external storage.
			root = new File(Environment.getExternalStorageDirectory(), getContext().getPackageName());
			break;
		default:
			return null;
		}
		return new File(root, name);
	}

	static boolean fileExists(String name, StorageLocation location) {
		File file = getFile(name, location);
		return file != null && file.exists();
	}

	static boolean deleteFile(String name, StorageLocation location, boolean recursive) {
		File file = getFile(name, location);
		return file != null && delete(file, recursive);
	}

	private static boolean delete(File file, boolean recursive) {
		// listFiles gives null for a plain file or an unreadable folder, and then only the file
		// itself is deleted. A child's failure isn't returned, but a folder that kept a child
		// fails its own delete.
		File[] children = recursive ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				delete(child, true);
			}
		}
		return file.delete();
	}

	/**
	 * Moves a file or folder, replacing what is at the target. Between locations on different
	 * file systems it is copied and the source removed.
	 */
	static boolean moveFolder(String from, StorageLocation fromLocation, String to, StorageLocation toLocation) {
		File source = getFile(from, fromLocation);
		File target = getFile(to, toLocation);
		if (source == null || target == null || !source.exists()) {
			return false;
		}
		// The target is cleared first because renameTo fails onto an existing non-empty folder.
		// Its parent is made so the rename has somewhere to land.
		delete(target, true);
		target.getParentFile().mkdirs();
		if (source.renameTo(target)) {
			return true;
		}
		// renameTo fails between file systems, such as internal and external storage, so those
		// moves are copied.
		try {
			copy(source, target);
		} catch (IOException e) {
			logException(e);
			return false;
		}
		// The source goes only after a full copy. A failed copy leaves the source and may leave a
		// partial target.
		return delete(source, true);
	}

	private static void copy(File source, File target) throws IOException {
		if (source.isDirectory()) {
			target.mkdirs();
			for (File child : source.listFiles()) {
				copy(child, new File(target, child.getName()));
			}
		} else {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The MD5 of what in holds, in lower-case hex, as the TOC gives a file's hash. */
	static String md5(InputStream in) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 at the end. It returns 0 only for an empty buffer, which this one isn't.
		while ((read = in.read(buffer)) > 0) {
			digest.update(buffer, 0, read);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x keeps the leading zero and prints a negative byte as its unsigned value: 10
			// gives "0a" and -1 gives "ff". The 16 digest bytes give 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Makes the internal folder that holds the sets. */
	static void prepareStorage() {
		getFile("sets", StorageLocation.Internal).mkdirs();
	}

	/** Internal storage if it has room for bytes, else external storage, else None. */
	static StorageLocation chooseStorageLocation(long bytes) {
		// Internal storage is tried first.
		for (StorageLocation location : new StorageLocation[] { StorageLocation.Internal, StorageLocation.External }) {
			// The empty name gives the location's root folder. Its free space must exceed bytes,
			// not just equal it.
			File root = getFile("", location);
			if (root != null && root.getUsableSpace() > bytes) {
				return location;
			}
		}
		return StorageLocation.None;
	}

	/** The sets of a saved state (its "protocolList"). */
	@SuppressWarnings("unchecked")
	static ArrayList<ProtocolSet> readProtocolSets(PropertyListHandler handler) {
		ArrayList<ProtocolSet> sets = new ArrayList<>();
		// A state with no "protocolList" gives an empty list.
		ArrayList<Object> list = (ArrayList<Object>) ((HashMap<String, Object>) handler.root).get("protocolList");
		if (list != null) {
			for (Object dict : list) {
				sets.add(new ProtocolSet((HashMap<String, Object>) dict));
			}
		}
		return sets;
	}

	/** The sets of the index, or null when it lists none. */
	@SuppressWarnings("unchecked")
	static ArrayList<ProtocolSet> parseProtocolSets(PropertyListHandler handler) {
		// A missing list gives null while an empty one gives an empty list, so the caller can tell
		// them apart.
		if (((HashMap<String, Object>) handler.root).get("protocolList") == null) {
			return null;
		}
		return readProtocolSets(handler);
	}

	/** The index's categories as (short, long) name pairs, or null when it has none. */
	@SuppressWarnings("unchecked")
	static ArrayList<Pair<String, String>> parseIndexPairs(PropertyListHandler handler) {
		ArrayList<Object> list = (ArrayList<Object>) ((HashMap<String, Object>) handler.root).get("categories");
		if (list == null) {
			return null;
		}
		ArrayList<Pair<String, String>> pairs = new ArrayList<>();
		for (Object item : list) {
			HashMap<String, Object> category = (HashMap<String, Object>) item;
			// A category without "short" or "long" gets null in that place.
			pairs.add(new Pair<>((String) category.get("short"), (String) category.get("long")));
		}
		return pairs;
	}

	static ProtocolSet findProtocolSet(int id) {
		return findProtocolSet(id, AppState.getInstance().getProtocolSets());
	}

	static ProtocolSet findProtocolSet(int id, ArrayList<ProtocolSet> sets) {
		for (ProtocolSet set : sets) {
			if (set.id == id) {
				return set;
			}
		}
		return null;
	}

	/** The set chosen in the Protocols tab, or null. */
	static ProtocolSet getChosenSet() {
		ChapterFragment view = AppState.getInstance().protocolListView;
		// Null until the Protocols tab's view exists.
		return view != null ? view.protocolSet : null;
	}

	static ProtocolSet.Info getCurrentSetInfo() {
		ProtocolSet set = getChosenSet();
		return set != null ? set.info : null;
	}

	/** The chosen set; with none chosen in a targeted build, the build's set. */
	static ProtocolSet getDefaultSet() {
		ProtocolSet set = getChosenSet();
		if (set == null && isTargeted()) {
			// May still be null when no known set has the targeted id.
			set = findProtocolSet(getTargetedVersion());
		}
		return set;
	}

	/** True when the build names a set id that a restored state's chosen set moves to. */
	static boolean isRestoredInstall() {
		return getRestoredSetId() != -1;
	}

	/** The build setting restoredSetId (sets.xml); -1 for none. */
	static int getRestoredSetId() {
		return getContext().getResources().getInteger(R.integer.restoredSetId);
	}

	/** A plist value as a boolean; false when missing. */
	static boolean getBoolean(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// Any non-Boolean value, a "true" string included, counts as false.
		return value instanceof Boolean && (Boolean) value;
	}

	/** A plist value as an int; 0 when missing. */
	static int getInt(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// A real is truncated toward zero: 2.9 gives 2.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** True when the dict's "platforms" names the platform, or it has none. */
	static boolean isForPlatform(Map<String, Object> map, String platform) {
		Object platforms = map.get("platforms");
		// A present "platforms" must be a list. An empty list matches no platform.
		return platforms == null || ((List<?>) platforms).contains(platform);
	}

	/** Today as "yyyy-MM-dd", which sorts as the date does. */
	static String today() {
		// Locale.US keeps ASCII digits on any device. Fixed-width fields, largest first, make text
		// order the same as date order.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
