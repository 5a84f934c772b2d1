package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draritia.PPPWashtenawLivingstonMCA.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.reflect.TypeToken;
import android.util.AtomicFile;

public class UserAccount implements Serializable {

    /**
     * Changing this value makes existing account.dat files fail to deserialize, which getInstance
     * treats as corrupt and replaces with a blank account.
     */
    private static final long serialVersionUID = 1113792334609996100L;

    private static UserAccount cachedInstance;

    private HashMap<String,ArrayList<PermissionObject>> _permissions;
    private ArrayList<Integer> _acks;
    private ArrayList<Integer> _downloadLogs;
    public String _firstName = null;
    public String _lastName = null;
    public String _username = null;
    public Boolean _exemptFromAck = false;

    public UserAccount() {
        clearFields();
    }

    /*
     * Logs a user in with the given username and password via the REST API.
     * On a successful response, the user's account info from the response is applied and saved,
     * and the auth token is stored securely.
     * If the set meta setting is enabled, the set meta filter is sent along with the credentials.
     */
    public static void login(String enteredUsername, String enteredPassword, ApiResultHandler.LoginCallback callback) {

        JsonObject postData = new JsonObject();
        postData.addProperty("username", enteredUsername);
        postData.addProperty("password", enteredPassword);

        if (Util.isSetMetaEnabled()) {
            postData.addProperty("set_meta_filter", Util.getSetMeta());
        }

        JsonTask task = new JsonTask();
        JsonTask.PostData data = null;

        try {
            // If the URL is malformed the callback already gets failure, and data stays null when
            // passed to execute.
            data = new JsonTask.PostData("rest-auth/login/", null, postData, (String json, int statusCode, String error) -> handleLoginResponse(callback, enteredUsername, json, statusCode, error));
        }
        catch (MalformedURLException e) {
            ApiResultHandler.onLogin(callback, false, e.getLocalizedMessage());
        }

        task.execute(data);
    }

    public static boolean removeToken() {
        SecurePrefs.PrefsHelper helper = SecurePrefs.PrefsHelper;
        helper.storeStringBytes("");
        return helper.removeValue("__django_token_key");
    }

    /*
     * Performs a REST API call to download the user's account info using the stored token.
     * On a 401 or 403 response, the user is prompted to log in again.
     */
    public static void fetchMyInfo(ApiResultHandler.LoginCallback callback) {

        // if the set meta setting is enabled, include the "setMeta" parameter.
        String url = Util.isSetMetaEnabled() ?
                        "api/v1/my_info/?setMeta=" + Util.getSetMeta() :
                        "api/v1/my_info/";

        JsonTask task = new JsonTask();
        JsonTask.GetData data = null;

        try {
            data = new JsonTask.GetData(url, null, (String json, int statusCode, String error) -> handleMyInfoResponse(callback, json, statusCode, error));
        }
        catch (MalformedURLException e) {
            ApiResultHandler.onLogin(callback, false, e.getLocalizedMessage());
        }

        task.execute(data);
    }

    private static boolean containsPermission(int siteKey, ArrayList<PermissionObject> permissions) {

        for (PermissionObject obj : permissions) {
            if (obj.id == siteKey)
                return true;
        }

        return false;
    }

    /**
     * The readable labels are resolved once, when the enum class is first loaded.
     */
    enum AccessStatus {
        Verified(Util.getString(R.string.verified)),
        QA(Util.getString(R.string.qaUser)),
        Pending(Util.getString(R.string.pending)),
        Guest(Util.getString(R.string.guest));

        private final String _readable;
        AccessStatus(String readable) {
            _readable = readable;
        }

        String getReadable() {
            return _readable;
        }
    }

    static class PermissionObject implements Serializable {

        /**
         * PermissionObject is stored inside UserAccount, so this value must also stay fixed for
         * saved account files to load.
         */
        private static final long serialVersionUID = 1113792334609996200L;

        Integer id;
        String name;
        String region;
    }

    public static boolean isLoggedIn() {
        // A user counts as logged in whenever a token is stored, independent of the loaded account
        // fields.
        return getToken() != null;
    }

    /**
     * Looks the access status up twice; both lookups read the same cached permissions.
     */
    public static boolean isQaOrVerified(ProtocolSet set) {
        return getAccessStatus(set.siteKey) == AccessStatus.QA || getAccessStatus(set.siteKey) == AccessStatus.Verified;
    }

    /*
     * Deletes the currently logged-in user's token from the secure storage and resets the
     * user account to its default state.
     */
    public static boolean logout() {
        // The account is reset before the token is touched, so local user data is cleared even
        // when token removal fails.
        getInstance().resetAccount();

        // A false result from removeToken is reported as a failed token removal; only on
        // success is protocol access refreshed.
        if (!removeToken()) {
            Util.logError("Failed to remove token from keychain.");
            return false;
        } else {
            AppState.getInstance().checkAccess(false);
            return true;
        }
    }

    /**
     * Submits an acknowledgment of receipt for the given set.
     */
    public static void submitAcknowledgment(int setId, ApiResultHandler.LoginCallback callback) {

        JsonObject postData = new JsonObject();
        // The set id is sent as a string value.
        postData.addProperty("set", "" + setId);

        JsonTask task = new JsonTask();
        JsonTask.PostData data = null;

        try {
            data = new JsonTask.PostData("api/v1/set_acknowledgment_log/", null, postData, (String json, int statusCode, String error) -> handleAckResponse(callback, setId, json, statusCode, error));
        }
        catch (MalformedURLException e) {
            ApiResultHandler.onLogin(callback, false, e.getLocalizedMessage());
        }

        task.execute(data);
    }

    public static void submitDownloadLog(ProtocolSet set, boolean isDelayed, ApiResultHandler.LoginCallback callback) {

        // When no log is needed the callback still receives success, so callers can continue
        // unconditionally.
        if (!needsDownloadLog(set)) {
            ApiResultHandler.onLogin(callback, true, null);
            return;
        }

        JsonObject postData = new JsonObject();
        postData.addProperty("set", "" + set.setId);
        postData.addProperty("delayed_log", "" + !isDelayed);

        if (Util.isSetMetaEnabled()) {
            postData.addProperty("set_meta_filter", Util.getSetMeta());
        }

        JsonTask task = new JsonTask();
        JsonTask.PostData data = null;

        try {
            data = new JsonTask.PostData("api/v1/set_download_log/", null, postData, (String json, int statusCode, String error) -> handleDownloadLogResponse(callback, set, json, statusCode, error));
        }
        catch (MalformedURLException e) {
            ApiResultHandler.onLogin(callback, false, e.getLocalizedMessage());
        }

        task.execute(data);
    }

    public static boolean applyUserInfo(JsonObject rootNode) {

        // my_permissions, my_acks and my_download_logs must all be present; a missing node makes
        // toString throw instead of returning false.
        JsonObject userNode = rootNode.getAsJsonObject("user");
        JsonElement permissionNode = rootNode.getAsJsonObject("my_permissions");
        JsonElement acksNode = rootNode.getAsJsonArray("my_acks");
        JsonElement downloadLogsNode = rootNode.getAsJsonArray("my_download_logs");

        // A missing first_name, last_name or username throws, so callers never see a partly
        // applied result reported as false.
        getInstance()._firstName = userNode.get("first_name").getAsString();
        getInstance()._lastName = userNode.get("last_name").getAsString();
        getInstance()._username = userNode.get("username").getAsString();

        // ack_exempt is optional; when absent the previous value is kept.
        JsonElement ackExemptNode = userNode.get("ack_exempt");
        if (ackExemptNode != null)
            getInstance()._exemptFromAck = ackExemptNode.getAsBoolean();

        // The generic type is captured so Gson builds the map of permission lists instead of
        // untyped maps.
        Type hashMapType = new TypeToken<HashMap<String,ArrayList<PermissionObject>>>() {}.getType();
        getInstance()._permissions = new Gson().fromJson(permissionNode.toString(), hashMapType);

        Type arrayListType = new TypeToken<ArrayList<Integer>>() {}.getType();
        getInstance()._acks = new Gson().fromJson(acksNode.toString(), arrayListType);
        getInstance()._downloadLogs = new Gson().fromJson(downloadLogsNode.toString(), arrayListType);

        // enable sync on the main thread after a 100 ms delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> enableSync(), 100);

        // Always returns true, so the "Unexpected json result." branches in the callers are
        // reached only if this changes.
        return true;
    }

    /*
     * Prompts the user to acknowledge that they have received a copy of a given ProtocolSet.
     * The provided FlagCallback receives a boolean flag indicating whether acknowledgment was
     * successful, or was not required to begin with.
     */
    public static void promptAcknowledgeReceipt(ProtocolSet protocolSet, ApiResultHandler.FlagCallback callback) {

        Context internalContext = Util.getActivity();

        // The acknowledgment check comes first so a set that needs none reports success even
        // without a current activity.
        if (!needsAcknowledgment(protocolSet)) {
            ApiResultHandler.onFlag(callback, true);
            return;
        }

        if (internalContext == null) {
            ApiResultHandler.onFlag(callback, false);
            return;
        }

        // The layout is inflated from the main activity but the dialog is built on the current
        // activity's context.
        @SuppressLint("InflateParams") View view = Util.getMainActivity().getLayoutInflater().inflate(R.layout.receipt_ack, null);
        TextView ackText = view.findViewById(R.id.ackText);
        EditText usernameText = view.findViewById(R.id.usernameText);
        EditText passwordText = view.findViewById(R.id.passwordText);

        ackText.setText(protocolSet.info.ackText);
        // Only the username is prefilled; the password is always entered again for acknowledgment.
        usernameText.setText(getInstance()._username);

        Util.getMainActivity().runOnUiThread(() -> showAckDialog(internalContext, view, usernameText, passwordText, protocolSet, callback));
    }

    /*
     * Shows a dialog that prompts the user for their login credentials.
     * Takes an optional errorMessage string. If present, this string will be shown at the top of the
     * dialog.
     * Takes an optional signOutConfirmMessage string. If present, this will cause the confirm sign-out dialog
     * to be shown when the Cancel button is pressed.
     * The callback is called with false on sign-out, and true on login success.
     *
     * Parameters:
     *  - showRetryAfterError: if false, the sign-up button is hidden.
     */
    public static void showLoginDialog(String errorMessage, String signOutConfirmMessage, boolean showRetryAfterError, ApiResultHandler.FlagCallback callbackLambda) {

        Activity activity = Util.getActivity();

        // Assumes a current activity exists; unlike the acknowledgment prompt there is no null
        // check here.
        @SuppressLint("InflateParams") View dialogView = activity.getLayoutInflater().inflate(R.layout.user_account_login, null);
        EditText usernameText = dialogView.findViewById(R.id.usernameText);
        EditText passwordText = dialogView.findViewById(R.id.passwordText);

        // use the default typeface for the password field
        passwordText.setTypeface(Typeface.DEFAULT);
        TextView errorText = dialogView.findViewById(R.id.errorText);
        Button signUpButton = dialogView.findViewById(R.id.signUpButton);
        if (!showRetryAfterError)
            signUpButton.setVisibility(View.GONE);
        ProgressBar progressBar = dialogView.findViewById(R.id.loginActivityIndicator);

        signUpButton.setOnClickListener(v -> UserAccount.openSignUp(v));

        if (errorMessage != null) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(errorMessage);
        }

        // build alert dialog
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.signIn)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.signIn, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        alertDialog.show();

        // getButton returns the buttons only after show has been called.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);


        // watch both text fields for the sign-in button
        new LoginFieldWatcher(positiveButton).attach(usernameText, passwordText);

        positiveButton.setOnClickListener(v -> onLoginClick(usernameText, passwordText, progressBar, positiveButton, negativeButton, signUpButton, callbackLambda, activity, alertDialog, errorText, v));

        negativeButton.setOnClickListener(v -> showSignOutConfirm(signOutConfirmMessage, usernameText, passwordText, negativeButton, errorText, alertDialog, callbackLambda, positiveButton, errorMessage, showRetryAfterError, v));
    }

    private static void showAckError(ProtocolSet protocolSet, String error, ApiResultHandler.FlagCallback callback) {

        Context internalContext = Util.getActivity();

        if (internalContext == null) {
            ApiResultHandler.onFlag(callback, false);
            return;
        }

        Util.getMainActivity().runOnUiThread(() -> showAckFailed(internalContext, error, protocolSet, callback));
    }

    /**
     * Returns true if the current user still has to acknowledge receipt of the given ProtocolSet.
     * Returns false if it was acknowledged before, or if the user is exempt from the receipt acknowledgment.
     */
    public static boolean needsAcknowledgment(ProtocolSet set) {

        if (set == null)
            return false;

        // No acknowledgment is needed without set meta, for ackSetId 0, for users below QA or
        // Verified, for sets that skip logging, or for exempt users.
        if (!Util.isSetMetaEnabled() || set.ackSetId == 0 || !isQaOrVerified(set) || set.skipLogging || getInstance()._exemptFromAck)
            return false;

        return !getInstance()._acks.contains(set.ackSetId);
    }

    /**
     * Returns true if a download log still has to be sent for the given ProtocolSet.
     * Returns false if one was sent before, or if the set meta setting is not enabled.
     */
    public static boolean needsDownloadLog(ProtocolSet set) {

        if (set == null)
            return false;

        // Same rules as needsAcknowledgment but keyed on setId and without the exemption check.
        if (!Util.isSetMetaEnabled() || set.setId == 0 || !isQaOrVerified(set) || set.skipLogging)
            return false;

        return !getInstance()._downloadLogs.contains(set.setId);
    }

    /*
     * Stores the given auth token into the secure storage.
     * Returns true on success, otherwise false.
     */
    public static boolean storeToken(String token) {
        SecurePrefs.PrefsHelper helper = SecurePrefs.PrefsHelper;
        helper.storeStringBytes(token);
        return helper.saveValue("__django_token_key", token);
    }

    public static synchronized UserAccount getInstance() {

        // Loaded lazily from account.dat on first use; later calls return the same object, and
        // synchronized keeps two threads from loading it twice.
        if (cachedInstance == null) {
            try (FileInputStream fis = new FileInputStream(Util.getFile("account.dat", Util.StorageLocation.Internal));
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                cachedInstance = (UserAccount)ois.readObject();
            }
            catch (FileNotFoundException e) {
                // generate a new default user account
                cachedInstance = new UserAccount();
                cachedInstance.save();
            }
            catch (IOException | ClassNotFoundException e) {
                Util.logException(e);
                cachedInstance = new UserAccount();
                cachedInstance.save();
            }
        }

        return cachedInstance;
    }

    /**
     * Handles the response from the REST API login call.
     */
    private static void handleLoginResponse(ApiResultHandler.LoginCallback callback, String username, String json, int statusCode, String error) {
        if (error != null) {
            ApiResultHandler.onLogin(callback, false, error);
            return;
        }

        // a 401 or 400 means the username/password combination was rejected
        if (statusCode == 401 || statusCode == 400) {
            ApiResultHandler.onLogin(callback, false, "Invalid username/password.");
            return;
        } else if (statusCode != 200) {
            ApiResultHandler.onLogin(callback, false, "Unexpected http status code: " + statusCode);
            return;
        }

        Gson gson = new Gson();

        JsonObject rootNode = gson.fromJson(json, JsonObject.class);

        // The token is read before the user info is applied; a response without "key" throws here
        // and nothing is stored.
        String token = rootNode.get("key").getAsString();

        // apply the user info, then store the token in the keychain and save the account
        if (!applyUserInfo(rootNode.getAsJsonObject("my_info"))) {
            ApiResultHandler.onLogin(callback, false, "Unexpected json result.");
        } else if (!storeToken(token)) {
            ApiResultHandler.onLogin(callback, false, "Unable to save login data to keychain.");
        } else {
            // The typed username overrides the one from the response before saving.
            getInstance()._username = username;
            getInstance().save();
            ApiResultHandler.onLogin(callback, true, null);
        }
    }

    private static void disableSync() {
        AppState.getInstance().checkAccess(false);
    }

    private static void promptRevokedLogin(ApiResultHandler.LoginCallback callback) {
        Util.getMainActivity().tabHost.setCurrentTabByTag("Settings");
        showLoginDialog(Util.getString(R.string.loginRevokedError), Util.getString(R.string.dataWillBeDeletedWarning), false, (Boolean success) -> handleRevokeCheck(callback, success));
    }

    private static void handleRevokeCheck(ApiResultHandler.LoginCallback callback, Boolean success) {
        // Declining to sign in again logs the user out and reports the token as revoked.
        if (!success) {
            UserAccount.logout();
            ApiResultHandler.onLogin(callback, false, "Revoked token");
        }
        else
            ApiResultHandler.onLogin(callback, true, null);
    }

    private static void handleMyInfoResponse(ApiResultHandler.LoginCallback callback, String json, int statusCode, String error) {

        if (error != null) {
            ApiResultHandler.onLogin(callback, false, error);
            return;
        }

        // a 401 or 403 means the token is no longer accepted: switch the tab bar
        // back to settings and prompt the user to log in again
        if (statusCode == 401 || statusCode == 403) {
            Util.getMainActivity().runOnUiThread(() -> promptRevokedLogin(callback));
        }
        else if (statusCode != 200) {
            ApiResultHandler.onLogin(callback, false, "Unexpected http status code: " + statusCode);
            return;
        }
        else {
            Gson gson = new Gson();
            JsonObject rootNode = gson.fromJson(json, JsonObject.class);

            if (!applyUserInfo(rootNode)) {
                ApiResultHandler.onLogin(callback, false, "Unexpected json result.");
            } else {
                getInstance().save();
                ApiResultHandler.onLogin(callback, true, null);
            }
        }
    }

    private static void handleAckResponse(ApiResultHandler.LoginCallback callback, int setId, String json, int statusCode, String error) {

        if (error != null) {
            ApiResultHandler.onLogin(callback, false, error);
            return;
        }
        else if (statusCode != 201) {
            ApiResultHandler.onLogin(callback, false, "Unexpected http status code: " + statusCode);
            return;
        }

        // Recording the set id locally is what makes needsAcknowledgment return false for it
        // afterwards.
        getInstance()._acks.add(setId);
        getInstance().save();
        ApiResultHandler.onLogin(callback, true, null);
    }

    private static void handleDownloadLogResponse(ApiResultHandler.LoginCallback callback, ProtocolSet set, String json, int statusCode, String error) {

        if (error != null) {
            ApiResultHandler.onLogin(callback, false, error);
            return;
        }
        else if (statusCode != 201) {
            ApiResultHandler.onLogin(callback, false, "Unexpected http status code: " + statusCode);
            return;
        }

        // Recording the set id locally is what makes needsDownloadLog return false for it
        // afterwards.
        getInstance()._downloadLogs.add(set.setId);
        getInstance().save();
        ApiResultHandler.onLogin(callback, true, null);
    }

    /*
     * Enables sync once the user info has been applied.
     */
    private static void enableSync() {
        AppState.getInstance().checkAccess(true);
    }

    private static void handleAckConfirm(ProtocolSet protocolSet, ApiResultHandler.FlagCallback callback, Boolean success, String error) {
        if (success) {
            submitAcknowledgment(protocolSet.ackSetId, (Boolean ackSuccess, String ackErrorMessage) -> handleAckResult(callback, protocolSet, ackSuccess, ackErrorMessage));
        } else {
            // A failed login shows the retry dialog rather than failing the callback directly.
            showAckError(protocolSet, error, callback);
        }
    }

    /*
     * Submit handler of the acknowledgment dialog.
     * Logs in with the entered credentials, then submits the acknowledgment on success.
     */
    private static void onAckSubmit(EditText usernameText, EditText passwordText, ProtocolSet protocolSet, ApiResultHandler.FlagCallback callback, DialogInterface d, int i) {

        // request a new auth token using the login dialog values
        String username = usernameText.getText().toString(), password = passwordText.getText().toString();
        // Acknowledgment logs in again with the entered credentials and only submits the
        // acknowledgment once that login succeeds.
        login(username, password, (Boolean success, String error) -> handleAckConfirm(protocolSet, callback, success, error));
    }

    private static void onAckLater(ApiResultHandler.FlagCallback callback, DialogInterface d, int i) {
        Util.showAlert(R.string.alertSubject, R.string.receiptAckUnsuccessful, null, false, false, false, false);
        ApiResultHandler.onFlag(callback, false);
    }

    private static void showAckDialog(Context internalContext, View view, EditText usernameText, EditText passwordText, ProtocolSet protocolSet, ApiResultHandler.FlagCallback callback) {

        // build alert dialog
        AlertDialog alertDialog = new AlertDialog.Builder(internalContext)
                .setTitle(R.string.receiptAckSubject)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.submit, (d, i) -> onAckSubmit(usernameText, passwordText, protocolSet, callback, d, i))
                .setNegativeButton(R.string.later, (d, i) -> onAckLater(callback, d, i))
                .create();

        alertDialog.show();

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // watch the password field for the submit button
        new LoginFieldWatcher(positiveButton).attach(passwordText);
    }

    private static void handleAckResult(ApiResultHandler.FlagCallback callback, ProtocolSet protocolSet, Boolean success, String error) {
        if (success) {
            Util.showAlert(R.string.alertSubject, R.string.receiptAckSuccessful, null, false, false, false, false);
            ApiResultHandler.onFlag(callback, true);
        } else {
            showAckError(protocolSet, error, callback);
        }
    }

    /*
     * OnClick listener for the "Sign Up" button.
     * Opens the portal signup page.
     */
    private static void openSignUp(View v) {
        Util.openUrl(AppState.getInstance().portalUrl + "signup");
    }

    /**
     * Updates the UI to show the login has either been successful or has failed.
     */
    private static void updateLoginState(Boolean success, AlertDialog alertDialog, ProgressBar progressBar, Button positiveButton, Button negativeButton, Button signUpButton, TextView errorText, String error) {
        if (success) {
            alertDialog.dismiss();

            // Access is refreshed only after a successful sign-in closes the dialog.
            AppState.getInstance().checkAccess(false);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            positiveButton.setEnabled(true);
            negativeButton.setEnabled(true);
            signUpButton.setEnabled(true);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
        }
    }

    /*
     * Runs after the login response is received.
     * On success, the callback is called with true as the parameter and the login dialog is dismissed.
     * On error, an error message is shown to the user in the login dialog.
     *
     * The dialog buttons are re-enabled in the error case.
     */
    private static void handleLoginResult(ApiResultHandler.FlagCallback callbackLambda, Activity activity, AlertDialog alertDialog, ProgressBar progressBar, Button positiveButton, Button negativeButton, Button signUpButton, TextView errorText, Boolean success, String error) {

        // The caller's callback runs before the UI update is posted, on whatever thread delivered
        // the login result.
        if (success)
            ApiResultHandler.onFlag(callbackLambda, true);

        activity.runOnUiThread(() -> updateLoginState(success, alertDialog, progressBar, positiveButton, negativeButton, signUpButton, errorText, error));
    }

    private static void onLoginClick(EditText usernameText, EditText passwordText, ProgressBar progressBar, Button positiveButton, Button negativeButton, Button signUpButton, ApiResultHandler.FlagCallback callbackLambda, Activity activity, AlertDialog alertDialog, TextView errorText, View v) {
        String username = usernameText.getText().toString(), password = passwordText.getText().toString();

        // disable "Sign in" while connecting:
        progressBar.setVisibility(View.VISIBLE);
        positiveButton.setEnabled(false);
        negativeButton.setEnabled(false);
        signUpButton.setEnabled(false);

        // call REST service
        login(username, password, (Boolean success, String error) -> handleLoginResult(callbackLambda, activity, alertDialog, progressBar, positiveButton, negativeButton, signUpButton, errorText, success, error));
    }

    private static void enableButton(Button positiveButton) {
        positiveButton.setEnabled(true);
    }

    private static void onSignOutCancel(AlertDialog alertDialog, ApiResultHandler.FlagCallback callbackLambda, View v) {
        alertDialog.dismiss();
        ApiResultHandler.onFlag(callbackLambda, false);
    }

    private static void onRetryClick(AlertDialog alertDialog, String errorMessage, String signOutConfirmMessage, boolean showRetryAfterError, ApiResultHandler.FlagCallback callbackLambda, View v) {
        // Retry rebuilds a fresh login dialog with the same messages and callback.
        alertDialog.dismiss();
        showLoginDialog(errorMessage, signOutConfirmMessage, showRetryAfterError, callbackLambda);
    }

    private static void showSignOutConfirm(String signOutConfirmMessage, EditText usernameText, EditText passwordText, Button negativeButton, TextView errorText, AlertDialog alertDialog, ApiResultHandler.FlagCallback callbackLambda, Button positiveButton, String errorMessage, boolean showRetryAfterError, View v) {
        // With a confirmation message, the same dialog is reused: fields hide, Cancel becomes a
        // confirm-sign-out button and Sign in becomes Retry.
        if (signOutConfirmMessage != null) {
            // show confirm sign-out dialog

            // hide username and password text
            usernameText.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);

            errorText.setVisibility(View.VISIBLE);
            errorText.setText(signOutConfirmMessage);

            // disable the Sign out button for the first three seconds
            negativeButton.setText(R.string.confirmSignOut);
            negativeButton.setEnabled(false);
            // The 3000 ms delay keeps the user from confirming sign-out by an accidental double
            // tap.
            new Handler().postDelayed(() -> enableButton(negativeButton), 3000);

            // Confirming sign-out reports false to the caller, which for a revoked token leads to
            // logout.
            negativeButton.setOnClickListener(view -> onSignOutCancel(alertDialog, callbackLambda, view));

            positiveButton.setText(R.string.retry);
            positiveButton.setEnabled(true);
            positiveButton.setOnClickListener(view -> onRetryClick(alertDialog, errorMessage, signOutConfirmMessage, showRetryAfterError, callbackLambda, view));

        } else {
            alertDialog.dismiss();
            // let the callback know the user has canceled signing in
            ApiResultHandler.onFlag(callbackLambda, false);
        }
    }

    /**
     * Retrying restarts the whole prompt, including the needsAcknowledgment check.
     */
    private static void onRetryAck(ProtocolSet protocolSet, ApiResultHandler.FlagCallback callback, DialogInterface d, int i) {
        promptAcknowledgeReceipt(protocolSet, callback);
    }

    private static void onAckFailLater(ApiResultHandler.FlagCallback callback, DialogInterface d, int i) {
        Util.showAlert(R.string.alertSubject, R.string.failedAcknowledgingReceipt, null, false, false, false, false);
        ApiResultHandler.onFlag(callback, false);
    }

    private static void showAckFailed(Context internalContext, String error, ProtocolSet protocolSet, ApiResultHandler.FlagCallback callback) {
        // launch an alert dialog showing the error
        // if the user chooses later, a failure alert is shown and the callback receives false
        // if the user chooses yes, the acknowledgment prompt is shown again

        AlertDialog.Builder dlg = new AlertDialog.Builder(internalContext);

        // With no error text a generic retry message is shown; otherwise the error is embedded in
        // the retry message.
        dlg.setTitle(R.string.failedSubject)
           .setMessage(error == null ?
                       Util.getString(R.string.failedAcknowledgingReceiptRetry) :
                       Util.getString(R.string.errorDisplayRedWithRetry, error))
           .setPositiveButton(R.string.yes, (d, i) -> onRetryAck(protocolSet, callback, d, i))
           .setNegativeButton(R.string.later, (d, i) -> onAckFailLater(callback, d, i));

        dlg.create().show();
    }

    /**
     * Lists are checked in order QA, Verified, Pending, so a site present in several lists gets
     * the first match.
     */
    public static AccessStatus getAccessStatus(int siteKey) {

        ArrayList<PermissionObject> qaPermissions, verifiedPermissions, pendingPermissions;

        try {
            qaPermissions = getInstance()._permissions.get("canQA");
            assert qaPermissions != null;

            if (containsPermission(siteKey, qaPermissions)) {
                return AccessStatus.QA;
            }

            verifiedPermissions = getInstance()._permissions.get("isVerified");
            assert verifiedPermissions != null;

            if (containsPermission(siteKey, verifiedPermissions)) {
                return AccessStatus.Verified;
            }

            pendingPermissions = getInstance()._permissions.get("isPending");
            assert pendingPermissions != null;

            if (containsPermission(siteKey, pendingPermissions)) {
                return AccessStatus.Pending;
            }
        }
        catch (Exception e) {
            // ignore any errors from missing permission lists
        }

        // if there was any exception or siteKey was not present, the user is assumed to be a guest.
        return AccessStatus.Guest;
    }

    /*
     * Returns the user's currently saved auth token,
     * or null if there is no saved token.
     */
    public static String getToken() {
        return SecurePrefs.PrefsHelper.readValue("__django_token_key");
    }

    /*
     * Returns the "user:password" credentials that older versions stored,
     * or null if there are none.
     */
    public static String getStoredCredentials() {
        return SecurePrefs.PrefsHelper.readValue("credentials");
    }

    public void resetAccount() {

        // Whether sync is disabled or access is reset depends on _username, so this has to be read
        // before clearFields sets it to null.
        boolean isLoggedIn = _username != null;
        ProtocolSet set = Util.getChosenSet();

        // Without set meta, without a logged-in user or without a current set, sync is turned off
        // on the main thread once the fields below are cleared; otherwise access is reset for the
        // current set.
        if (!Util.isSetMetaEnabled() || !isLoggedIn || set == null) {
            new Handler(Looper.getMainLooper()).post(() -> disableSync());
        } else {
            set.reset();
        }

        clearFields();
        save();
    }

    public void clearFields() {
        // Empty collections rather than null, so contains checks in needsAcknowledgment and
        // needsDownloadLog work on a fresh account.
        _permissions = new HashMap<>();
        _acks = new ArrayList<>();
        _downloadLogs = new ArrayList<>();
        _username = null;
        _firstName = null;
        _lastName = null;
        _exemptFromAck = false;
    }

    public void save() {
        // Always serializes the shared cachedInstance rather than this object, so saving any
        // instance persists the singleton loaded by getInstance.
        AtomicFile atomicFileWriter = new AtomicFile(Util.getFile("account.dat", Util.StorageLocation.Internal));
        FileOutputStream fos = null;
        try {
            fos = atomicFileWriter.startWrite();
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(cachedInstance);
            oos.flush();
            oos.close();
            // The stream is closed before finishWrite so the whole serialized object has been
            // flushed into the file before the write is committed.
            atomicFileWriter.finishWrite(fos);
            fos.close();
            Util.log("UserAccount has been saved.");
        }
        catch (IOException e) {
            // A failed write is dropped, and the file keeps the last saved account.
            if (fos != null) atomicFileWriter.failWrite(fos);
            Util.logException(e);
        }
    }
}
