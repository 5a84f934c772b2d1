/*
 * Drives the account features through the running app: signing in and out from the Help menu, the
 * account dialog with its download and access buttons, receipt acknowledgement, sets that need an
 * account, tokens the server revokes, and login errors from a local HTTP server. Each test builds
 * on AppTest's launch, restart and waitFor helpers. startWithAccounts saves the accounts flag
 * before a restart, and signIn returns only once the login dialog has closed. The UserAccount
 * singleton and the server outlive a test, so the @After hook clears both.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountTest extends AppTest {

	/** The account is a static of the process, which the host keeps across tests: forget the signed-in user. */
	@After
	public void forgetAccount() {
		UserAccount.getInstance().clearFields();
		// Clears the server's download logs, so a later check of downloadLogs sees only downloads
		// made by that test.
		server.forgetLogs();
	}

	/** Turns accounts on in the state file and starts the app again, as after an update that enables them. */
	private void startWithAccounts() {
		launch();
		// Setting the flag in memory is not enough: saveState writes it out, so the start that
		// restart runs finds it in the state file.
		AppState.getInstance().showUserAccount = true;
		AppState.getInstance().saveState();
		restart();
		// the start tries Block Store, which answers 17 here (no Play services), then fetches the index and shows the terms
		waitFor(AppTest::acceptTerms);
	}

	/** Fills the login dialog on top and presses Sign in; returns the dialog. */
	private AlertDialog submitLogin(String user, String password) {
		// showing with an id picks the latest showing alert that holds that view, which is the
		// login dialog; if none is showing it returns null and the next line throws.
		AlertDialog login = showing(R.id.usernameText);
		((TextView) login.findViewById(R.id.usernameText)).setText(user);
		((TextView) login.findViewById(R.id.passwordText)).setText(password);
		// The dialog stays up while the server answers, so callers wait either for it to close or
		// for its error text.
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return login;
	}

	private void signIn(String user, String password) {
		choose(R.id.helpButton, "Sign in...");
		AlertDialog login = submitLogin(user, password);
		// Only a successful sign-in closes the dialog; after a rejection waitFor gives up with
		// "timed out" after 20 seconds.
		waitFor(() -> !login.isShowing());
	}

	private void signOut() {
		accountDialog().findViewById(R.id.signoutButton).performClick();
		// The first idle lets the Sign Out confirmation appear; the second runs the main-thread
		// work that the confirmation starts.
		idle();
		showing("Sign Out").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void waitForAlert(String text) {
		waitFor(() -> showing(text) != null);
		// Dismissing the alert keeps later showing and dialog lookups from finding it, since both
		// skip dialogs that are no longer showing.
		showing(text).dismiss();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private View accountDialog() {
		choose(R.id.helpButton, "My Account...");
		// The account dialog is a DialogFragment under this tag; if the menu entry did not add it,
		// assertNotNull fails here.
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
		assertTrue(indexOf(menu(R.id.helpButton), "Sign in...") >= 0);
		// menu leaves the Help menu showing, so it is dismissed before signIn opens that menu
		// again.
		dialog().dismiss();

		signIn("medic1", "medic1pass");
		String token = UserAccount.getToken();
		assertNotNull(token);
		File prefs = new File(activity.getApplicationInfo().dataDir, "shared_prefs/encrypted_shared_preferences.xml");
		// The token string must not appear in the preferences file as plain text.
		assertFalse(new String(Files.readAllBytes(prefs.toPath())).contains(token));

		View account = accountDialog();
		assertEquals("Morgan Medic", text(account, R.id.nameLabel));
		assertEquals("Verified", text(account, R.id.accessStatusText));
		assertEquals("Download required", text(account, R.id.protocolStatusText));

		signOut();
		assertNull(UserAccount.getToken());
		assertTrue(indexOf(menu(R.id.helpButton), "Sign in...") >= 0);
	}

	@Test
	public void accountDialogDownloadLogsItAndAsksReceiptOnce() {
		startWithAccounts();
		signIn("medic1", "medic1pass");
		accountDialog().findViewById(R.id.protocolStatusButton).performClick();
		waitFor(AppTest::acceptTerms);
		waitFor(() -> showing(R.id.ackText) != null);
		// The negative button declines to acknowledge now. The app then reports that the receipt
		// was not acknowledged, but the download still goes on.
		showing(R.id.ackText).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForAlert(Util.getString(R.string.receiptAckUnsuccessful));
		// Waits until set 101 is chosen and the server's download log for this user holds 1001.
		waitFor(() -> Util.getChosenSet() == Util.findProtocolSet(101) && server.downloadLogs("medic1").contains(1001));
		assertEquals(Util.getString(R.string.acknowledgmentRequired), text(accountDialog(), R.id.protocolStatusText));
		// Later is not asked again.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.ackText) != null).count());
	}

	@Test
	public void addScreenDownloadAcknowledgedOnItsWorkerThreadChoosesAndListsTheSet() {
		startWithAccounts();
		signIn("medic1", "medic1pass");
		AddProtocolActivity add = openAdd(AppState.getInstance().protocolAdapter);
		tap(add, 101);
		waitFor(AppTest::acceptTerms);
		waitFor(() -> showing(R.id.ackText) != null);
		((TextView) showing(R.id.ackText).findViewById(R.id.passwordText)).setText("medic1pass");
		showing(R.id.ackText).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForAlert("Receipt acknowledged. Thank you.");
		// Waits until the add screen's list reaches two rows.
		waitFor(() -> add.getListView().getCount() == 2);
		assertSame(Util.findProtocolSet(101), Util.getChosenSet());
		// No failure alert may follow a download that was acknowledged.
		assertNull(showing(Util.getString(R.string.failedSubject)));
		closeAdd();
		assertEquals("Downloaded 1.0.0 1.0 (2026-01-15)", text(accountDialog(), R.id.protocolStatusText));
	}

	/** 303 needs an account, which medic1 has and qa1 lacks; 202 is free. */
	@Test
	public void aSetThatNeedsAnAccountIsRefusedWithoutAccessAndGoesAtSignOut() {
		startWithAccounts();
		signIn("qa1", "qa1pass");
		// This user lacks access to set 303. Tapping the set fetches the index, which asks for the
		// terms, and then the app refuses with an alert while the set stays undownloaded.
		tap(openAdd(AppState.getInstance().protocolAdapter), 303);
		waitFor(AppTest::acceptTerms);
		waitFor(() -> showing(Util.getString(R.string.setAccountRequiredSubject)) != null);
		assertFalse(Util.findProtocolSet(303).downloaded);
		// The add screen is closed first, because signOut works through the main activity's Help
		// menu.
		closeAdd();
		signOut();

		signIn("medic1", "medic1pass");
		add(303);
		ProtocolSet free = add(202);
		free.userData.favorites.add(20);
		free.userData.notes.put(20, "Epinephrine");
		free.saveUserData();
		signOut();
		// Signing out drops the download of the set that needs an account, but the free set stays
		// chosen.
		assertFalse(Util.findProtocolSet(303).downloaded);
		assertSame(free, Util.getChosenSet());

		// Clears the record of shown dialogs, so the checks after restart see only dialogs from
		// the new start.
		ShadowDialog.reset();
		restart();
		assertNull(showing(Util.getString(R.string.accessRevokedSubject)));
		// The free set's favorites and notes survive both the sign-out and the restart.
		assertEquals(List.of(20), Util.getChosenSet().userData.favorites);
		assertEquals("Epinephrine", Util.getChosenSet().userData.notes.get(20));
	}

	@Test
	public void revokedTokenPromptsSignInAgain() {
		startWithAccounts();
		// A viewed protocol puts SpongyCastle first among the providers; the token is still kept.
		add(101);
		openProtocol(2, 10);
		signIn("qa1", "qa1pass");
		// a start with a stored token fetches my info again
		UserAccount.getInstance().clearFields();
		restart();
		waitFor(() -> "Quinn".equals(UserAccount.getInstance()._firstName));
		assertNull(showing(R.id.errorText));

		// Once the server revokes the token, the next start replaces the normal flow with the
		// login dialog and its expiry message.
		server.revoke("qa1");
		restart();
		waitFor(() -> showing(R.id.errorText) != null);
		AlertDialog login = showing(R.id.errorText);
		assertEquals("Your sign-in has expired. Please sign in again.", text(login.getWindow().getDecorView(), R.id.errorText));
		// declining: Cancel turns into a Sign Out confirmation, enabled after three seconds
		login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Advances the main looper's clock by three seconds so the confirmation's Cancel button
		// becomes enabled. The second press then confirms the sign-out.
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
		choose(R.id.helpButton, "Sign in...");
		AlertDialog login = submitLogin("medic1", "wrongpass");
		TextView error = login.findViewById(R.id.errorText);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Invalid username/password.", error.getText().toString());
		assertTrue(login.isShowing());
		assertNull(UserAccount.getToken());

		// an API server that redirects once, times out at its gateway, then refuses with no body
		HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.protocolapp.example"), 0), 0);
		AtomicInteger calls = new AtomicInteger();
		api.createContext("/", ex -> {
			// Call 0 answers 302, calls 1 and 2 answer 504, and every later call answers 401. A
			// length of -1 sends headers with no body.
			int call = calls.getAndIncrement();
			ex.getResponseHeaders().set("Location", "https://elsewhere.example/");
			ex.sendResponseHeaders(call == 0 ? 302 : call < 3 ? 504 : 401, -1);
			ex.close();
		});
		api.start();
		try {
			// Points the app at the local server's chosen port, since port 0 let the system pick a
			// free one.
			AppState.getInstance().serverUrl = "http://api.protocolapp.example:" + api.getAddress().getPort() + "/";
			// The error is cleared before each attempt, so waitFor sees the new message and not
			// the previous one.
			error.setText("");
			submitLogin("medic1", "medic1pass");
			waitFor(() -> error.getText().length() > 0);
			assertEquals("Unexpected http status code: 302", error.getText().toString());
			error.setText("");
			submitLogin("medic1", "medic1pass");
			waitFor(() -> error.getText().length() > 0);
			assertEquals("The server timed out. Please try again later.", error.getText().toString());
			error.setText("");
			submitLogin("medic1", "medic1pass");
			waitFor(() -> error.getText().length() > 0);
			assertEquals("Invalid username/password.", error.getText().toString());
			// Four calls across three sign-ins means one sign-in that met a 504 sent a second
			// request.
			assertEquals(4, calls.get());
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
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
		// No set is known yet, so the account counts as a guest.
		assertEquals("Guest", text(account, R.id.accessStatusText));
		account.findViewById(R.id.accessStatusButton).performClick();
		idle();
		UserAccountFragment.WebViewFragment web = (UserAccountFragment.WebViewFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("userAccountViewWebView");
		String url = "https://portal.protocolapp.example/requests?setMeta=0";
		assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
		// The portal cookie for this URL carries the token, so the page loads signed in.
		assertTrue(CookieManager.getInstance().getCookie(url).contains(UserAccount.getToken()));

		// The page's dialog is restored with the activity.
		controller.recreate();
		// recreate builds a new activity, so the field must be read again from the controller
		// before its fragments are searched.
		activity = controller.get();
		idle();
		web = (UserAccountFragment.WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("userAccountViewWebView");
		assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
	}
}
