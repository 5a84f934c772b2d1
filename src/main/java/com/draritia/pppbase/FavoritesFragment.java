package com.draritia.pppbase;

import android.os.Bundle;

/**
 * The Favorites tab: lists the chosen set's favorites as a group and opens them as
 * ChapterFragment opens a group's items. Nested groups open in FavoritesFragments that show the
 * group named in their "group" argument.
 */
public class FavoritesFragment extends ChapterFragment {

	/**
	 * Shows the favorites of the given set, or nothing for null.
	 */
	public void showProtocolSet(ProtocolSet set) {
		setProtocolSet(set);
		if (set != null) {
			showFavorites();
		} else {
			// Clearing the group and the adapter keeps the previous set's favorites from showing.
			group = null;
			setListAdapter(null);
			updateHeader();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// The tab root lists the favorites afresh each time it is shown; nested groups keep theirs.
		Bundle args = getArguments();
		if (!hidden && protocolSet != null && (args == null || !args.containsKey("group")))
			showFavorites();
	}

	private void showFavorites() {
		// Uid 0 and the user data's own favorites list, which the group holds rather than copies,
		// so edits to the favorites show in it.
		setGroup(new ProtocolGroup("Favorites", 0, protocolSet.userData.favorites));
	}
}
