package com.draritia.pppbase;

import java.util.HashMap;

/**
 * A file or directory that a set's TOC names: where to fetch it, its MD5 hex and its size.
 */
public class ProtocolFile {
	public String name;
	public String url;
	public String hash;
	/**
	 * Compared against bytes read; FileDownloadTask sums these for its progress maximum.
	 */
	public int size;

	ProtocolFile(HashMap<String, Object> dict) {
		name = (String) dict.get("name");
		url = (String) dict.get("url");
		hash = (String) dict.get("hash");
		size = Util.getInt(dict, "size");
	}
}
