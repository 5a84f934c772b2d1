package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Rows of the protocol sets that the flags select (downloaded, not downloaded or both), ordered by
 * category. Each position is one set; the first set of a category carries the category's long name
 * as a bold first line.
 */
public class IndexListAdapter extends ArrayAdapter<ProtocolSet> {

	public static class IndexListFlags {
		/**
		 * These are bit flags. SHOW_DOWNLOADED | SHOW_NOT_DOWNLOADED (3) lists every set, and 0
		 * lists none.
		 */
		public static final int SHOW_DOWNLOADED = 1;
		public static final int SHOW_NOT_DOWNLOADED = 2;
	}

	private final ArrayList<String> categories;
	private final ArrayList<String> categoriesLong;

	public IndexListAdapter(Context context, int layoutId, ArrayList<ProtocolSet> sets, ArrayList<String> categories, ArrayList<String> categoriesLong, int flags) {
		super(context, layoutId, android.R.id.text1, selectRows(sets, categories, flags));
		this.categories = categories;
		this.categoriesLong = categoriesLong;
	}

	private static ArrayList<ProtocolSet> selectRows(ArrayList<ProtocolSet> sets, ArrayList<String> categories, int flags) {
		ArrayList<ProtocolSet> rows = new ArrayList<>();
		for (ProtocolSet set : sets) {
			// A set passes when the flag bit for its own state is set.
			if ((flags & (set.downloaded ? IndexListFlags.SHOW_DOWNLOADED : IndexListFlags.SHOW_NOT_DOWNLOADED)) != 0)
				rows.add(set);
		}
		// A stable sort keeps the index order within a category.
		Collections.sort(rows, (a, b) -> categoryRank(categories, a) - categoryRank(categories, b));
		return rows;
	}

	/** The category's place in the index; sets of an unknown category come last. */
	private static int categoryRank(ArrayList<String> categories, ProtocolSet set) {
		int index = categories.indexOf(set.info.category);
		// For example, with three known categories an unknown one ranks 3. The subtraction in the
		// comparator cannot overflow at these sizes.
		return index >= 0 ? index : categories.size();
	}

	private String categoryName(ProtocolSet set) {
		int index = categories.indexOf(set.info.category);
		// The long name is used only where categoriesLong has an entry at the category's index.
		// Otherwise the category key itself is shown, which may be null, and then no header is
		// shown.
		return index >= 0 && index < categoriesLong.size() ? categoriesLong.get(index) : set.info.category;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass fills text1 with the set's toString(); the text is replaced below.
		View view = super.getView(position, convertView, parent);
		TextView textView = view.findViewById(android.R.id.text1);

		ProtocolSet set = getItem(position);
		SpannableStringBuilder text = new SpannableStringBuilder();
		String category = categoryName(set);
		// A header goes on the first row of each run of equal names. This relies on the sort
		// keeping a category's sets together.
		if (category != null && (position == 0 || !category.equals(categoryName(getItem(position - 1))))) {
			text.append(category, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.append('\n');
		}
		text.append(set.name);
		textView.setText(text);
		return view;
	}
}
