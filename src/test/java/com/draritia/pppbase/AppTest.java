package com.draritia.pppbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Security;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreProvider;
import stubs.StubServer;

/**
 * Runs the app on Robolectric against the stand-in server, as MainActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static StubServer server;

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startHost() throws Exception {
		if (server == null) {
			server = StubServer.start(new File("stubs/data"));
		}
		AndroidKeyStoreProvider.install();
	}

	/**
	 * Each test is a new process on a device, but one JVM here: the SpongyCastle provider that
	 * PdfViewFragment puts first for the whole process goes again, since the stand-in server's
	 * TLS in this JVM would take its keys from it and fail.
	 */
	@After
	public void endProcess() {
		Security.removeProvider("SC");
	}

	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on background threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Accepts the terms of service when their dialog is on top; true when it was. */
	protected static boolean acceptTerms() {
		AlertDialog d = dialog();
		if (d == null || !dialogText(d).equals(AppState.getInstance().tos)) {
			return false;
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return true;
	}

	/** Launches the app and downloads set id through Settings, accepting the terms, until it is chosen. */
	protected ProtocolSet launchWithSet(int id) {
		launch();
		if (dialog() != null) {
			dialog().dismiss();
		}
		AppState.getInstance().protocolAdapter.downloadProtocol(id);
		waitFor(() -> {
			acceptTerms();
			ProtocolSet s = Util.getChosenSet();
			return s != null && s.downloaded && s.id == id;
		});
		return Util.getChosenSet();
	}

	protected static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	protected static String dialogText(AlertDialog d) {
		TextView message = d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
