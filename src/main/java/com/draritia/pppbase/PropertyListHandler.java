package com.draritia.pppbase;

import android.util.AtomicFile;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

/**
 * Reads an XML property list into plain objects: dict → HashMap&lt;String, Object&gt;,
 * array → ArrayList&lt;Object&gt;, string and date → String, integer → Integer, real → Double,
 * true/false → Boolean, data → byte[]. The top value ends up in root.
 */
public class PropertyListHandler {

	public Object root;

	/**
	 * The argument is ignored.
	 */
	public PropertyListHandler(Object unused) {
	}

	/**
	 * False when the file is missing or is not a property list.
	 */
	public boolean parse(AtomicFile file) {
		// Cleared first, so root is null after any failed parse.
		root = null;
		try (InputStream in = file.openRead()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int event = parser.next();
			while (event != XmlPullParser.END_DOCUMENT) {
				// The first element other than plist is the top value. Anything after it is not
				// read.
				if (event == XmlPullParser.START_TAG && !parser.getName().equals("plist")) {
					root = readValue(parser);
					return true;
				}
				event = parser.next();
			}
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			Util.log("Could not parse " + file.getBaseFile() + ": " + e);
		}
		return false;
	}

	/**
	 * Reads the value whose start tag the parser is on, leaving it on the value's end tag.
	 */
	private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		String tag = parser.getName();
		switch (tag) {
		case "dict": {
			HashMap<String, Object> dict = new HashMap<>();
			String key = null;
			// nextTag skips whitespace and stops at the dict's end tag. A value before any key
			// goes under the null key, and a repeated key keeps its last value.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("key")) {
					key = parser.nextText();
				} else {
					dict.put(key, readValue(parser));
				}
			}
			return dict;
		}
		case "array": {
			ArrayList<Object> array = new ArrayList<>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(readValue(parser));
			}
			return array;
		}
		case "true":
		case "false":
			// An empty element such as true or false has no text; nextTag moves onto its end tag.
			parser.nextTag();
			return tag.equals("true");
		case "integer":
			// A number beyond int range throws NumberFormatException, which parse turns into
			// false.
			return Integer.valueOf(parser.nextText().trim());
		case "real":
			return Double.valueOf(parser.nextText().trim());
		case "data":
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet.
			return Base64.getMimeDecoder().decode(parser.nextText().trim());
		case "string":
		case "date":
			// Dates stay as their text and are not parsed.
			return parser.nextText();
		default:
			throw new XmlPullParserException("Unknown plist element " + tag);
		}
	}
}
