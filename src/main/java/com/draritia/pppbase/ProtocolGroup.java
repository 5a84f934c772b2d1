package com.draritia.pppbase;

import java.util.ArrayList;

/**
 * A group of a set's content: a titled list of group and protocol uids.
 */
public class ProtocolGroup {
	public String title;
	public int color;
	public String icon;
	public ArrayList<Integer> itemUids;
	public boolean restricted;

	public ProtocolGroup(String title, int color, ArrayList<Integer> itemUids) {
		this.title = title;
		this.color = color;
		this.itemUids = itemUids;
	}
}
