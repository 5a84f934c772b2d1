/*
 * Drives the Settings screen and the add screen of a launched app and checks the files that a set
 * download leaves under sets/101 in internal storage. Each test gets its SettingsFragment from
 * start(). It then uses click() and waitForAlert() to press buttons and wait for an alert whose
 * text is a given string resource. Tests that change the test server's index, TOC or set version
 * put the value back in a finally block, because later tests read the same server. failedAdd() is
 * the shared path for the failure cases: it taps set 101, accepts the terms, waits for the alert
 * and checks that nothing was left on disk.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Adding a set from Settings and the add screen, checking for updates, and their failures. */
public class DownloadTest extends AppTest {
	/**
	 * Base that tocFile() joins with a file name to build each entry's url.
	 */
	private static final String FILES = "https://www.protocols.example/files/101/";
	/**
	 * Hash given to every entry that tocFile() builds; the content.plist case expects it to be
	 * reported as a corrupt download.
	 */
	private static final String BAD_HASH = "00000000000000000000000000000000";

	private SettingsFragment start() {
		launch();
		// The fragment is read from AppState after launch, so it is the one the running activity
		// holds.
		return AppState.getInstance().protocolAdapter;
	}

	private static void click(SettingsFragment settings, int id) {
		settings.getView().findViewById(id).performClick();
		idle();
	}

	private static void waitForAlert(int subject) {
		waitFor(() -> showing(Util.getString(subject)) != null);
	}

	private static File setFile(String name) {
		// Paths are relative to internal storage; an empty name gives set 101's folder itself,
		// which the first test lists.
		return Util.getFile("sets/101/" + name, Util.StorageLocation.Internal);
	}

	@Test
	public void addSetDownloadsItsFilesChoosesAndSavesIt() throws Exception {
		AddProtocolActivity add = addSet(start(), 101);

		// The progress dialog counted the files and measured their size in KB.
		ProgressDialog progress = null;
		// Only the last ProgressDialog among all shown dialogs is kept, because other alerts may
		// have been shown as well.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
		}
		assertEquals("Downloading 7 of 7...", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
		long bytes = 0;
		// The progress maximum covers every file in the folder except toc.xml, in whole KB by
		// integer division; for example, 3,000,000 bytes gives 2929.
		for (File f : setFile("").listFiles((dir, name) -> !name.equals("toc.xml"))) {
			bytes += f.length();
		}
		assertEquals(bytes / 1024, progress.getMax());
		assertTrue(setFile("cardiac-arrest.pdf").length() > 0);
		assertEquals(2, add.getListView().getCount());
	}

	@Test
	public void restrictedSetPromptsAndDebugUsersAddShallow() {
		SettingsFragment settings = start();
		AddProtocolActivity add = addSet(settings, 202);
		// Adding set 202 asks with the restricted-content prompt; the test leaves it and goes on
		// with set 101's row.
		waitFor(() -> showing(Util.getString(R.string.restrictedContentPromptInitial)) != null);

		// The rows have a context menu for debug users only.
		ListView list = add.getListView();
		// Outside debug mode a long press opens no menu, so showContextMenuForChild returns false.
		assertFalse(list.showContextMenuForChild(list.getChildAt(row(add, 101))));
		closeAdd();
		settings.runMenuAction("DEBUG: Set DebugMode to Debug");
		add = openAdd(settings);
		list = add.getListView();
		assertTrue(list.showContextMenuForChild(list.getChildAt(row(add, 101))));
		idle();
		// The first item of the debug menu is the shallow add that is checked below.
		dialog().getListView().performItemClick(null, 0, 0);
		waitFor(() -> Util.findProtocolSet(101).downloaded);
		// A shallow add takes the TOC, not the files.
		assertTrue(setFile("toc.xml").exists());
		assertFalse(setFile("cardiac-arrest.pdf").exists());
	}

	@Test
	public void updateFetchesOnlyTheChangedFile() throws Exception {
		SettingsFragment settings = start();
		addSet(settings, 101);
		closeAdd();
		// The old bytes are kept to show after the update that cardiac-arrest.pdf was replaced.
		byte[] oldPdf = Files.readAllBytes(setFile("cardiac-arrest.pdf").toPath());
		// A mark on a file the server has not changed shows whether it was reused or fetched again.
		Files.write(setFile("head-injury.pdf").toPath(), "reused".getBytes(), StandardOpenOption.APPEND);
		// The old set is kept both to compare versions after the update and to restore the
		// server's values from it.
		ProtocolSet old = Util.findProtocolSet(101);
		server.bumpVersion(101);
		try {
			click(settings, R.id.updateButton);
			String prompt = Util.getString(R.string.updateAvailableDownloadMessage, old.name);
			waitFor(() -> showing(prompt) != null);
			showing(prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The wait ends only when set 101 is chosen again with a version other than the old
			// one, so the updated set has been loaded and not just fetched.
			waitFor(() -> Util.getChosenSet() == Util.findProtocolSet(101) && !Util.getChosenSet().getVersion().equals(old.getVersion()));
		} finally {
			// The server is shared by the test classes: its version of the set is put back.
			server.setSet(101, "versionRevision", old.versionRevision);
			server.setSet(101, "lastUpdated", old.info.lastUpdated);
			server.setSet(101, "updatedDate", old.updatedDate);
		}
		assertFalse(Util.getChosenSet().updateAvailable);
		assertFalse(java.util.Arrays.equals(oldPdf, Files.readAllBytes(setFile("cardiac-arrest.pdf").toPath())));
		// The mark is still at the end, so the unchanged file was kept and not downloaded again.
		assertTrue(new String(Files.readAllBytes(setFile("head-injury.pdf").toPath())).endsWith("reused"));
	}

	@Test
	public void offlineIndexIsReportedAndEndsTheTask() {
		SettingsFragment settings = start();
		server.setIndex("online", false);
		try {
			click(settings, R.id.addButton);
			waitForAlert(R.string.serverUnavailableSubject);
			assertEquals(Util.getString(R.string.serverUnavailableMessage), dialogText(dialog()));
			// The Add button is enabled again after the failure, and no add screen was started.
			assertTrue(settings.getView().findViewById(R.id.addButton).isEnabled());
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			server.setIndex("online", true);
		}

		// In the background there is no screen for a progress dialog; a refresh without a network still ends.
		controller.pause();
		// With no active network, the refresh runs offline.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Both calls return true, so the first, paused and offline, left nothing that blocks the
		// second.
		assertTrue(settings.tryStartDownloadManager());
		assertTrue(settings.tryStartDownloadManager());
	}

	private static Map<String, Object> tocFile(String name, int size) {
		return Map.of("name", name, "url", FILES + name, "hash", BAD_HASH, "size", size);
	}

	/** Taps set 101 and accepts the terms; the download ends with the alert, leaving nothing behind. */
	private static String failedAdd(AddProtocolActivity add, int subject) {
		// Clearing the recorded dialogs first means the wait finds only this attempt's alert.
		ShadowDialog.reset();
		tap(add, 101);
		waitFor(AppTest::acceptTerms);
		waitForAlert(subject);
		assertFalse(Util.findProtocolSet(101).downloaded);
		assertFalse(Util.fileExists("sets/101.tmp", Util.StorageLocation.Internal));
		return dialogText(dialog());
	}

	@Test
	public void wrongHashServerErrorAndLackOfSpaceEndTheDownload() {
		AddProtocolActivity add = openAdd(start());
		try {
			server.setToc(101, "files", List.of(tocFile("content.plist", 10)));
			assertTrue(failedAdd(add, R.string.downloadFailedSubject).startsWith(Util.getString(R.string.downloadCorruptMessage, "content.plist")));

			// gone.pdf has no file on the test server, so the fetch gets HTTP 404 and the message
			// names both the file and the status.
			server.setToc(101, "files", List.of(tocFile("gone.pdf", 10)));
			assertTrue(failedAdd(add, R.string.downloadFailedSubject).startsWith(Util.getString(R.string.downloadFailedMessage, "gone.pdf", "HTTP 404")));

			// A TOC announcing more bytes than either storage location has free.
			long free = Math.max(Util.getFile("", Util.StorageLocation.Internal).getUsableSpace(),
					Util.getFile("", Util.StorageLocation.External).getUsableSpace());
			List<Object> big = new ArrayList<>();
			// free / Integer.MAX_VALUE + 1 entries exceed the larger free space; for example,
			// 5,000,000,000 bytes free gives 3 entries, about 6.4 GB.
			for (long n = 0; n <= free / Integer.MAX_VALUE; n++) {
				big.add(tocFile("big" + n + ".pdf", Integer.MAX_VALUE));
			}
			server.setToc(101, "files", big);
			// The cast makes the product long, so it cannot overflow int. The expected figure is
			// MB plus one: 3 entries are 6442450941 bytes, 6143 MB after both divisions, so 6144.
			assertEquals(Util.getString(R.string.notEnoughSpaceMessage, 1 + big.size() * (long) Integer.MAX_VALUE / 1024 / 1024),
					failedAdd(add, R.string.outOfSpaceSubject));
		} finally {
			// Runs even when an assertion fails, so the shared server's TOC for set 101 is reset
			// for later tests.
			server.setToc(101, "files", null);
		}
	}
}
