/*
 * Exercises browsing a downloaded set on the main screen: the group and protocol lists, the footer
 * for each publication state, restricted groups, search, favorites, notes and contacts. Each test
 * starts through downloadChosen and then works on whichever ChapterFragment is visible. row lays
 * out the list by hand so that its row views exist, and click and contextMenu act on those views.
 * Notes pass through a NotesActivity built from the intent the list started, and its result is
 * handed back to the main activity by the test.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.draritia.PPPWashtenawLivingstonMCA.R;

public class BrowseTest extends AppTest {

	/** The set id downloaded and chosen, with the Protocols tab on top. */
	private ProtocolSet downloadChosen(int id) {
		launchWithSet(id);
		idle();
		// Any dialog still up after the download is dismissed, so later dialog() calls see only
		// the dialogs the test opens.
		if (dialog() != null) dialog().dismiss();
		activity.selectTab("Protocols");
		idle();
		return Util.getChosenSet();
	}

	/** The fragment on top of the current tab. */
	private ChapterFragment top() {
		ChapterFragment shown = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ChapterFragment && !f.isHidden()) shown = (ChapterFragment) f;
		return shown;
	}

	private static TextView row(ChapterFragment f, int position) {
		ListView list = f.getListView();
		// The list gets no layout on its own, so it is measured and laid out at 480 by 800 to
		// create its row views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Children are indexed from the first visible position, so the position must fall among
		// the rows that fit in 800 pixels.
		return (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.listItemTextView);
	}

	private static String text(ChapterFragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static void click(ChapterFragment f, int position) {
		ListView list = f.getListView();
		list.performItemClick(row(f, position), position, position);
		idle();
	}

	/** Long-presses a row and picks the context menu entry titled title. */
	private static void contextMenu(ChapterFragment f, int position, String wanted) {
		ListView list = f.getListView();
		// The context menu shows as an alert list, so the latest dialog is taken and its entries
		// are compared by their string form.
		list.showContextMenuForChild(row(f, position));
		idle();
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (String.valueOf(menu.getListView().getAdapter().getItem(i)).equals(wanted)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		// A missing entry fails the test rather than silently doing nothing.
		throw new AssertionError("no menu entry " + wanted);
	}

	@Test
	public void browseShowsGroupsAndOpensOne() {
		downloadChosen(101);
		ChapterFragment root = top();
		assertEquals("Washtenaw/Livingston MCA", text(root, R.id.chapterHeader));
		assertEquals("Version 1.0.0 [Updated 2026-01-15]", text(root, R.id.chapterFooter));
		assertEquals(2, root.getListView().getCount());
		TextView cardiac = row(root, 0);
		assertEquals("Cardiac", cardiac.getText().toString());
		assertEquals(-2354116, cardiac.getCurrentTextColor());
		assertNotNull(cardiac.getCompoundDrawables()[0]);
		// The right-hand drawable marks a protocol that has a note; notesAreEditedSavedAndDeleted
		// shows it appearing and going away.
		assertNull(cardiac.getCompoundDrawables()[2]);

		click(root, 0);
		ChapterFragment group = top();
		assertTrue(group != root);
		assertEquals(2, group.getListView().getCount());
		assertEquals("Chest Pain", row(group, 1).getText().toString());
		// A tab that refuses selection (Favorites with no set) leaves this tab's screens as they were.
		AppState.getInstance().protocolSetView.showProtocolSet(null);
		activity.selectTab("Favorites");
		idle();
		assertEquals("Protocols", activity.tabHost.getCurrentTabTag());
		assertSame(group, top());
		// Back pops the group screen and leaves the root list on top again.
		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertSame(root, top());
	}

	@Test
	public void footerShowsQaUpdateAndDiscontinued() {
		ProtocolSet set = downloadChosen(101);
		TextView footer = top().getView().findViewById(R.id.chapterFooter);
		set.pubLevel = ProtocolSet.PubLevel.QA.getValue();
		// applyChosenSet redraws the footer from the set's fields. QA sets get a QA prefix and an
		// orange background.
		AppState.getInstance().applyChosenSet(set, false);
		assertEquals("QA Version 1.0.0 [Updated 2026-01-15]", footer.getText().toString());
		assertEquals(Util.getColor(R.color.orange), ((ColorDrawable) footer.getBackground()).getColor());
		// An available update replaces the updated note in brackets and turns the background light
		// red. Discontinued then replaces the whole version text.
		set.updateAvailable = true;
		AppState.getInstance().applyChosenSet(set, false);
		assertEquals("QA Version 1.0.0 [Update available]", footer.getText().toString());
		assertEquals(Util.getColor(R.color.lightred), ((ColorDrawable) footer.getBackground()).getColor());
		set.discontinued = true;
		AppState.getInstance().applyChosenSet(set, false);
		assertEquals(activity.getString(R.string.discontinuedProtocolFooter) + " [Update available]", footer.getText().toString());

		// A published set shown after a flagged QA one gets the plain footer back.
		set.pubLevel = 0;
		set.updateAvailable = set.discontinued = false;
		AppState.getInstance().applyChosenSet(set, false);
		assertEquals("Version 1.0.0 [Updated 2026-01-15]", footer.getText().toString());
		// A plain footer has either no color background or a fully transparent one.
		assertTrue(!(footer.getBackground() instanceof ColorDrawable) || ((ColorDrawable) footer.getBackground()).getColor() == 0);
	}

	@Test
	public void restrictedGroupAsksFirst() {
		downloadChosen(202);
		ChapterFragment root = top();
		// Row 1 of set 202 is restricted: a prompt comes first, and declining it leaves the root
		// list on top.
		click(root, 1);
		assertEquals(activity.getString(R.string.restrictedContentPrompt), dialogText(dialog()));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertSame(root, top());

		click(root, 1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Active Threat Response", row(top(), 0).getText().toString());
	}

	@Test
	public void searchListsResultsOrSaysWhyNot() {
		ProtocolSet set = downloadChosen(101);
		ChapterFragment root = top();
		// A search with no match only shows a toast and pushes no screen.
		root.searchView.setQuery("zzz", true);
		idle();
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
		assertSame(root, top());

		root.searchView.setQuery("CPR", true);
		idle();
		ChapterFragment results = top();
		assertTrue(results != root);
		assertEquals(1, results.getListView().getCount());
		assertEquals("Cardiac Arrest", row(results, 0).getText().toString());

		// Once the set is unloaded, the search index is gone until it is built again, so the app
		// asks the user to retry.
		set.unload();
		root.searchView.setQuery("cpr", true);
		idle();
		assertEquals("Search is still indexing. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restrictedProtocolsAreSearchedOnlyWithAccess() {
		ProtocolSet set = downloadChosen(202);
		ChapterFragment root = top();
		root.searchView.setQuery("threat", true);
		idle();
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
		// Restricted protocols are left out of search until the set's user data holds an access
		// key; changing the field in memory is enough.
		set.userData.accessKey = "LAKESHORE-TACTICAL";
		root.searchView.setQuery("threat", true);
		idle();
		assertEquals("Active Threat Response", row(top(), 0).getText().toString());
	}

	@Test
	public void favoritesAddedAndRemovedFromTheMenu() {
		ProtocolSet set = downloadChosen(101);
		click(top(), 0);
		contextMenu(top(), 1, "Add to Favorites");
		// reload reads the user data back from storage, so the check covers what was saved and not
		// only what is in memory.
		set.reload();
		assertTrue(set.userData.favorites.contains(11));

		activity.selectTab("Favorites");
		idle();
		ChapterFragment favorites = top();
		assertTrue(favorites instanceof FavoritesFragment);
		assertEquals(1, favorites.getListView().getCount());
		assertEquals("Chest Pain", row(favorites, 0).getText().toString());

		contextMenu(favorites, 0, "Remove from Favorites");
		// Removing the favorite empties both the stored list and the Favorites screen at once.
		assertTrue(set.userData.favorites.isEmpty());
		assertEquals(0, favorites.getListView().getCount());
	}

	@Test
	public void notesAreEditedSavedAndDeleted() {
		ProtocolSet set = downloadChosen(101);
		click(top(), 0);
		ChapterFragment group = top();
		editNote(group, null, "Call medical control first");
		// The note is keyed by protocol id 10, the first row of the group; it is checked before
		// and after a reload.
		assertEquals("Call medical control first", set.userData.notes.get(10));
		set.reload();
		assertEquals("Call medical control first", set.userData.notes.get(10));
		assertNotNull(row(group, 0).getCompoundDrawables()[2]);

		// Saving empty text deletes the note, which also removes the row's note marker.
		editNote(group, "Call medical control first", "");
		set.reload();
		assertTrue(set.userData.notes.isEmpty());
		assertNull(row(group, 0).getCompoundDrawables()[2]);
	}

	/** Opens the notes of the first row, types text and saves; the result returns to the list. */
	private void editNote(ChapterFragment f, String old, String text) {
		contextMenu(f, 0, "Notes");
		// The Notes entry starts NotesActivity for a result and passes the protocol id as UID and
		// the current note as text, which is null when there is none.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(10, started.getIntExtra("UID", -1));
		assertEquals(old, started.getStringExtra("text"));
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, started).setup().get();
		((EditText) notes.findViewById(R.id.notesEditText)).setText(text);
		notes.findViewById(R.id.notesSaveButton).performClick();
		// The test hands NotesActivity's result code and intent back to the main activity itself,
		// as the system would on return.
		shadowOf(activity).receiveResult(started, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		idle();
	}

	@Test
	public void contactsShowTheChosenSet() {
		ProtocolSet set = downloadChosen(202);
		activity.selectTab("Contacts");
		idle();
		View v = activity.getSupportFragmentManager().findFragmentByTag("Contacts").getView();
		assertEquals("Lakeshore Regional EMS", ((TextView) v.findViewById(R.id.contactsNameText)).getText().toString());
		// The Contacts tab shows the chosen set's name and its support contact.
		assertEquals(set.supportContact, ((TextView) v.findViewById(R.id.contactsSupportText)).getText().toString());
	}
}
