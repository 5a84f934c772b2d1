package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreProvider;
import stubs.StubServer;

/**
 * Runs the app on Robolectric against the stand-in server, as MainActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * This is static and started only while it is null, so one server serves every test in the
	 * run.
	 */
	static StubServer server;

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected ActivityController<AddProtocolActivity> addScreen;

	@Before
	public void startHost() throws Exception {
		if (server == null) {
			// The data path is relative to the working directory of the test run.
			server = StubServer.start(new File("stubs/data"));
		}
		// This runs before every test, ahead of any launch.
		AndroidKeyStoreProvider.install();
	}

	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Closes the app and launches it again. */
	protected void restart() {
		// The activity goes through pause, stop and destroy in this order before the new launch.
		controller.pause().stop().destroy();
		launch();
	}

	/** The entries of the E-mail or Help menu, which a click on the button shows. */
	protected ListView menu(int button) {
		AppState.getInstance().protocolAdapter.getView().findViewById(button).performClick();
		idle();
		// dialog() is null when no alert is showing, so a button that opens no menu fails here.
		return dialog().getListView();
	}

	protected void choose(int button, String entry) {
		ListView list = menu(button);
		// An entry missing from the menu gives -1, and the click then fails.
		click(list, indexOf(list, entry));
	}

	protected static void idle() {
		// Runs only the main looper tasks due now, not delayed ones.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on background threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// The wait gives up after 20 seconds. The 20 ms sleeps leave time for background threads.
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

	/** Accepts the terms of service when their dialog is showing; true when it was. */
	protected static boolean acceptTerms() {
		AlertDialog d = showing(AppState.getInstance().tos);
		if (d != null) {
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		// Because this returns whether the terms showed, waitFor(AppTest::acceptTerms) ends at the
		// first time they are accepted.
		return d != null;
	}

	/** Launches the app and downloads set id through Settings, accepting the terms, until it is chosen. */
	protected ProtocolSet launchWithSet(int id) {
		launch();
		if (dialog() != null) {
			dialog().dismiss();
		}
		AppState.getInstance().protocolAdapter.downloadProtocol(id);
		waitFor(() -> {
			// The terms may appear at any point of the download, so each pass checks for them.
			acceptTerms();
			ProtocolSet s = Util.getChosenSet();
			return s != null && s.downloaded && s.id == id;
		});
		return Util.getChosenSet();
	}

	protected Fragment topFragment() {
		List<Fragment> all = activity.getSupportFragmentManager().getFragments();
		// This takes the last fragment the manager lists that is neither hidden nor without a
		// view.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (!all.get(i).isHidden() && all.get(i).getView() != null) {
				return all.get(i);
			}
		}
		return null;
	}

	protected static void click(ListView list, int position) {
		// The row view is built fresh from the adapter because the list is never laid out here.
		// The row id is the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	protected static int indexOf(ListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by toString, so an int finds the row whose text is that number.
			if (item.toString().equals(list.getAdapter().getItem(i).toString())) {
				return i;
			}
		}
		return -1;
	}

	/** Opens a protocol from the Protocols tab: the group row, then the protocol row. */
	protected PdfViewFragment openProtocol(int group, int protocol) {
		activity.selectTab("Protocols");
		idle();
		ChapterFragment root = (ChapterFragment) topFragment();
		click(root.getListView(), indexOf(root.getListView(), group));
		ChapterFragment chapter = (ChapterFragment) topFragment();
		click(chapter.getListView(), indexOf(chapter.getListView(), protocol));
		return awaitPages();
	}

	protected PdfViewFragment awaitPages() {
		PdfViewFragment pdf = (PdfViewFragment) topFragment();
		ZoomableLinearLayout zoom = pdf.getView().findViewById(R.id.pdfViewZoomView);
		waitFor(() -> {
			for (int i = 0; i < zoom.getChildCount(); i++) {
				if (((PageImageView) zoom.getChildAt(i)).getDrawable() == null) {
					return false;
				}
			}
			// A column with no pages or no width yet is not ready, even though the loop above had
			// nothing to reject.
			return zoom.getChildCount() > 0 && zoom.getWidth() > 0;
		});
		return pdf;
	}

	/**
	 * Settings' Add button opens AddProtocolActivity (after an index download, whose terms are
	 * accepted, when a sync is due); it is started from the intent Robolectric recorded.
	 */
	protected AddProtocolActivity openAdd(SettingsFragment settings) {
		settings.getView().findViewById(R.id.addButton).performClick();
		idle();
		Intent[] started = new Intent[1];
		waitFor(() -> {
			acceptTerms();
			// getNextStartedActivity consumes the intent, so it is kept here for the check and the
			// build below.
			return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
		});
		assertEquals(AddProtocolActivity.class.getName(), started[0].getComponent().getClassName());
		// The tabs are paused while the add screen is on top. closeAdd resumes them.
		controller.pause();
		addScreen = Robolectric.buildActivity(AddProtocolActivity.class, started[0]).setup();
		return addScreen.get();
	}

	/** Leaves the add screen for the tabs again. */
	protected void closeAdd() {
		addScreen.pause().stop().destroy();
		controller.resume();
		idle();
	}

	protected static int row(AddProtocolActivity add, int setId) {
		ListView list = add.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (((ProtocolSet) list.getItemAtPosition(i)).id == setId) {
				return i;
			}
		}
		// A set that is not listed fails the test instead of giving a position of -1.
		throw new AssertionError("set " + setId + " not listed");
	}

	protected static void tap(AddProtocolActivity add, int setId) {
		ListView list = add.getListView();
		int i = row(add, setId);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** Adds a set from the add screen, as chosen and downloaded; returns the screen. */
	protected AddProtocolActivity addSet(SettingsFragment settings, int setId) {
		AddProtocolActivity add = openAdd(settings);
		tap(add, setId);
		waitFor(AppTest::acceptTerms);
		waitFor(() -> Util.findProtocolSet(setId).downloaded && Util.getChosenSet() == Util.findProtocolSet(setId));
		return add;
	}

	/** Adds a set from the add screen and goes back to the tabs; returns the chosen set. */
	protected ProtocolSet add(int id) {
		addSet(AppState.getInstance().protocolAdapter, id);
		closeAdd();
		return Util.getChosenSet();
	}

	protected static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only if it is a showing AlertDialog.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The latest showing alert with the given title or text, or one holding the view id. */
	protected static AlertDialog showing(Object textOrId) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// A String is matched against the title or the message, and an Integer against a view
			// id. The latest showing alert wins.
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing() && (String.valueOf(shadowOf(shown.get(i)).getTitle()).equals(textOrId)
					|| dialogText((AlertDialog) shown.get(i)).equals(textOrId) || textOrId instanceof Integer && shown.get(i).findViewById((Integer) textOrId) != null)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	protected static String dialogText(AlertDialog d) {
		TextView message = d.findViewById(android.R.id.message);
		// Alerts without a message view compare as empty text.
		return message == null ? "" : message.getText().toString();
	}
}
