package com.draritia.pppbase;

import java.util.ArrayList;

/**
 * A group of a set's content: a titled list of group and protocol uids.
 */
public class ProtocolGroup {
	public String title;
	public int uid;
	public int color;
	public String icon;
	public ArrayList<Integer> itemUids;
	public boolean restricted;

	public ProtocolGroup(String title, int uid, ArrayList<Integer> itemUids) {
		this.title = title;
		this.uid = uid;
		// The list is held, not copied.
		this.itemUids = itemUids;
	}
}
