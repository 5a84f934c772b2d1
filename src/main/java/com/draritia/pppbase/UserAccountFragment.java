/*
 * Shows the signed-in user's account as a dialog: their name, their access status, the chosen
 * protocol set's download, update or acknowledgment state, and a missing-content notice.
 * bindUserInfo rebuilds all of this when the view is created, when the configuration changes, and
 * when the embedded web page reports a change. The buttons dismiss the dialog and start a download
 * or an acknowledgment, open a sign-out confirmation, or open the portal's requests page in a
 * nested WebViewFragment. That page is signed in by setting a cookie that holds the username and
 * token before it is shown. Its scripts call back through JsBridge, which refetches the user info
 * and rebinds on the UI thread.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draritia.PPPWashtenawLivingstonMCA.R;
import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.Objects;

public class UserAccountFragment extends androidx.fragment.app.DialogFragment {
    public static UserAccountFragment newInstance() {
        UserAccountFragment fragment = new UserAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The arguments bundle is empty, and the dialog is cancelable, so the back button
        // dismisses it.
        fragment.setCancelable(true);
        return fragment;
    }

    /**
     * Runs as the setCookie callback, so the web dialog opens only after the cookie write
     * finishes, whatever its boolean result.
     */
    private void showWebViewDialog(UserAccountFragment.WebViewFragment webViewFragment, Boolean aBoolean) {
        webViewFragment.show(requireActivity().getSupportFragmentManager(), "userAccountViewWebView");
    }

    /**
     * An inner class so it can reach this fragment's rootView and activity. Its instance is
     * exposed to page scripts as the object named "Android".
     */
    public class JsBridge {
        Context c;

        JsBridge(Context c) {
            this.c = c;
        }

        private void reloadWebView() {
            bindUserInfo(rootView);
        }

        /**
         * Neither the success flag nor the message is read; the views are rebound on the UI thread
         * even if the fetch failed.
         */
        private void onUserChanged(Boolean success, String message) {
            requireActivity().runOnUiThread(() -> reloadWebView());
        }

        @JavascriptInterface
        public void PostMessage(String message, String data)
        {
            // Only the "changeOccurred" message acts, and its data argument is not read. The fetch
            // result reaches onUserChanged, which moves to the UI thread, because script-interface
            // calls arrive off the UI thread.
            if (message.equals("changeOccurred")) {
                UserAccount.fetchMyInfo((success, resultMessage) -> onUserChanged(success, resultMessage));
            }
        }
    }

    /**
     * The current inflated layout. bindUserInfo reads the name label from this field rather than
     * from its parameter, so it must be assigned before any binding.
     */
    View rootView;

    /**
     * The fixed root returned to the dialog; a configuration change swaps only its child.
     */
    FrameLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(requireActivity());
        rootView = View.inflate(inflater.getContext(), R.layout.user_account, null);
        bindUserInfo(rootView);
        container.addView(rootView);
        return container;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        container.removeAllViews();
        rootView = View.inflate(requireContext(), R.layout.user_account, null);
        bindUserInfo(rootView);
        container.addView(rootView);
    }

    public void openRequests() {
        //Get the protocol setMeta
        int lastUpdatedSetMeta;
        if (Util.isDownloadRequired()) {
            //If the user needs to download a protocol, use the last setMeta they ever updated, otherwise this will default to the current
            lastUpdatedSetMeta = Util.getLastUpdatedSetMeta();
        } else {
            lastUpdatedSetMeta = Util.getChosenSet().setMeta;
        }
        // No separator is added, so with setMeta 7 the address is portalUrl followed by
        // "requests?setMeta=7".
        String url = AppState.getInstance().portalUrl + "requests" + "?setMeta=" + lastUpdatedSetMeta;

        loadAuthenticatedUrl(url);
    }

    /**
     * Without a connection, only a long toast appears and no dialog opens. Otherwise it turns on
     * WebView content debugging for debuggable builds, creates the web fragment with a new bridge,
     * and writes an auth cookie for the URL. The dialog is shown from the cookie callback, so the
     * cookie is in place before the page's first request.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadAuthenticatedUrl(String url) {

        //Set cookies to authenticate the WebView
        String accessToken = UserAccount.getToken();
        String accessUsername = UserAccount.getInstance()._username;
        String scheme = Uri.parse(url).getScheme();

        boolean hasInternet = Util.hasInternetConnection();
        if (!hasInternet) {
            Util.showToast(Util.getString(R.string.noInternetConnection), Toast.LENGTH_LONG);
            return;
        }

        //Enable debugging on the webview
        boolean isDebuggable =  ( 0 != ( requireActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        if (isDebuggable)
            WebView.setWebContentsDebuggingEnabled(true);

        WebViewFragment webViewFragment = WebViewFragment.newInstance(new JsBridge(getContext()), url);

        // The value is a percent-encoded JSON object holding the username and the apiKey (%22 for
        // quotes, %2C for the comma). path=/ makes it apply to every path on the host, and Secure
        // is added only for https URLs.
        String cookie = "draritia__auth=" + "{%22username%22:%22" + accessUsername + "%22%2C%22apiKey%22:%22" + accessToken + "%22}" + "; path=/";
        if(scheme.equals("https")) {
            cookie += "; Secure=true";
        }
        CookieManager.getInstance().setCookie(url, cookie, (b) -> showWebViewDialog(webViewFragment, b));
    }

    // Event handler downloading protocols.
    private void onDownloadClicked(View view) {
        // Dismisses first, then the shared protocol adapter starts the new download.
        dismiss();
        AppState.getInstance().protocolAdapter.downloadNewProtocol();
    }

    private void onUpdateClicked(ProtocolSet protocolSet, View view) {
        dismiss();
        AppState.getInstance().protocolAdapter.downloadProtocol(protocolSet.id);
    }

    // Event handler for acknowledging a protocol
    private void onAcknowledged(View view, Boolean bool) {
        bindProtocolStatus(view);
    }
    /**
     * Dismisses this dialog, then asks for an acknowledgment; its callback rebinds the protocol
     * status on the view that was passed in.
     */
    private void onAcknowledgeClicked(ProtocolSet protocolSet, View downloadStatusView, View view) {
        dismiss();
        UserAccount.promptAcknowledgeReceipt(protocolSet, (b) -> onAcknowledged(downloadStatusView, b));
    }

    private void onAccessStatusClicked(View view) {
        openRequests();
    }

    private static void showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void onSignOutClicked(View view) {
        showSignOutDialog();
    }


    /**
     * When a download is required, the status comes from the last setMeta that was updated, as in
     * openRequests. Otherwise the whole section is hidden if no set is chosen or the set has
     * access control off. The button, which opens the requests page, stays only for Pending and
     * Guest; Verified, QA and any other status hide it.
     */
    public void bindAccessStatus(View parent) {
        final TextView accessStatusView = parent.findViewById(R.id.accessStatusText);
        final View accessStatusContainer = parent.findViewById(R.id.accessStatusView);
        final ImageButton statusButton = parent.findViewById(R.id.accessStatusButton);
        final ProtocolSet protocolSet = Util.getChosenSet();

        parent.findViewById(R.id.accessStatusButton).setOnClickListener((v) -> onAccessStatusClicked(v));

        UserAccount.AccessStatus accessStatus;
        if (Util.isDownloadRequired()) {
            accessStatus = UserAccount.getAccessStatus(Util.getLastUpdatedSetMeta());
        } else if (protocolSet == null || !protocolSet.accessControlEnabled) {
            //If there is no protocol or the selected protocol does not support user-based access control
            accessStatusContainer.setVisibility(View.GONE);
            return;
        } else {
            accessStatus = UserAccount.getAccessStatus(protocolSet.setMeta);
        }

        accessStatusView.setText(accessStatus.getReadable());

        switch (accessStatus) {
            case Pending:
            case Guest:
                break;
            case Verified:
            case QA:
            default:
                statusButton.setVisibility(View.GONE);
        }
    }
    // Refresh the user info menu items.
    public void bindUserInfo(View parent) {
        // Each section reads the chosen set again. The name shows as "first last" only when both
        // parts are non-null, and otherwise the username is shown.
        bindAccessStatus(parent);
        bindProtocolStatus(parent);
        bindMissingContent(parent);

        parent.findViewById(R.id.signoutButton).setOnClickListener((view) -> onSignOutClicked(view));

        final TextView nameLabel = rootView.findViewById(R.id.nameLabel);
        final UserAccount userAccount = UserAccount.getInstance();
        if (userAccount._firstName != null && userAccount._lastName != null) {
            String name = String.format("%s %s", userAccount._firstName , userAccount._lastName);
            nameLabel.setText(name);
        } else {
            nameLabel.setText(UserAccount.getInstance()._username);
        }

    }

    // Refresh the missing content section.
    public void bindMissingContent(final View parent) {
        // Hidden when no set is chosen or nothing is missing. Pending and Guest get the restricted
        // text, Verified and QA get the download text, and any other status keeps the layout's
        // default text.
        final TextView statusTextview = parent.findViewById(R.id.missingContentText);
        final View missingContentView = parent.findViewById(R.id.missingContentView);
        final ProtocolSet protocolSet = Util.getChosenSet();
        if(protocolSet == null || !protocolSet.missingContent) {
            missingContentView.setVisibility(View.GONE);
        } else {
            switch (UserAccount.getAccessStatus(protocolSet.setMeta)) {
                case Pending:
                case Guest: {
                    statusTextview.setText(R.string.missingContentRestricted);
                    break;
                }
                case Verified:
                case QA: {
                    statusTextview.setText(R.string.missingContentDownload);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    // Refresh the download section.
    public void bindProtocolStatus(final View parent) {
        // Checked in priority order: no set, then an available update, then a needed
        // acknowledgment, and otherwise downloaded. Every branch but the last colors the text red.
        // With no set, the button starts a new download only when one is required; otherwise it is
        // hidden and disabled. In the downloaded state the button is made invisible, and the text
        // includes the MMR name, version and date when mmr is set.
        final TextView statusTextview = parent.findViewById(R.id.protocolStatusText);
        final ImageButton statusButton = parent.findViewById(R.id.protocolStatusButton);
        final ProtocolSet protocolSet = Util.getChosenSet();

        if(protocolSet == null) {
            if(Util.isDownloadRequired()) {
                statusTextview.setText(R.string.downloadRequired);
                statusButton.setOnClickListener((view) -> onDownloadClicked(view));
            } else {
                statusTextview.setText(R.string.noProtocolSelected);
                statusButton.setVisibility(View.GONE);
                statusButton.setEnabled(false);
            }
            statusTextview.setTextColor(Util.getColor(R.color.red));
        } else if(protocolSet.updateAvailable) {
            statusTextview.setText(R.string.updateAvailableSubject);
            statusTextview.setTextColor(Util.getColor(R.color.red));
            statusButton.setOnClickListener((view) -> onUpdateClicked(protocolSet, view));
        } else if(UserAccount.needsAcknowledgment(protocolSet)) {
            statusTextview.setText(R.string.acknowledgmentRequired);
            statusTextview.setTextColor(Util.getColor(R.color.red));
            statusButton.setOnClickListener((view) -> onAcknowledgeClicked(protocolSet, parent, view));
            statusButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_baseline_chevron_right_24));
            statusButton.setContentDescription(Util.getString(R.string.acknowledgeReceipt));
        } else {
            statusButton.setEnabled(false);
            statusButton.setVisibility(View.INVISIBLE);
            String mmrString = protocolSet.mmr;
            if(mmrString != null){
                statusTextview.setText(Util.getString(R.string.downloadedMmr, mmrString, protocolSet.mmrVersion, protocolSet.mmrDate));
            } else {
                statusTextview.setText(R.string.downloaded);
            }
        }
    }

    /**
     * The warning text depends on whether a download is required. The dialog is not cancelable, so
     * only Yes or Cancel closes it, and it is shown on the main activity's UI thread.
     */
    public void showSignOutDialog() {
        //Create and show an alert asking to confirm sign out
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirmSignOut)
                .setMessage(Util.isDownloadRequired() ? R.string.confirmSignOutWarningAll : R.string.confirmSignOutWarningRestricted)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> signOutConfirmed(dialogInterface, i))
                .setNegativeButton(R.string.cancel, null);

        Util.getMainActivity().runOnUiThread(() -> showDialog(builder));
    }

    private void signOutConfirmed(DialogInterface dialogInterface, int i) {
        // On a failed logout the error is logged and the account dialog stays open. On success it
        // is dismissed and the download manager is started again.
        boolean success = UserAccount.logout();
        if(!success) {
            Util.logError("Failed to remove token from keychain.");
            return;
        }
        dismiss();
        AppState.getInstance().protocolAdapter.tryStartDownloadManager();
    }

    /**
     * A static nested class so the system can recreate it through the no-argument constructor. The
     * URL is kept in the arguments under "address", so it survives a restore.
     */
    public static class WebViewFragment extends androidx.fragment.app.DialogFragment {
        public WebView webView;
        private final JsBridge jsBridge;

        public WebViewFragment(JsBridge jsBridge) {
            this.jsBridge = jsBridge;
        }
        // Used when the system restores the dialog; the restored page has no bridge.
        public WebViewFragment() {
            this(null);
        }
        public static WebViewFragment newInstance(JsBridge jsBridge, String url) {
            WebViewFragment fragment = new WebViewFragment(jsBridge);
            Bundle args = new Bundle();
            args.putString("address", url);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            // JavaScript is on. alert and confirm are replaced by native dialogs that cannot be
            // cancelled, so each closes only through a button that resolves the JsResult the page
            // is waiting on. Returning true tells the WebView the app is handling the call.
            final View layout = View.inflate(inflater.getContext(), R.layout.webview, null);
            webView = layout.findViewById(R.id.webview);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
                {
                    new AlertDialog.Builder(requireActivity())
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, (dialogInterface, i) -> confirmAlert(result, dialogInterface, i))
                            .setCancelable(false)
                            .create()
                            .show();

                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
                {
                    new AlertDialog.Builder(requireActivity())
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, (dialogInterface, i) -> confirmPrompt(result, dialogInterface, i))
                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> cancelConfirm(result, dialogInterface, i))
                            .setCancelable(false)
                            .create()
                            .show();

                    return true;
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                    // Only a failure of the page itself is shown, not one of its images or scripts.
                    // Without a connection the generic offline text is shown instead of the
                    // WebView error. The snackbar stays until Retry reloads the page.
                    if (request.isForMainFrame())
                        Snackbar.make(layout, Util.hasInternetConnection() ? "onReceivedError : " + error.getDescription(): Util.getString(R.string.noInternetConnection), Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, (view -> reloadOnRetry(webView, view))).show();
                    super.onReceivedError(webView, request, error);
                }
            });

            // Throws if the arguments have no "address"; newInstance always sets it.
            String address = requireArguments().getString("address");
            webView.loadUrl(Objects.requireNonNull(address));
            Util.log("Loaded " + address + " in webview");
            // The bridge is exposed only when there is one, so a restored fragment has none.
            if (jsBridge != null) webView.addJavascriptInterface(jsBridge, "Android");
            // The edit text takes focus, while onCreateDialog keeps the soft keyboard hidden when
            // the dialog opens.
            EditText editText = layout.findViewById(R.id.editText);
            editText.setFocusable(true);
            editText.requestFocus();

            // Lets this WebView accept cookies from hosts other than the page's own.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            return layout;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Throws if the dialog has no window; otherwise the keyboard starts hidden.
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            return dialog;
        }

        private static void reloadOnRetry(WebView webView, View view) {
            // Reloads the current page, which clears a failed main-frame load.
            webView.reload();
        }

        private static void cancelConfirm(JsResult result, DialogInterface dialogInterface, int i) {
            // Resolves a JavaScript confirm as false.
            result.cancel();
        }

        private static void confirmPrompt(JsResult result, DialogInterface dialogInterface, int i) {
            // Resolves a JavaScript confirm as true.
            result.confirm();
        }

        private static void confirmAlert(JsResult result, DialogInterface dialogInterface, int i) {
            // Confirming an alert lets the page's script continue.
            result.confirm();
        }
    }
}
