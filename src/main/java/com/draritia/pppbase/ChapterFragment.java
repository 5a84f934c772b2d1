/*
 * Shows one group of a protocol set as a list, and opens groups, protocol PDFs and search results
 * by pushing new fragments onto the same tab's stack. A child list gets a group UID in its
 * arguments and resolves it in onStart against the chosen set; a search fragment instead gets its
 * protocolSet and a synthetic group assigned directly. The adapter is built from group.itemUids in
 * setGroup, or in onAttach if no context existed yet. Scroll position travels through the
 * arguments bundle from onPause to onResume, and favorites and notes edits are written back
 * through the set's user data.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChapterFragment extends ListFragment implements BaseTabFragment, SearchView.OnQueryTextListener, View.OnFocusChangeListener {
    /**
     * Passed to every fragment this one pushes, so children land on the same tab stack.
     */
    private String tabTag;
    /**
     * The group whose itemUids feed the list adapter; null until setGroup runs, and then the
     * fragment shows no list.
     */
    public ProtocolGroup group;
    public ProtocolSet protocolSet;
    protected SearchView searchView;

    /**
     * Empty text deletes the note rather than storing "", so a cleared note leaves no entry for
     * the UID; the user data is saved before the list redraws so note markers reflect it.
     */
    private void saveNote(String noteText, Integer uid) {
        HashMap<Integer, String> notesMap = Util.getChosenSet().userData.notes;
        if (noteText.length() > 0) notesMap.put(uid, noteText);
        else notesMap.remove(uid);
        Util.getChosenSet().saveUserData();

        // refresh list drawing
        ((ChapterListAdapter) this.getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Colours the list by the server URL held in the app state, then tints the footer by the set's
     * status; returns early when the view is not created.
     */
    private void updateFooterStyle() {
        // See if we have an active view; caller might trying to
        // update display text for a tab that isn't currently displayed.
        if (this.getView() == null) return;

        // Make list background depend on server used (debugging & QA aid)
        if (AppState.getInstance().serverUrl.equals("https://api.dev.protocolapp.example/"))
            this.getListView().setBackgroundResource(R.color.yellow);
        else if (AppState.getInstance().serverUrl.equals("https://production-bluegreen.protocolapp.example/"))
            this.getListView().setBackgroundResource(R.color.blue);
        else if (AppState.getInstance().serverUrl.equals("http://10.0.2.2:8000/"))
            this.getListView().setBackgroundResource(R.color.orange);
        else this.getListView().setBackgroundResource(R.color.chapter_background);

        this.getListView().setDivider(new ColorDrawable(Util.getColor(R.color.chapter_divider)));
        this.getListView().setDividerHeight(1);

        TextView footerView = this.getView().findViewById(R.id.chapterFooter);

        // With no set the footer background is left as it was. Only the red case changes the text
        // colour, so the other cases keep whatever colour the text already has.
        if (protocolSet != null) {
            if (protocolSet.discontinued || protocolSet.updateAvailable || protocolSet.flagged) {
                footerView.setBackgroundColor(Util.getColor(R.color.lightred));
                footerView.setTextColor(Util.getColor(R.color.black));
            } else if (protocolSet.pubLevel == ProtocolSet.PubLevel.QA.getValue()) {
                footerView.setBackgroundColor(Util.getColor(R.color.orange));
            } else footerView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        openItem(position, false);
    }

    /**
     * confirmed is false on a tap and true only when re-entered from the confirmation callback, so
     * a restricted item prompts once and then opens.
     */
    private void openItem(int index, boolean confirmed) {
        Integer itemId = (Integer) this.getListAdapter().getItem(index);

        // The groups lookup is tested first, so a UID present in both maps opens as a group.
        ProtocolGroup protocolGroup = protocolSet.content.groups.get(itemId);        // item is a group if there's an entry with its uid in groups
        ProtocolEntry protocol = protocolSet.content.protocols.get(itemId);
        boolean needAccountState =     // true if this item is a restricted group or protocol; else false
                (protocolGroup != null) ? protocolGroup.restricted :
                        ((protocol != null) ? protocol.restricted : false);

        if (needAccountState && !confirmed) {
            // Declining the prompt leaves the list and search untouched; Yes opens the item.
            Util.confirm(R.string.restrictedContentPrompt, () -> openItem(index, true));
            return;
        }

        // The child gets only the group UID; its onStart resolves it against the chosen set, which
        // also sets its protocolSet.
        if (protocolGroup != null) {
            Bundle args = new Bundle();
            args.putInt("group", itemId);
            ChapterFragment frag = (ChapterFragment) Fragment.instantiate(
                    this.getActivity().getApplicationContext(),
                    this.getClass().getName(),
                    args
            );
            frag.setTabTag(tabTag);
            // The search is cleared before the push so the query does not remain when returning to
            // this list.
            this.clearSearch();
            ((TabsFragmentActivity) this.getActivity()).pushTabFragment(frag, tabTag);
        } else if (protocol != null) {
            Bundle args = new Bundle();
            args.putInt("protocol", itemId);
            PdfViewFragment fragment = (PdfViewFragment) Fragment.instantiate(
                    this.getActivity().getApplicationContext(),
                    PdfViewFragment.class.getName(),
                    args
            );
            fragment.setTabTag(tabTag);
            this.clearSearch();
            ((TabsFragmentActivity) this.getActivity())
                    .pushTabFragment(fragment, tabTag);
        } else {
            // A UID in neither map does nothing beyond this warning.
            Util.logWarning("UID " + itemId + " not found in groups or protocols.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chapter, container, false);

        // Listening for focus lets onFocusChange hide the header while typing and reset the search
        // when focus leaves.
        searchView = v.findViewById(R.id.chapterSearch);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);

        return v;
    }

    @Override
    public void onPause() {
        // Clearing on pause means a returning fragment never shows a stale query.
        this.clearSearch();

        // Save current scroll position
        try {
            // getListView throws IllegalStateException when the content view is not available,
            // which the catch below absorbs.
            ListView lv = this.getListView();
            Bundle args = this.getArguments();
            int index = lv.getFirstVisiblePosition();
            View v = lv.getChildAt(0);
            // A row is needed to measure the offset; an empty list stores nothing and keeps any
            // earlier position.
            if (v != null) {
                args.putInt("selectedIndex", index);
                // The offset is the first row's top relative to the padding, e.g. row 12 drawn at
                // top -30 with padding 8 stores index 12 and offset -38, which onResume passes to
                // setSelectionFromTop to land on the same pixel.
                args.putInt("selectedTop", v.getTop() - lv.getPaddingTop());
            }
        } catch (IllegalStateException e) {
            // Do nothing; the list view is not available
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If current fragment has a group, re-apply the list adapter now
        if (group != null) {
            ListAdapter adapter = this.getListAdapter();
            if (adapter != null) this.setListAdapter(adapter);
        }

        // restore selected item and its scroll position
        Bundle args = this.getArguments();
        // Search result fragments receive an empty bundle, not null, so they also carry the saved
        // position.
        if (args != null) {
            if (args.containsKey("selectedIndex"))
                this.getListView().setSelectionFromTop(
                        args.getInt("selectedIndex"),
                        args.getInt("selectedTop")
                );
        }

        // Redrawing on resume picks up favorites or notes changed while the fragment was paused.
        if (this.getListAdapter() == null) Util.logError("Null list adapter.");
        else ((ChapterListAdapter) this.getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        ListView listView = this.getListView();

        // Enables the favorites and notes menu built in onCreateContextMenu for list rows.
        this.registerForContextMenu(listView);
        listView.setTextFilterEnabled(false);

        listView.setOnItemClickListener( (parent, v, pos, id) -> onItemClick(parent, v, pos, id) );

        Bundle args = this.getArguments();
        // extract group UID from args, show that group
        if (args != null && args.containsKey("group")) {
            Integer groupIndex = args.getInt("group");
            Util.logDebug("group in extras is " + groupIndex);
            this.protocolSet = Util.getChosenSet();
            if (this.protocolSet == null) Util.reportError("ProtocolSet is null");
            else if (this.protocolSet.content.groups.get(groupIndex) == null)
                Util.reportError("Passed group UID " + groupIndex + " " +
                        "to new ChapterFragment but there is no such group.");
            // After a reported error no group is set, so the fragment shows no list.
            else this.setGroup(this.protocolSet.content.groups.get(groupIndex));
        }

        // With no set the activity is sent to the Settings tab.
        if (protocolSet == null)
            ((TabsFragmentActivity) this.getActivity()).selectTab("Settings");

        this.updateFooterStyle();
        this.updateHeader();
    }

    void clearSearch() {
        if (searchView != null) {
            // false sets the text without firing onQueryTextSubmit; iconifying then collapses the
            // field.
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    /**
     * Builds the adapter from the group's UIDs and refreshes the header; safe to call before the
     * fragment is attached.
     */
    protected void setGroup(ProtocolGroup group) {
        this.group = group;

        // Without a context no adapter is built here; onAttach builds it later from the stored
        // group. A set whose content did not load has no group, and shows no list.
        if (Util.getContext() != null && this.group != null) {
            this.setListAdapter(new ChapterListAdapter(
                    Util.getContext(),
                    R.id.listItemTextView,
                    this.group.itemUids)
            );
        }

        this.updateHeader();
    }

    /**
     * The tab's stack is cleared before the new set is stored, even when the new set is null.
     */
    protected void setProtocolSet(final ProtocolSet protocolSet) {
        if (Util.getMainActivity() != null) Util.getMainActivity().clearTabStack(tabTag);
        this.protocolSet = protocolSet;
        if (protocolSet == null) return;
        // An unloaded set is reported but still kept and styled.
        if (!protocolSet.loaded)
            Util.reportError("Attempted to set unloaded protocol.");
        this.updateFooterStyle();
    }

    @Override
    public void release() {
    }

    /**
     * Header shows the set name; footer shows either a discontinued notice, a version string, or
     * an updated date, then an optional bracketed suffix.
     */
    public void updateHeader() {
        // See if we have an active view; caller might trying to
        // update display text for a tab that isn't currently displayed.
        if (this.getView() == null) return;

        TextView header = this.getView().findViewById(R.id.chapterHeader);
        TextView footer = this.getView().findViewById(R.id.chapterFooter);

        // Without an active protocol, header displays no protocol
        if (this.protocolSet == null) {
            header.setText(R.string.noProtocolSelectedFooter);
            return;
        }

        header.setText(protocolSet.name);

        // Footer display version text and [update available] if nec
        StringBuilder footerStr = new StringBuilder();
        if (protocolSet.discontinued)  // protocol discontinued?
            footerStr.append(Util.getString(R.string.discontinuedProtocolFooter));
        else if (protocolSet.versionMajor != null) {  // protocol has a version number?
            // QA sets use the QA variant of the version string; both take major, minor and
            // revision in that order.
            footerStr.append(Util.getString(
                    (protocolSet.pubLevel == ProtocolSet.PubLevel.QA.getValue()) ? R.string.versionMmrQA : R.string.versionMmr,
                    protocolSet.versionMajor,
                    protocolSet.versionMinor,
                    protocolSet.versionRevision)
            );
        } else footerStr.append(Util.getString(R.string.updatedDate, protocolSet.updatedDate));
        // no version number; display its updated date

        // Footer display [Update available]/[date of last update]
        if (protocolSet.updateAvailable) footerStr.append(" [")
                .append(Util.getString(R.string.updateAvailableFooter))
                .append("]");
        else if (protocolSet.versionMajor != null)  // version shown above; add the date
            footerStr.append(" [")
                    .append(Util.getString(R.string.updatedDate, this.protocolSet.updatedDate))
                    .append("]");

        footer.setText(footerStr.toString());
    }

    @Override
    public boolean canBeSelected() {
        // Both a set and a group are needed for the tab to be usable; otherwise a toast explains
        // why selection is refused.
        if (protocolSet != null && group != null) return true;
        Toast.makeText(Util.getContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves typing to the SearchView's default handling; searching runs only
        // on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting before indexing finishes only shows a toast; returning true consumes the
        // submit.
        if (!this.protocolSet.isSearchReady()) {
            Util.showToast("Search is still indexing. Please try again.", Toast.LENGTH_SHORT);
            return true;
        }

        Bundle args = new Bundle();

        ArrayList<Integer> resultProtocols = new ArrayList<Integer>();
        // The lowercased query is matched against searchText unchanged and against the lowercased
        // name, and also becomes the result group's title.
        query = query.toLowerCase();
        for (ProtocolEntry protocol : protocolSet.content.protocols.values()) {
            // A restricted protocol is searchable only when the stored access key matches the
            // content's key, ignoring case, or the account check passes; otherwise it never
            // appears in results.
            if (protocol.restricted) {  // protocol is protected
                // Skip it unless the access keys match or the user account grants access.
                if (!protocolSet.userData.accessKey.equalsIgnoreCase(protocolSet.content.accessKey) && !UserAccount.isQaOrVerified(protocolSet)) {
                    continue;
                }
            }
            // Each protocol is added at most once, since the name test runs only when searchText
            // misses; results follow the protocols map's iteration order.
            if (protocol.searchText.contains(query)) resultProtocols.add(protocol.uid);
            else if (protocol.name.toLowerCase().contains(query))
                resultProtocols.add(protocol.uid);
        }

        // No matches shows a toast and pushes nothing.
        if (resultProtocols.size() == 0) {
            Util.showToast("No results found.", Toast.LENGTH_SHORT);
            return true;
        }

        ChapterFragment fragment = (ChapterFragment) Fragment.instantiate(
                this.getActivity().getApplicationContext(),
                ChapterFragment.class.getName(),
                args
        );
        ProtocolGroup searchResults = new ProtocolGroup(
                "Search: " + query,
                -1610612736,
                resultProtocols
        );

        fragment.setTabTag(tabTag);
        // The set and group are assigned directly because the empty args give onStart no group UID
        // to resolve.
        fragment.protocolSet = this.protocolSet;
        fragment.setGroup(searchResults);

        this.clearSearch();
        ((TabsFragmentActivity) this.getActivity())
                .pushTabFragment(fragment, tabTag);

        return true;
    }

    @Override
    public void setTabTag(String tabTag) {
        this.tabTag = tabTag;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getActivity().getMenuInflater();

        if (v == this.getListView()) {
            inflater.inflate(R.menu.chapter_context, menu);

            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The row position indexes group.itemUids, matching how the adapter was built from
            // that list.
            Integer uid = group.itemUids.get(info.position);

            // Exactly one favorites entry is added, labelled by whether the UID is already a
            // favorite.
            if (protocolSet.userData.favorites.contains(uid))
                menu.add(Menu.NONE, R.id.context_chapter_removeFromFavorites, 0, R.string.RemoveFromFavorites);
            else
                menu.add(Menu.NONE, R.id.context_chapter_addToFavorites, 0, R.string.AddToFavorites);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus entering the search hides the header to free space; focus leaving restores it and
        // clears the query.
        if (v == searchView && this.getView() != null) {
            TextView header = this.getView().findViewById(R.id.chapterHeader);
            if (hasFocus) {
                header.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);
                this.clearSearch();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one used when launching NotesActivity from the context menu; only
        // an OK result saves the returned note, with UID -1 if the extra is absent.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK)
                saveNote(data.getStringExtra("note"), data.getIntExtra("UID", -1));
        }
    }

    @Override
    public void onAttach(Context context) {
        // Logs only whether a context arrived, not its value.
        Util.logDebug("context = " + ((context == null) ? "null" : "not null"));
        super.onAttach(context);

        // If current fragment was previously instantiated with group, we might not have list right now
        if (group != null)
            this.setListAdapter(new ChapterListAdapter(
                    context,
                    R.id.listItemTextView,
                    group.itemUids
            ));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position maps to a UID the same way as in onCreateContextMenu, so the chosen action
        // applies to the row that was long-pressed.
        Integer uid = group.itemUids.get(info.position);

        if (item.getItemId() == R.id.context_chapter_addToFavorites) {
            protocolSet.userData.favorites.add(uid);
        } else if (item.getItemId() == R.id.context_chapter_removeFromFavorites) {
            protocolSet.userData.favorites.remove(uid);

            // refresh list drawing
            ((ChapterListAdapter) this.getListAdapter()).notifyDataSetChanged();
        } else if (item.getItemId() == R.id.context_chapter_notes) {
            Intent intent = new Intent(Util.getContext(), NotesActivity.class);
            intent.putExtra("UID", uid);
            intent.putExtra("text", protocolSet.userData.notes.get(uid));
            // The note text comes back through onActivityResult, which calls saveNote.
            this.startActivityForResult(intent, 0);
        } else return super.onContextItemSelected(item);

        // Reached for all three handled items, so user data is saved even when only the notes
        // screen was opened; unhandled items return earlier without saving.
        protocolSet.saveUserData();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.logTrace();
        super.onCreate(savedInstanceState);
    }
}
