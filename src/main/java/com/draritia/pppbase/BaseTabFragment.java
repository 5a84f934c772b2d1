package com.draritia.pppbase;

/**
 * A fragment that sits on a tab's stack in TabsFragmentActivity.
 */
public interface BaseTabFragment {
	/** Gives the fragment the tag of the tab whose stack it is on. */
	void setTabTag(String tabTag);

	/** Whether the tab may be switched to while this fragment is on top of its stack. */
	boolean canBeSelected();

	/** Called for every tab fragment when the activity pauses. */
	default void release() { }
}
