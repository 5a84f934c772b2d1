/*
 * Start: the host program, not app code. It does what a device does at launch: starts the
 * stand-in server, installs the keystore stand-in, launches MainActivity under Robolectric and
 * prints what the screen shows (title, tabs, the Settings list and the dialog on top).
 * Run it with `mvn -q test-compile exec:exec` (README).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.draritia.pppbase.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class Start {
	public static void main(String[] args) throws Exception {
		StubServer server = StubServer.start(new File("stubs/data"));
		Result result = new JUnitCore().run(Screen.class);
		server.stop();
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void show() {
			AndroidKeyStoreProvider.install();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Title: " + activity.getTitle());
			TabWidget tabs = activity.tabHost.getTabWidget();
			System.out.println("Tabs: " + tabs.getTabCount() + ", showing " + activity.tabHost.getCurrentTabTag());
			ListView list = activity.findViewById(android.R.id.list);
			System.out.println("Settings list rows: " + (list == null ? 0 : list.getCount()));
			for (int i = 0; list != null && i < list.getCount(); i++) {
				System.out.println("  " + list.getAdapter().getItem(i));
			}
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				TextView message = dialog.findViewById(android.R.id.message);
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + (message == null ? "" : message.getText()));
			}
		}
	}
}
