/*
 * Checks the PDF viewer and the E-mail and Help menus of a launched app. tap() and pinch() build
 * MotionEvents by hand and send them to the ZoomableLinearLayout. tap() maps a point in PDF page
 * units to screen pixels through the layout's zoom matrix, and pinch() plays a two-finger gesture
 * of thirteen events. listColour() opens a group in the Protocols tab to read its list background,
 * then returns to Settings; setDpi() fills in the debug DPI dialog. The test that posts a message
 * on the shared server withdraws it in a finally block.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Viewing a protocol, and the E-mail and Help menus. */
public class ViewerTest extends AppTest {

	/** Taps a point given in PDF points (from the page's bottom left) on page index, through the zoom matrix. */
	private static void tap(ZoomableLinearLayout zoom, int page, float x, float y) {
		PageImageView iv = (PageImageView) zoom.getChildAt(page);
		// PDF y runs up from the page bottom while view y runs down, so y is flipped as pageHeight
		// - y, and both axes scale from page points to rendered pixels. For example, a page 612
		// wide rendered 1224 px wide puts x = 200 at 400 px from the view's left.
		float[] p = { iv.getLeft() + x * iv.renderWidth / iv.pageWidth, iv.getTop() + (iv.pageHeight - y) * iv.renderHeight / iv.pageHeight };
		Matrix m = new Matrix();
		// The layout's zoom matrix is applied, so the point lands where the zoomed content is
		// drawn.
		m.setValues(zoom.getMatrixValues());
		m.mapPoints(p);
		long t = SystemClock.uptimeMillis();
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// The up event comes 50 ms after the down at the same place, a short press with no
		// movement.
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		idle();
	}

	/** Two fingers about the view's middle, spread horizontally from one distance to another. */
	private static void pinch(ZoomableLinearLayout zoom, float from, float to) {
		float cx = zoom.getWidth() / 2f, cy = zoom.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// Pointers get ids 0 and 1; the second pointer's index 1 is packed into the action for
		// POINTER_DOWN and POINTER_UP.
		ids[1].id = 1;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int step = 0; step <= 11; step++) {
			// Half the finger distance: steps 0 and 1 hold it at from, and steps 2 to 11 move it
			// evenly to to. For example, from 100 to 300 at step 6 gives (100 + 200 * 5 / 10) / 2
			// = 100, so the fingers are 200 apart.
			float d = (from + (to - from) * Math.min(10, Math.max(0, step - 1)) / 10f) / 2;
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = cx - d;
			at[1].x = cx + d;
			at[0].y = at[1].y = cy;
			// Step 0 puts down the first finger and step 1 the second; steps 2 to 10 move, and
			// step 11 lifts the second finger. The pointer count is 1 only at step 0.
			int action = step < 2 ? actions[step] : step < 11 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, step == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		long end = t + 240;
		// The first finger lifts last, with a plain ACTION_UP at its final place, to / 2 left of
		// the centre.
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
		idle();
	}

	@Test
	public void openingAProtocolLaysOutRendersZoomsAndFollowsLinks() {
		launchWithSet(101);
		// The back stack count before opening; opening a protocol adds two entries.
		int stack = activity.getSupportFragmentManager().getBackStackEntryCount();
		PdfViewFragment pdf = openProtocol(2, 10);
		assertEquals(stack + 2, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("cardiac-arrest.pdf", pdf.protocolEntry.fileName);
		ZoomableLinearLayout zoom = pdf.getView().findViewById(R.id.pdfViewZoomView);
		assertEquals(2, zoom.getChildCount());
		PageImageView first = (PageImageView) zoom.getChildAt(0);
		assertEquals(612f, first.pageWidth, 0.5f);
		// The pages are stacked with no gap: the second starts where the first ends.
		assertEquals(zoom.getChildAt(1).getTop(), first.getBottom());

		// A pinch zooms about its middle; the URI link still takes the tap.
		pinch(zoom, 100, 300);
		assertTrue(zoom.getScaleFactor() > 1.3f);
		assertEquals(zoom.getScaleFactor(), zoom.getMatrixValues()[Matrix.MSCALE_Y], 0.001f);
		// Zooming about the middle gives a translation of width / 2 * (1 - scale); for example,
		// width 1000 and scale 1.5 give -250.
		assertEquals(zoom.getWidth() / 2f * (1 - zoom.getScaleFactor()), zoom.getMatrixValues()[Matrix.MTRANS_X], 1f);
		tap(zoom, 0, 200, 570);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.protocolapp.example", view.getDataString());

		// A link whose target is a group opens that group's list.
		tap(zoom, 1, 100, 605);
		assertEquals("Trauma", ((ChapterFragment) topFragment()).group.title);
		// Backing out of the group list puts the PDF on top again for the next tap.
		activity.getSupportFragmentManager().popBackStackImmediate();
		idle();

		// A link to a protocol and page opens that protocol.
		tap(zoom, 0, 150, 610);
		PdfViewFragment chest = awaitPages();
		assertEquals("chest-pain.pdf", chest.protocolEntry.fileName);
		assertEquals(3, ((ZoomableLinearLayout) chest.getView().findViewById(R.id.pdfViewZoomView)).getChildCount());
	}

	@Test
	public void aDocumentWithoutLinksRendersAndIgnoresTaps() {
		launchWithSet(101);
		// Debug mode draws the link areas over each page.
		Util.setDebugMode(Util.debugModeDebug());
		PdfViewFragment pdf = openProtocol(3, 12);
		assertEquals("head-injury.pdf", pdf.protocolEntry.fileName);
		// The same point opens a protocol in cardiac-arrest.pdf; here nothing opens and the viewer
		// stays on top.
		tap((ZoomableLinearLayout) pdf.getView().findViewById(R.id.pdfViewZoomView), 0, 150, 610);
		assertEquals(pdf, topFragment());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** How often the index's message has shown. */
	private static long notices() {
		// Counts every shown alert with the posted text, whether dismissed or not.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& dialogText((AlertDialog) d).equals("Viewer notice")).count();
	}

	@Test
	public void emailAndHelpEntriesStartIntentsAndAppMessagesCanBeIgnored() {
		server.postMessage(9001, "Viewer notice");
		try {
			// Two index downloads in an add, one in an Update; it shows once.
			launch();
			add(101);
			assertEquals(1, notices());
			AppState.getInstance().protocolAdapter.getView().findViewById(R.id.updateButton).performClick();
			waitFor(() -> showing(Util.getString(R.string.noUpdatesAvailableMessage)) != null);
			assertEquals(1, notices());

			choose(R.id.emailButton, "Share This App");
			Intent share = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, share.getAction());
			// Sharing has no recipient, while Ask a Question is addressed to support.
			assertNull(share.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Util.getAppName()));
			choose(R.id.emailButton, "Ask a Question");
			Intent ask = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, ask.getAction());
			assertEquals("support@protocolapp.example", ask.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

			// Each Help entry paired with the URL its VIEW intent must carry.
			String[][] sites = { { "Visit Website", "https://www.protocolapp.example" },
					{ "Terms of Service (Website)", Util.getTermsUrl() }, { "Copyright Notices (Website)", Util.getCopyrightUrl() } };
			for (String[] site : sites) {
				choose(R.id.helpButton, site[0]);
				Intent view = shadowOf(activity).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, view.getAction());
				assertEquals(site[1], view.getDataString());
			}
			// Force update is missing from the Help menu outside debug mode; the menu is dismissed
			// afterwards.
			assertEquals(-1, indexOf(menu(R.id.helpButton), "DEBUG: Force update"));
			dialog().dismiss();

			// The message from the index is shown again on request; Ignore keeps it away at the next start.
			choose(R.id.helpButton, "Read App Messages");
			assertEquals("Viewer notice", dialogText(dialog()));
			// The negative button ignores the message. After restart() it does not show at start,
			// but Read App Messages still shows it.
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			restart();
			assertTrue(dialog() == null || !dialogText(dialog()).equals("Viewer notice"));
			choose(R.id.helpButton, "Read App Messages");
			assertEquals("Viewer notice", dialogText(dialog()));
		} finally {
			server.withdrawMessage(9001);
		}
	}

	private int listColour(int group) {
		activity.selectTab("Protocols");
		idle();
		ChapterFragment root = (ChapterFragment) topFragment();
		// Opens the given group from the root chapter list and reads the background colour of the
		// list it shows.
		click(root.getListView(), indexOf(root.getListView(), group));
		int colour = ((ColorDrawable) ((ChapterFragment) topFragment()).getListView().getBackground()).getColor();
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.selectTab("Settings");
		idle();
		// Any dialog showing on return to Settings is dismissed before the next menu choice.
		if (dialog() != null) {
			dialog().dismiss();
		}
		return colour;
	}

	private void setDpi(String text) {
		choose(R.id.helpButton, "DEBUG: SetDPI");
		AlertDialog d = dialog();
		((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void debugEntriesSwitchServerGridlinesDpiAndMode() {
		launchWithSet(101);
		Util.setDebugMode(Util.debugModeDebug());
		AppState state = AppState.getInstance();

		choose(R.id.helpButton, "DEBUG: Use Dev Server");
		// Each server switch sets both the API URL and the portal URL. The group list's background
		// shows which server is in use: yellow for dev, blue for blue/green and the normal chapter
		// colour for live.
		assertEquals("https://api.dev.protocolapp.example/", state.serverUrl);
		assertEquals("https://portal.dev.protocolapp.example/", state.portalUrl);
		assertEquals(Util.getColor(R.color.yellow), listColour(2));
		choose(R.id.helpButton, "DEBUG: Use Blue/Green Server");
		assertEquals(Util.getColor(R.color.blue), listColour(2));
		choose(R.id.helpButton, "DEBUG: Use Live Server");
		assertEquals("https://api.protocolapp.example/", state.serverUrl);
		assertEquals("https://portal.protocolapp.example/", state.portalUrl);
		assertEquals(Util.getColor(R.color.chapter_background), listColour(2));

		// The gridline toggle is kept in AppState.loaded, which is read before and after.
		boolean grid = state.loaded;
		choose(R.id.helpButton, "DEBUG: Toggle Gridlines");
		assertEquals(!grid, state.loaded);

		int defaultDpi = activity.getResources().getDisplayMetrics().densityDpi;
		setDpi("80");
		assertEquals(80, state.densityDpi);
		// 0 puts the density back to the display's own value.
		setDpi("0");
		assertEquals(defaultDpi, state.densityDpi);

		// A forced update downloads the chosen set again, a lost file with it.
		ProtocolSet set = Util.getChosenSet();
		java.io.File pdf = Util.getFile(set.getPath() + "head-injury.pdf", set.storageLocation);
		assertTrue(pdf.delete());
		choose(R.id.helpButton, "DEBUG: Force update");
		waitFor(() -> pdf.exists() && Util.getChosenSet() != null && Util.getChosenSet().downloaded);

		choose(R.id.helpButton, "BETA: Set DebugMode to Beta");
		assertEquals(Util.debugModeBeta(), Util.getDebugMode());
		// In beta mode the debug entries leave the Help menu; with mode None the beta entries go
		// as well.
		assertEquals(-1, indexOf(menu(R.id.helpButton), "DEBUG: Force update"));
		dialog().dismiss();
		choose(R.id.helpButton, "BETA: Set DebugMode to None");
		assertEquals(Util.debugModeNone(), Util.getDebugMode());
		assertEquals(-1, indexOf(menu(R.id.helpButton), "BETA: Set DebugMode to Beta"));
	}
}
