/*
 * Serializes a nested map as an XML property list on the caller's stream. write wraps a single
 * writeValue call in the plist header and root element, then flushes. writeValue recurses by value
 * type: maps become dicts, collections become arrays, and a ProtocolSet becomes its dict. IO and
 * runtime errors are logged rather than thrown, so callers get no failure signal.
 */
package com.draritia.pppbase;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

/**
 * Writes an XML property list that PropertyListHandler reads back. A ProtocolSet is written as its
 * set dict. The stream is flushed, not closed: AtomicFile.finishWrite closes it.
 */
public class StateWriter {

	public static void write(Map<String, Object> root, FileOutputStream stream) {
		try {
			Writer out = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			out.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
			out.write("<plist version=\"1.0\">\n");
			writeValue(out, root);
			out.write("</plist>\n");
			// Without this flush, buffered output would never reach the stream, since the writer
			// itself is never closed.
			out.flush();
		} catch (IOException | RuntimeException e) {
			Util.logException(e);
		}
	}

	private static void writeValue(Writer out, Object value) throws IOException {
		if (value instanceof ProtocolSet) {
			writeValue(out, ((ProtocolSet) value).toDict());
		} else if (value instanceof Map) {
			out.write("<dict>\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// A plist has no null, so a null-valued entry drops its key too.
				if (entry.getValue() == null) {
					continue;
				}
				out.write("<key>" + escape(String.valueOf(entry.getKey())) + "</key>\n");
				writeValue(out, entry.getValue());
			}
			out.write("</dict>\n");
		} else if (value instanceof Collection) {
			out.write("<array>\n");
			for (Object item : (Collection<?>) value) {
				writeValue(out, item);
			}
			out.write("</array>\n");
		} else if (value instanceof Boolean) {
			out.write((Boolean) value ? "<true/>\n" : "<false/>\n");
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
			out.write("<integer>" + value + "</integer>\n");
		} else if (value instanceof Number) {
			out.write("<real>" + value + "</real>\n");
		} else if (value instanceof byte[]) {
			out.write("<data>" + Base64.getEncoder().encodeToString((byte[]) value) + "</data>\n");
		} else {
			// A null item in a collection reaches here and is written as "null".
			out.write("<string>" + escape(String.valueOf(value)) + "</string>\n");
		}
	}

	/**
	 * The & is replaced first so the entities added for < and > aren't escaped again: "a<b"
	 * becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
