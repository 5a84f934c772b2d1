/*
 * Drives the download of one protocol set in stages: the index file, then the set's table of
 * contents, then its files. The state field records the current stage, and each FileDownloadTask
 * finish arrives in onStateReady, which starts the next step. Alerts, errors and debug text
 * reported during the work are queued and shown together by flushMessages. The SetCallback reports
 * the resulting set, or null when the user declines or only a sync happened. The
 * CompletionCallback fires from finishTask, which also dismisses the progress dialog and cleans up
 * the current set. Progress dialogs are built on the active screen when Util has one, and fall
 * back to the attached context.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.draritia.PPPWashtenawLivingstonMCA.R;
import com.draritia.pppbase.Util.StorageLocation;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManager extends Handler implements DownloadListener {
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Holds the shallow flag from startAddOrUpdate. When it is true, the file stage runs a
     * FileDownloadTask with StorageLocation.None and no items instead of choosing storage and
     * fetching files.
     */
    private boolean copyOld;
    /**
     * -1 means this is not an add. It is set by startAdd, and when it is set, handleIndex looks it
     * up before updateIndex.
     */
    private int addingIndex;
    /**
     * Style of the last dialog built by createProgressDialog. onProgress uses it to swap a spinner
     * for a horizontal bar only once.
     */
    private int progressStyle;

    private FileDownloadTask fileTask;
    private IndexDownloadTask indexTask;

    /**
     * Parsed from the index by handleIndex and kept so the file stage can apply the same lists to
     * AppState.
     */
    private ArrayList<ProtocolSet> protocolSets;
    private ArrayList<Pair<String, String>> indexPairs;
    /**
     * -1 means this is not an update. It is set from the index passed to startAddOrUpdate.
     */
    private int updateIndex;
    /**
     * Message objects are used only as bundles. debug, error and alert append them to this list,
     * and flushMessages drains it in order.
     */
    private ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * The set as described by the freshly parsed index. finishTask cleans it up and sets it back
     * to null.
     */
    private ProtocolSet currentSet;

    /**
     * Handles the parsed index. It checks for failure and the server's online flag, copies terms
     * and global messages into AppState, then either starts the table-of-contents download for an
     * add or update, or applies the sets as a plain sync.
     */
    private void handleIndex(PropertyListHandler indexHandler) {
        AppState as = AppState.getInstance();

        // A null handler means the index could not be loaded or parsed, which is reported the same
        // way as an offline server.
        if (indexHandler == null) {
            alertResource(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            finishTask();
            return;
        }

        protocolSets = Util.parseProtocolSets(indexHandler);
        indexPairs = Util.parseIndexPairs(indexHandler);

        if (protocolSets == null || indexPairs == null) {
            error("Index contains no information. Please try again momentarily.");
            finishTask();
            return;
        }

        // The root of the index property list is a map of global metadata such as online,
        // TermsOfService, TOSVersion and messages.
        HashMap<String, Object> globalMeta = (HashMap<String, Object>) indexHandler.root;
        Util.log("Checking online: " + globalMeta.get("online"));
        // An offline server ends the task, except in debug mode, where the alert is still queued
        // but the work goes on.
        if (!Util.getBoolean(globalMeta, "online")) {
            alertResource(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            if (Util.getDebugMode() == Util.debugModeDebug()) {
                // continue updating, even if server says we're offline
            } else {
                finishTask();
                return;
            }
        }

        // Terms are built in this order: fill in the placeholders, then put the prefix in front.
        // An override replaces the whole result, prefix included.
        as.tos = (String) globalMeta.get("TermsOfService");
        as.tos = as.tos.replace("{location}", Util.getLocationName());
        as.tos = as.tos.replace("{name}", Util.getAppName());
        if (Util.getTermsPrefix() != null) {
            as.tos = Util.getTermsPrefix() + "\n\n" + as.tos;
        }
        if (Util.getTermsOverride() != null) {
            as.tos = Util.getTermsOverride();
        }
        as.tosVersion = (String) globalMeta.get("TOSVersion");
        as.messages = new ArrayList<>();
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> messages = (ArrayList<HashMap<String, Object>>) globalMeta.get("messages");
        if (messages != null) {
            as.messages.addAll(messages);
        }
        as.minGlobalAndroidVersionCode = Util.getInt(globalMeta, "minGlobalAndroidVersionCode");

        // Either index marks an add or update. Otherwise the index was fetched only to refresh the
        // list of sets.
        if (addingIndex > -1 || updateIndex > -1) {
            {
                // An app whose version code is below the server's global minimum is sent to an
                // update page and the task ends before any set is fetched.
                if (as.appVersionCode < as.minGlobalAndroidVersionCode) {
                    Util.promptOpenUrl(
                            R.string.appUpdateRequiredSubject,
                            Util.getString(R.string.appUpdateRequiredGlobalMessage, Util.getAppName()),
                            "https://protocols.example/customAppDownload.php?platform=android&bundleID=" + Util.getBundleId()
                    );
                    finishTask();
                    return;
                }
            }

            // The lookup is in the newly parsed list, and addingIndex wins when both indices are
            // set.
            currentSet = Util.findProtocolSet(addingIndex == -1 ? updateIndex : addingIndex, protocolSets);
            // Unavailable sets are still downloadable for debug users.
            if (!currentSet.isAvailable() && !Util.isDebugUser()) {
                alert(R.string.protocolUnavailableSubject,
                        Util.getString(R.string.protocolUnavailableMessage, currentSet.displayName), false, false);
                finishTask();
                return;
            }

            if (!currentSet.canDownload()) {
                finishTask();
                return;
            }

            // Clears leftovers of this set before its table of contents is written into its temp
            // folder.
            currentSet.cleanUp();

            startTocDownload();
        } else {
            // A plain sync records the chosen set's lastUpdated before applying the new index, so
            // a change can be detected afterwards. With no chosen set, 0 is used.
            int oldLastUpdated;
            if (Util.getChosenSet() != null) {
                oldLastUpdated = Util.getCurrentSetInfo().lastUpdated;
            } else {
                oldLastUpdated = 0;
            }

            as.applyProtocolSets(protocolSets, indexPairs, null);
            as.markSynced();

            DialogInterface.OnClickListener onSetCallback;
            // A logged-in user whose chosen set changed is asked to acknowledge receipt. Any other
            // case reports a null set through onIgnoreSet.
            if ((UserAccount.isLoggedIn()) && (Util.getChosenSet() != null)
                    && (Util.getCurrentSetInfo().lastUpdated != oldLastUpdated)) {
                onSetCallback = this::onAccountLogin;
            } else {
                onSetCallback = this::onIgnoreSet;
            }

            // Terms not yet accepted at this version are shown first, with the chosen step as
            // their callback. Otherwise that step runs at once with a null dialog.
            if (!as.tosVersion.equals(as.acceptedTosVersion)) {
                Util.showTerms(onSetCallback, null);
            } else {
                onSetCallback.onClick(null, 0);
            }

            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Stages in the order they run. onStateReady switches on the stage that was in progress when a
     * download task finished.
     */
    enum TaskState {
        TaskStateIndex,
        TaskStateToc,
        TaskStateFiles,
        TaskStateDone
    }

    private TaskState state;
    private CompletionCallback completionCallback;
    private SetCallback setCallback;
    private final int MODE_NONE = 0;
    private final int MODE_ADD = 1;
    private final int MODE_UPDATE = 2;

    /**
     * Global app messages are shown first. Without a context the queue is left intact so a later
     * flush can still show it.
     */
    private void flushMessages() {
        AppState.getInstance().showAppMessages();

        if (context == null) {
            return;
        }
        StringBuilder allDebug = new StringBuilder();
        boolean hasDebug = false;

        while (messages.size() > 0) {
            Message m = messages.remove(0);
            Bundle b = m.getData();
            // The codes match those set by alert (0), debug (1) and error (2). Each alert and
            // error gets its own dialog, while debug lines are gathered into one.
            switch (m.what) {
            case 0:
                Util.showAlert(b.getInt("subjectResId"), b.getString("messageString"), null, b.getBoolean("email"), false, false, false);
                break;
            case 1:
                hasDebug = true;
                allDebug.append(b.getString("messageString"));
                allDebug.append("\n");
                break;
            case 2:
                Util.showError(b.getString("messageString"));
                break;
            default:
                break;
            }
        }

        if (!hasDebug) {
            return;
        }

        Util.showDebug(allDebug.toString());
    }

    /**
     * Shows the dialog only while a file task exists and a context is attached. If no dialog can
     * be built for lack of any context, the download is cancelled.
     */
    private void showProgress() {
        if (fileTask == null) {
            return;
        }
        if (context == null) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, context);
        }

        if (progressDialog == null) {
            cancelDownloads();
        } else {
            progressDialog.show();
        }
    }

    /**
     * Runs when the terms shown by startAddOrUpdate are accepted. A set with a known downloadSize
     * asks for size confirmation first. Otherwise the index download starts.
     */
    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        ProtocolSet u = Util.findProtocolSet(updateIndex);
        if (u.downloadSize > 0) {
            dialog.dismiss();
            showSizeWarning(u.downloadSize);
        } else {
            startIndexDownload();
        }
    }

    private void onUpdateDeclined(DialogInterface dialog, int which) {
        finishTask();
    }

    private void onProgressCancelled(DialogInterface d) {
        Util.logTrace();
        cancelDownloads();
    }

    private void onIndexLoaded(IndexDownloadTask task, PropertyListHandler handler) {
        handleIndex(handler);
    }

    /**
     * Used after an acknowledgment at the end of a file download. It reports the downloaded set
     * and shows queued messages.
     */
    private void onTermsAccepted(Boolean result) {
        notifySetCallback(this, currentSet);
        flushMessages();
    }

    /**
     * Used after the acknowledgment that follows a sync. It reports a null set, since nothing was
     * downloaded.
     */
    private void onTermsDeclined(Boolean result) {
        notifySetCallback(this, null);
        flushMessages();
    }

    private void onAccountLogin(DialogInterface dialog, int which) {
        UserAccount.promptAcknowledgeReceipt(Util.getChosenSet(), this::onTermsDeclined);
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void onIgnoreSet(DialogInterface dialog, int which) {
        notifySetCallback(this, null);
        flushMessages();
    }

    private void onLargeDownloadConfirmed(DialogInterface dlg, int btnId) {
        startIndexDownload();
        dlg.dismiss();
    }

    private void onLargeDownloadDeclined(DialogInterface dlg, int btnId) {
        finishTask();
        dlg.dismiss();
    }

    public interface SetCallback {
        void onSet(DownloadManager manager, ProtocolSet set);
    }

    public interface CompletionCallback {
        void onDownloadDone(DownloadManager manager);
    }

    private void notifyCompletion(DownloadManager manager) {
        if (completionCallback != null) {
            completionCallback.onDownloadDone(manager);
        }
    }

    private void notifySetCallback(DownloadManager manager, ProtocolSet set) {
        if (setCallback != null) {
            setCallback.onSet(manager, set);
        }
    }

    /**
     * Uses the active screen from Util when there is one, and otherwise the given context. It
     * returns null when neither exists. Cancelling the dialog cancels the download.
     */
    private ProgressDialog createProgressDialog(int style, Context c) {
        ProgressDialog progressDialog;

        Context displayContext = Util.getActivity();
        if (displayContext != null) {
            c = displayContext;
        }
        if (c == null) {
            return null;
        }

        progressDialog = new ProgressDialog(c);
        progressDialog.setProgressStyle(style);
        progressStyle = style;
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(this::onProgressCancelled);
        return progressDialog;
    }

    /**
     * Loads the new file list and, for an add, the installed set's files. It then queues every
     * file and directory into the set's temp folder and adds up their sizes to choose storage.
     */
    private void startFileDownload(ProtocolSet set, ProtocolSet old) {
        state = TaskState.TaskStateFiles;

        set.downloadStarted = true;

        if (!set.loadNewFiles()) {
            Util.log("Failed to load sets");
            finishTask();
            return;
        }

        if (old != null && !old.loadFiles()) {
            Util.log("Failed to load sets");
            finishTask();
            return;
        }

        ProtocolFileSet newProtocolFileSet = set.fileSet;

        HashMap<String, ProtocolFile> newFiles = newProtocolFileSet.files;
        HashMap<String, ProtocolFile> newDirectories = newProtocolFileSet.directories;

        long totalSize = 0;
        ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
        // The installed entry with the same name is passed along with each item, or null when none
        // exists, so the task can compare it with the new hash.
        for (ProtocolFile file : newFiles.values()) {
            Util.log("Setting up for update: " + file.name);
            downloads.add(new DownloadItem(file.url, set.getTempFolder(), file.name, file.hash,
                    old != null ? old.fileSet.files.get(file.name) : null, file.size));
            totalSize += file.size;
        }

        for (ProtocolFile file : newDirectories.values()) {
            Util.log("Setting up for update: " + file.name);
            downloads.add(new DownloadItem(file.url, set.getTempFolder(), file.name, file.hash,
                    old != null ? old.fileSet.directories.get(file.name) : null, file.size));
            totalSize += file.size;
        }

        for (DownloadItem item : downloads) {
            // A malformed address has already ended the task.
            if (item.url == null) return;
        }

        progressDialog.setMessage("Copying old files...");
        if (copyOld) {
            fileTask = new FileDownloadTask(this, StorageLocation.None, null);
            fileTask.execute();
        } else {
            // The notice rounds the size up to whole megabytes with integer division. For example,
            // 5,500,000 bytes gives 5,500,000/1024/1024 = 5, shown as 6 MB.
            StorageLocation location = Util.chooseStorageLocation(totalSize);
            if (location == StorageLocation.None) {
                Util.showAlert(R.string.outOfSpaceSubject,
                        Util.getString(R.string.notEnoughSpaceMessage, 1 + totalSize / 1024 / 1024),
                        null, false, false, false, false);
                finishTask();
                return;
            }
            set.storageLocation = location;

            DownloadItem[] downloadArray = downloads.toArray(new DownloadItem[0]);
            fileTask = new FileDownloadTask(this, location, old);
            fileTask.execute(downloadArray);
        }
    }

    /**
     * One file to fetch. A URL that fails to parse shows an error, calls finishTask, and leaves
     * url null so callers can stop.
     */
    class DownloadItem {
        String hash;
        URL url;
        String fileName;
        String folder;
        int size;
        ProtocolFile fileInfo;

        DownloadItem(String anUrl, String aFolder, String aFileName, String aHash, ProtocolFile aFileInfo, int aSize) {
            folder = aFolder;
            fileName = aFileName;
            hash = aHash;
            size = aSize;
            fileInfo = aFileInfo;
            try {
                url = new URL(anUrl);
            } catch (MalformedURLException ex) {
                Util.showError("MalformedURLException for: " + anUrl);
                finishTask();
            }
        }
    }

    /**
     * Fetches toc.xml for the current set into its temp folder. A set with a positive setPk uses
     * the database endpoint. Others use the file endpoint with the app's index file name.
     */
    private void startTocDownload() {
        state = TaskState.TaskStateToc;
        String url;

        if (currentSet.setPk > 0) {
            url = "https://www.protocols.example/getTocDB.php?setPK=" + currentSet.setPk;
        } else {
            url = "https://www.protocols.example/getToc.php?op=replacefiles&protocol=" + currentSet.id;
            url += "&indexFile=" + Util.getString(R.string.indexFile);
        }

        url += "&debug=" + Util.isDebugUser();
        url += "&updating=" + (updateIndex == -1);
        // A non-default server is passed by host only. A server URL that cannot be parsed is
        // logged and the request goes out without it.
        if (!(AppState.getInstance().serverUrl.equals("https://api.protocolapp.example/"))) {
            try {
                url += "&server=" + (new URL(AppState.getInstance().serverUrl)).getHost();
            } catch (MalformedURLException ex) {
                Util.logException(ex);
            }
        }
        fileTask = new FileDownloadTask(this, StorageLocation.Internal, null);

        DownloadItem[] downloadArray = new DownloadItem[1];
        downloadArray[0] = new DownloadItem(url, currentSet.getTempFolder(), "toc.xml", null, null, 0);
        fileTask.execute(downloadArray);
    }

    /**
     * Ends the task after a failure, a decline or a cancel. It clears both task references, fires
     * the completion callback, shows queued messages, dismisses the dialog, and cleans up and
     * drops the current set.
     */
    private void finishTask() {
        // Once cancelDownloads has cleared both callbacks, further calls do nothing, so the
        // cleanup runs once.
        if ((completionCallback == null) && (setCallback == null)) {
            return;
        }
        Util.logTrace();

        fileTask = null;
        indexTask = null;

        notifyCompletion(this);

        flushMessages();

        // A manager built with no context and no active screen has no dialog.
        if (progressDialog != null) progressDialog.dismiss();
        if (currentSet != null) {
            currentSet.cleanUp();
            currentSet = null;
        }
    }

    /**
     * The argument is divided by 1024 twice before formatting, so 52,428,800 shows as 50.0.
     */
    void showSizeWarning(double megabytes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Util.getActivity());
        builder.setMessage(Util.getString(R.string.sizeWarning, megabytes / 1024 / 1024))
                .setTitle(R.string.sizeWarningSubject)
                .setCancelable(true)
                .setPositiveButton(R.string.download, this::onLargeDownloadConfirmed)
                .setNegativeButton(R.string.cancel, this::onLargeDownloadDeclined);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Attaching a context while a file or index task is running shows the progress dialog again.
     * Null detaches the context, and queued messages then wait.
     */
    void attachContext(Context c) {
        context = c;
        if (context == null) {
            return;
        }
        if ((fileTask != null) && (fileTask.getStatus() == AsyncTask.Status.RUNNING)) {
            showProgress();
        } else if ((indexTask != null) && (indexTask.getStatus() == AsyncTask.Status.RUNNING)) {
            showProgress();
        }
    }

    void setCompletionCallback(CompletionCallback callback) {
        completionCallback = callback;
    }

    void setSetCallback(SetCallback callback) {
        setCallback = callback;
    }

    void setAddingIndex(int i) {
        addingIndex = i;
    }

    void startAdd(int index) {
        setAddingIndex(index);
        startIndexDownload();
    }

    @Override
    public void debug(String message) {
        Bundle b = new Bundle();
        b.putString("messageString", message);
        Message m = Message.obtain();
        m.setData(b);
        m.what = 1;
        messages.add(m);
        Util.log("DEBUG: " + message);
    }

    @Override
    public void setMaxProgress(int max) {
        // The bar counts kilobytes. For example, 2,048,000 bytes gives a maximum of 2000. A
        // maximum of zero or less falls back to 100.
        if (max <= 0) {
            progressDialog.setMax(100);
        } else {
            progressDialog.setMax(max / 1024);
        }
    }

    @Override
    public void error(String message) {
        // Adds the name of the set being downloaded, when one is known, so the error shows which
        // set failed.
        if (currentSet != null) {
            message += "\n\nDownloading protocol: " + currentSet.name + "\n";
        }
        Bundle b = new Bundle();
        b.putString("messageString", message);
        Message m = Message.obtain();
        m.setData(b);
        m.what = 2;
        messages.add(m);
        Util.log("ERROR: " + message);
    }

    @Override
    public void unexpectedError(Exception ex) {
        // The location text is one frame taken from the current thread's stack trace, followed by
        // the exception.
        error("Unexpected exception at " + Thread.currentThread().getStackTrace()[3].toString() + ":\n" + ex.toString());
    }

    @Override
    public void alert(int titleResId, String message, boolean suggestEmail, boolean appendProtocol) {
        if (appendProtocol && (currentSet != null)) {
            message += "\n\nDownloading protocol: " + currentSet.name + "\n";
        }
        Bundle b = new Bundle();
        b.putString("messageString", message);
        b.putInt("subjectResId", titleResId);
        b.putBoolean("email", suggestEmail);
        Message m = Message.obtain();
        m.setData(b);
        m.what = 0;
        messages.add(m);
        Util.log("ALERT: " + message);
    }

    @Override
    public void cancel() {
        Util.logTrace();
        finishTask();
    }

    @Override
    public void onStateReady(ByteArrayOutputStream data) {
        Util.log("state = " + state);
        AppState appState = AppState.getInstance();

        // Runs each time a FileDownloadTask finishes and starts the step after the stage that just
        // ended.
        switch (state) {
        case TaskStateIndex:
            // The first index fetch is flagged as new through reportedOS. The flag is saved once
            // that request has completed, so later requests send new=false.
            if (!appState.reportedOS) {
                appState.reportedOS = true;
                appState.saveState();
            }
            indexTask = new IndexDownloadTask(this::onIndexLoaded);
            indexTask.execute(Util.getFile("index.plist", StorageLocation.Internal));
            break;
        case TaskStateToc:
            // An add passes the installed set as the old one so unchanged files can be reused. An
            // update passes none.
            if (addingIndex > -1) {
                startFileDownload(currentSet, Util.findProtocolSet(addingIndex));
            } else if (updateIndex > -1) {
                startFileDownload(currentSet, null);
            } else {
                error("TaskStateToc with _adding and _update both -1");
                finishTask();
            }
            break;
        case TaskStateFiles:
            // On success this path ends without finishTask, so the completion callback does not
            // fire. The result goes only through the set callback.
            ProtocolSet finalSet = currentSet;
            // An add locks the installed set of that id, when there is one.
            if (addingIndex > -1 && Util.findProtocolSet(addingIndex) != null) {
                finalSet = Util.findProtocolSet(addingIndex);
            }

            // Moves the temp folder into place while holding a lock on the installed set for an
            // add, or on the new set otherwise.
            synchronized (finalSet) {
                if (!Util.moveFolder(currentSet.getTempFolder(), currentSet.storageLocation, currentSet.getFolder(),
                        currentSet.storageLocation)) {
                    Util.showError("Failed to rename tmp folder.");
                    finishTask();
                    return;
                }
            }
            currentSet.downloaded = true;

            currentSet.persist();
            currentSet.refresh();

            // The index lists are applied with the new set included before it is chosen and saved.
            // Only after that is the set reloaded from disk.
            appState.applyProtocolSets(protocolSets, indexPairs, currentSet);
            appState.applyChosenSet(currentSet, false);

            appState.saveState();

            currentSet.reload();
            // A logged-in user's download is logged and must be acknowledged. The set callback
            // then fires from onTermsAccepted instead of directly.
            if (UserAccount.isLoggedIn()) {
                UserAccount.submitDownloadLog(currentSet, true, null);
                UserAccount.promptAcknowledgeReceipt(currentSet, this::onTermsAccepted);
            } else {
                notifySetCallback(this, currentSet);
                flushMessages();
            }

            progressDialog.dismiss();
            appState.markSynced();
            break;
        default:
            break;
        }
    }

    @Override
    public void alertResource(int titleResId, int messageResId, boolean suggestEmail, boolean appendProtocol) {
        alert(titleResId, Util.getString(messageResId), suggestEmail, appendProtocol);
    }

    /**
     * progress[0] is bytes so far, and progress[1] and progress[2] are a zero-based file number
     * and a file count, used only when all three are present. With [1,048,576, 1, 5], the bar
     * shows 1024 KB and the text reads "Downloading 2 of 5...".
     */
    @Override
    public void onProgress(Integer... progress) {
        int currentFile = progress.length > 2 ? progress[1] : 0;
        int totalFiles = progress.length > 2 ? progress[2] : 0;
        // A download of more than one file swaps the spinner for a horizontal bar once, keeping
        // the maximum. Without an active screen the update is dropped.
        if (totalFiles > 1) {
            if (progressStyle == ProgressDialog.STYLE_SPINNER) {
                ProgressDialog old = progressDialog;
                Context c = Util.getActivity();
                if (c == null) {
                    return;
                }
                progressDialog = createProgressDialog(ProgressDialog.STYLE_HORIZONTAL, context);
                progressDialog.setMax(old.getMax());
                progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
                showProgress();
                old.dismiss();
            }
            String message =  "Downloading " + (currentFile + 1) + " of " + totalFiles + "...";
            progressDialog.setMessage(message);
        }

        if (progressDialog != null) {
            progressDialog.setProgress(progress[0] / 1024);
        }
    }

    /**
     * A full download shows the terms first and goes through onUpdateConfirmed. A shallow one goes
     * straight to the index.
     */
    void startAddOrUpdate(int index, boolean shallow) {
        updateIndex = index;
        copyOld = shallow;

        if (!shallow) {
            Util.showTerms(this::onUpdateConfirmed, this::onUpdateDeclined);
        } else {
            startIndexDownload();
        }
    }

    /**
     * Starts the first stage by fetching index.plist into internal storage. It ends the task at
     * once when there is no network connection.
     */
    void startIndexDownload() {
        if (!Util.hasInternetConnection()) {
            alertResource(R.string.noNetworkConnectionSubject, R.string.noNetworkConnectionMessage, false, false);
            finishTask();
            return;
        }

        state = TaskState.TaskStateIndex;

        String url = "https://www.protocols.example/getIndexDB.php?device=android&os=" + android.os.Build.VERSION.SDK_INT;
        url += "&new=" + (!AppState.getInstance().reportedOS);
        url += "&debug=" + (Util.getDebugMode() == Util.debugModeDebug());
        if (Util.hasSetMeta()) {
            url += "&setMeta=" + Util.getSetMeta();
        }
        if (!(AppState.getInstance().serverUrl.equals("https://api.protocolapp.example/"))) {
            try {
                url += "&server=" + (new URL(AppState.getInstance().serverUrl)).getHost();
            } catch (MalformedURLException ex) {
                Util.logException(ex);
            }
        }
        fileTask = new FileDownloadTask(this, StorageLocation.Internal, null);

        DownloadItem[] downloadArray = new DownloadItem[1];
        downloadArray[0] = new DownloadItem(url, "", "index.plist", null, null, 0);
        fileTask.execute(downloadArray);
        showProgress();
    }

    /**
     * Cancels whichever task is running, checking the file task first. finishTask fires the
     * callbacks one last time, and they are cleared afterwards.
     */
    void cancelDownloads() {
        Util.logTrace();
        if ((fileTask != null) && (fileTask.getStatus() == AsyncTask.Status.RUNNING)) {
            fileTask.cancel(true);
        } else if ((indexTask != null) && (indexTask.getStatus() == AsyncTask.Status.RUNNING)) {
            indexTask.cancel(true);
        }
        finishTask();
        setSetCallback(null);
        setCompletionCallback(null);
    }

    /**
     * The spinner dialog is built before the context is attached. attachContext then only stores
     * the context, because no task exists yet.
     */
    DownloadManager(Context c, SetCallback setCallback, CompletionCallback completionCallback) {
        setSetCallback(setCallback);
        setCompletionCallback(completionCallback);

        progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, c);
        addingIndex = -1;
        updateIndex = -1;
        currentSet = null;

        attachContext(c);
    }

}
