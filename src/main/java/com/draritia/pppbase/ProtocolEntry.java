package com.draritia.pppbase;

import java.util.HashMap;

/**
 * A protocol of a set's content: one PDF file with its list title, colour and icon.
 */
public class ProtocolEntry {
	public int uid;
	public String name;
	public String title;
	public String fileName;
	public int color;
	public String icon;
	public boolean restricted;
	/** Lower-cased, so a lower-cased query can be matched against it. */
	public String searchText;

	ProtocolEntry(HashMap<String, Object> dict) {
		uid = Util.getInt(dict, "uid");
		name = (String) dict.get("name");
		title = (String) dict.get("title");
		fileName = (String) dict.get("fileName");
		color = Util.getInt(dict, "color");
		icon = (String) dict.get("icon");
		restricted = Util.getBoolean(dict, "restricted");
		String text = (String) dict.get("searchText");
		// The text is lower-cased in the default locale, so queries must be lowered the same way.
		// A missing text is stored as "", so no null check is needed.
		searchText = text != null ? text.toLowerCase() : "";
	}
}
