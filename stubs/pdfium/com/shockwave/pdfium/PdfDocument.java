/*
 * STAND-IN for pdfium-android's com.shockwave.pdfium.PdfDocument, whose native code does not load
 * on the JVM that hosts the app (Robolectric). It only holds the page sizes that the stand-in
 * PdfiumCore read from the file.
 */
package com.shockwave.pdfium;

public class PdfDocument {
	int[] pageWidths;
	int[] pageHeights;

	PdfDocument() {
	}
}
