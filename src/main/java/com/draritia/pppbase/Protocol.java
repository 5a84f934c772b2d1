package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A document of a set's content: the links of each page, as dicts with "rect"
 * ("{{x, y}, {w, h}}") and "targetUID", "targetUIDPage" or "targetURI".
 */
public class Protocol {
	public ArrayList<ArrayList<HashMap<String, Object>>> links;

	@SuppressWarnings("unchecked")
	Protocol(HashMap<String, Object> dict) {
		// The cast is not checked against the element types. The field is null when the dict has
		// no links, and a wrong shape fails only where it is read.
		links = (ArrayList<ArrayList<HashMap<String, Object>>>) dict.get("links");
	}
}
