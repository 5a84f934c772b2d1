package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set's TOC (toc.xml): its files and directories by name, and the optional notes on
 * restricted content and on acknowledging receipt.
 */
public class ProtocolFileSet {
	public HashMap<String, ProtocolFile> files = new HashMap<>();
	public HashMap<String, ProtocolFile> directories = new HashMap<>();
	public String restrictedContent;
	public String acknowledgement;

	/**
	 * Empty maps until a TOC has been read.
	 */
	ProtocolFileSet() {
	}

	@SuppressWarnings("unchecked")
	ProtocolFileSet(HashMap<String, Object> toc) {
		readFiles((ArrayList<Object>) toc.get("files"), files);
		readFiles((ArrayList<Object>) toc.get("directories"), directories);
		restrictedContent = (String) toc.get("restrictedContent");
		acknowledgement = (String) toc.get("acknowledgement");
	}

	@SuppressWarnings("unchecked")
	private static void readFiles(ArrayList<Object> list, HashMap<String, ProtocolFile> into) {
		// A missing list leaves the map empty.
		if (list == null) {
			return;
		}
		for (Object item : list) {
			ProtocolFile file = new ProtocolFile((HashMap<String, Object>) item);
			// Keyed by name, so a later entry with the same name replaces an earlier one.
			into.put(file.name, file);
		}
	}
}
