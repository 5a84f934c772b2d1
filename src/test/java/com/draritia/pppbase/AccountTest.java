package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.draritia.PPPWashtenawLivingstonMCA.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountTest extends AppTest {

	/** The account is a static of the process, which the host keeps across tests: forget the signed-in user. */
	@After
	public void forgetAccount() {
		UserAccount.getInstance().clearFields();
	}

	/** Turns accounts on in the state file and starts the app again, as after an update that enables them. */
	private void startWithAccounts() {
		launch();
		AppState.getInstance().showUserAccount = true;
		AppState.getInstance().saveState();
		restart();
		// the start tries Block Store, which answers 17 here (no Play services), then fetches the index and shows the terms
		waitFor(AppTest::acceptTerms);
	}

	private void restart() {
		controller.pause().stop().destroy();
		launch();
	}

	/** The showing alert with the given title, or one holding the view id. */
	private static AlertDialog showing(Object titleOrId) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing() && (titleOrId.equals(String.valueOf(shadowOf(shown.get(i)).getTitle()))
					|| titleOrId instanceof Integer && shown.get(i).findViewById((Integer) titleOrId) != null)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	private List<String> helpMenu() {
		AppState.getInstance().protocolAdapter.getView().findViewById(R.id.helpButton).performClick();
		idle();
		ListAdapter items = showing("Help...").getListView().getAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			labels.add(String.valueOf(items.getItem(i)));
		}
		return labels;
	}

	private void choose(String label) {
		int index = helpMenu().indexOf(label);
		assertTrue(label, index >= 0);
		showing("Help...").getListView().performItemClick(null, index, index);
		idle();
	}

	/** Fills the login dialog on top and presses Sign in; returns the dialog. */
	private AlertDialog submitLogin(String user, String password) {
		AlertDialog login = showing(R.id.usernameText);
		((TextView) login.findViewById(R.id.usernameText)).setText(user);
		((TextView) login.findViewById(R.id.passwordText)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return login;
	}

	private void signIn(String user, String password) {
		choose("Sign in...");
		AlertDialog login = submitLogin(user, password);
		waitFor(() -> !login.isShowing());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private View accountDialog() {
		choose("My Account...");
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userAccountView");
		assertNotNull(f);
		return f.getView();
	}

	@Test
	public void signInShowsAccountAndSignOutRemovesToken() throws Exception {
		startWithAccounts();
		// Block Store's 17 is not reported
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(String.valueOf(shadowOf(d).getTitle()), String.valueOf(shadowOf(d).getTitle()).contains("Error"));
		}
		assertTrue(helpMenu().contains("Sign in..."));
		showing("Help...").dismiss();

		signIn("medic1", "medic1pass");
		String token = UserAccount.getToken();
		assertNotNull(token);
		File prefs = new File(activity.getApplicationInfo().dataDir, "shared_prefs/encrypted_shared_preferences.xml");
		assertFalse(new String(Files.readAllBytes(prefs.toPath())).contains(token));

		View account = accountDialog();
		assertEquals("Morgan Medic", text(account, R.id.nameLabel));
		assertEquals("Verified", text(account, R.id.accessStatusText));
		assertEquals("Download required", text(account, R.id.protocolStatusText));

		account.findViewById(R.id.signoutButton).performClick();
		idle();
		showing("Sign Out").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(UserAccount.getToken());
		assertTrue(helpMenu().contains("Sign in..."));
	}

	@Test
	public void accountDialogDownloadLogsAndAcknowledgesReceipt() {
		startWithAccounts();
		signIn("medic1", "medic1pass");
		accountDialog().findViewById(R.id.protocolStatusButton).performClick();
		waitFor(AppTest::acceptTerms);
		waitFor(() -> showing(R.id.ackText) != null);
		AlertDialog ack = showing(R.id.ackText);
		((TextView) ack.findViewById(R.id.passwordText)).setText("medic1pass");
		ack.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.acks("medic1").contains(1001));
		waitFor(() -> server.downloadLogs("medic1").contains(1001));
		waitFor(() -> showing("Alert") != null && dialogText(showing("Alert")).equals("Receipt acknowledged. Thank you."));
		showing("Alert").dismiss();
		assertEquals("Downloaded 1.0.0 1.0 (2026-01-15)", text(accountDialog(), R.id.protocolStatusText));
	}

	@Test
	public void revokedTokenPromptsSignInAgain() {
		startWithAccounts();
		signIn("qa1", "qa1pass");
		// a start with a stored token fetches my info again
		UserAccount.getInstance().clearFields();
		restart();
		waitFor(() -> "Quinn".equals(UserAccount.getInstance()._firstName));
		assertNull(showing(R.id.errorText));

		server.revoke("qa1");
		restart();
		waitFor(() -> showing(R.id.errorText) != null);
		AlertDialog login = showing(R.id.errorText);
		assertEquals("Your sign-in has expired. Please sign in again.", text(login.getWindow().getDecorView(), R.id.errorText));
		// declining: Cancel turns into a Sign Out confirmation, enabled after three seconds
		login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(login.isShowing());
		assertNull(UserAccount.getToken());
	}

	@Test
	public void loginDialogShowsRejectionAndHttpErrors() throws Exception {
		launch();
		Util.setDebugMode(Util.debugModeDebug());
		choose("Sign in...");
		AlertDialog login = submitLogin("medic1", "wrongpass");
		TextView error = login.findViewById(R.id.errorText);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Invalid username/password.", error.getText().toString());
		assertTrue(login.isShowing());
		assertNull(UserAccount.getToken());

		// an API server that redirects once, then times out at its gateway
		HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.protocolapp.example"), 0), 0);
		AtomicInteger calls = new AtomicInteger();
		api.createContext("/", ex -> {
			ex.getResponseHeaders().set("Location", "https://elsewhere.example/");
			ex.sendResponseHeaders(calls.getAndIncrement() == 0 ? 302 : 504, -1);
			ex.close();
		});
		api.start();
		try {
			AppState.getInstance().serverUrl = "http://api.protocolapp.example:" + api.getAddress().getPort() + "/";
			error.setText("");
			submitLogin("medic1", "medic1pass");
			waitFor(() -> error.getText().length() > 0);
			assertEquals("Unexpected http status code: 302", error.getText().toString());
			error.setText("");
			submitLogin("medic1", "medic1pass");
			waitFor(() -> error.getText().length() > 0);
			assertEquals("The server timed out. Please try again later.", error.getText().toString());
			assertEquals(3, calls.get());
		} finally {
			api.stop(0);
		}
	}

	@Test
	public void accountDialogOpensPortalRequestsSignedIn() {
		launch();
		Util.setDebugMode(Util.debugModeDebug());
		signIn("medic1", "medic1pass");
		// no set known yet: a guest of this build's setMeta, with a way to request access
		View account = accountDialog();
		assertEquals("Guest", text(account, R.id.accessStatusText));
		account.findViewById(R.id.accessStatusButton).performClick();
		idle();
		UserAccountFragment.WebViewFragment web = (UserAccountFragment.WebViewFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("userAccountViewWebView");
		String url = "https://portal.protocolapp.example/requests?setMeta=0";
		assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(url).contains(UserAccount.getToken()));
	}
}
