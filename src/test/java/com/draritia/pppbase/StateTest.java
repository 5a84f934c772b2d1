/*
 * Checks what the app keeps in state.plist between launches. relaunch() takes the activity down
 * through the Robolectric controller, clears the recorded dialogs, runs a Step on the files and
 * launches again, so each check sees only the new launch's alerts. The upgrade test writes a state
 * file in an older layout with old-style credentials. It then damages a set's content file and
 * then the state file itself, relaunching after each change. The last test chooses and deletes
 * sets through the Settings list.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.Settings;
import android.util.AtomicFile;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The saved state across launches, its upgrade and reset; choosing and deleting sets. */
public class StateTest extends AppTest {
	private static AppState state() {
		return AppState.getInstance();
	}

	/**
	 * Like Runnable but allowed to throw, so file writes inside a lambda need no try block.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Closes the app, runs between (on its files), and launches it again. */
	private void relaunch(Step between) throws Exception {
		// Pause, stop and destroy run in the order the platform uses when the activity closes,
		// before the files are touched.
		controller.pause().stop().destroy();
		// Resetting before the step keeps the old launch's alerts out of shownTexts().
		ShadowDialog.reset();
		between.run();
		launch();
	}

	/** The texts of the alerts shown and still showing. */
	private static List<String> shownTexts() {
		List<String> texts = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dismissed alerts stay in getShownDialogs(), so the isShowing check leaves them out.
			if (d instanceof AlertDialog && d.isShowing()) {
				texts.add(dialogText((AlertDialog) d));
			}
		}
		return texts;
	}

	private String header() {
		return ((TextView) activity.findViewById(R.id.chapterHeader)).getText().toString();
	}

	@Test
	public void savedStateSurvivesANewLaunch() throws Exception {
		launch();
		ProtocolSet set = add(101);

		// An empty step relaunches from the files exactly as the app saved them.
		relaunch(() -> { });
		ProtocolSet restored = Util.getChosenSet();
		assertEquals(set.id, restored.id);
		assertTrue(restored.isLoaded() && restored.downloaded && restored.selected);
		assertEquals(set.name, header());
		assertEquals("3", state().acceptedTosVersion);
		assertEquals(List.of("MI", "OH"), state().categories);
		assertEquals(List.of("Michigan", "Ohio"), state().categoriesLong);
		assertEquals(3, state().getProtocolSets().size());
		// The closed add screen and first launch no longer follow the rotation setting.
		assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).size());
	}

	@Test
	public void oldStateIsUpgradedAndCorruptStateIsReset() throws Exception {
		launch();
		ProtocolSet set = add(101);
		String md5 = set.restriction.md5;
		// A state file of version 10400 kept the chosen set's MD5 outside its set dict.
		HashMap<String, Object> dict = set.toDict();
		dict.remove("md5");
		// appVersion 10400, the dev portal and TOS version "3" are what the upgrade changes. After
		// relaunch the TOS version reads 0001-01-01, the portal is the live one, and appVersion
		// gives way to appVersionCode.
		HashMap<String, Object> old = new HashMap<>(Map.of("appVersion", 10400, "chosen", 101, "restrictedMD5", md5,
				"acceptedTOSVersion", "3", "usePortal", "https://portal.dev.protocolapp.example/", "protocolList", List.of(dict)));
		// The state file the app reads at launch; the test writes it while the app is down and
		// parses it again afterwards.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state.plist");
		relaunch(() -> {
			try (FileOutputStream out = new FileOutputStream(file)) {
				StateWriter.write(old, out);
			}
			// with the credentials of that version, kept as "user:password"
			SecurePrefs.PrefsHelper.saveValue("credentials", "medic1:pass:word");
		});
		ProtocolSet restored = Util.getChosenSet();
		assertEquals(101, restored.id);
		assertTrue(restored.isLoaded());
		assertEquals(md5, restored.restriction.md5);
		assertEquals("0001-01-01", state().acceptedTosVersion);
		assertEquals("https://portal.protocolapp.example/", state().portalUrl);
		// Parsing the rewritten file shows that the app saved it in the new layout.
		PropertyListHandler saved = new PropertyListHandler(null);
		assertTrue(saved.parse(new AtomicFile(file)));
		assertNull(((Map<?, ?>) saved.root).get("appVersion"));
		assertEquals(Util.getAppVersion(), ((Map<?, ?>) saved.root).get("appVersionCode"));
		// The stored credentials are split at the first colon only, so the password keeps its own
		// colon.
		assertEquals("medic1", UserAccount.getInstance()._username);
		assertEquals("pass:word", UserAccount.getToken());
		UserAccount.getInstance().clearFields();

		// A changed content file of the chosen set does not load (its MD5 differs); that is reported.
		relaunch(() -> Files.write(new File(file.getParentFile(), restored.getPath() + "content.plist").toPath(),
				" ".getBytes(), StandardOpenOption.APPEND));
		assertFalse(Util.getChosenSet().isLoaded());
		// The list of alert texts is the failure message, so a failing run prints what was shown.
		assertTrue(shownTexts().toString(), shownTexts().stream().anyMatch(t -> t.startsWith("Attempted to set unloaded protocol.")));

		// A state file cut off inside a dict cannot be parsed. The app reports it, still builds
		// the four tabs, and leaves a state file that parses.
		relaunch(() -> Files.write(file.toPath(), "<?xml version=\"1.0\"?><plist><dict><key>chosen".getBytes()));
		assertTrue(shownTexts().toString(), shownTexts().stream().anyMatch(t -> t.startsWith("State is corrupted")));
		assertEquals(4, activity.tabHost.getTabWidget().getTabCount());
		assertTrue(new PropertyListHandler(null).parse(new AtomicFile(file)));
	}

	@Test
	public void settingsChoosesAndDeletesSets() {
		launch();
		ProtocolSet first = add(101);
		ProtocolSet second = add(202);
		activity.selectTab("Settings");
		idle();
		SettingsFragment settings = state().protocolAdapter;
		ListView list = settings.getListView();
		IndexListAdapter rows = (IndexListAdapter) list.getAdapter();
		assertEquals(2, rows.getCount());

		int row = rows.getPosition(first);
		// The click needs a row view, so one is built from the adapter for the first set's
		// position.
		list.performItemClick(rows.getView(row, null, list), row, row);
		idle();
		assertSame(first, Util.getChosenSet());
		assertTrue(first.selected && first.isLoaded());
		assertFalse(second.selected);
		activity.selectTab("Protocols");
		idle();
		assertEquals(first.name, header());

		activity.selectTab("Settings");
		idle();
		// The long press opens a menu whose first item deletes the set.
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(0);
		idle();
		// Deleting the chosen set leaves no set chosen, removes its folder and stays on the
		// Settings tab with a toast.
		assertNull(Util.getChosenSet());
		assertFalse(first.downloaded);
		assertFalse(Util.fileExists(first.getFolder(), first.storageLocation));
		assertEquals("Settings", activity.tabHost.getCurrentTabTag());
		assertEquals("No protocol selected.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, settings.getListAdapter().getCount());
		assertSame(second, settings.getListAdapter().getItem(0));
	}
}
