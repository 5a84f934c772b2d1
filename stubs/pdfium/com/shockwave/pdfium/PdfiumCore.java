/*
 * STAND-IN for pdfium-android's com.shockwave.pdfium.PdfiumCore, whose native code does not load
 * on the JVM that hosts the app (Robolectric). It has only the members the app calls: the page
 * count and page sizes (in points, with the page's rotation) are read from the real file with
 * iText's PdfReader; a page is drawn plain, as a white page with a thin grey border, not its
 * content.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

	public PdfiumCore(Context context) {
	}

	public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
		// The stream is left open: the descriptor belongs to the caller, who closes it.
		FileInputStream in = new FileInputStream(fd.getFileDescriptor());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);

		PdfReader reader = new PdfReader(bytes.toByteArray());
		PdfDocument document = new PdfDocument();
		int count = reader.getNumberOfPages();
		document.pageWidths = new int[count];
		document.pageHeights = new int[count];
		for (int i = 0; i < count; i++) {
			Rectangle size = reader.getPageSizeWithRotation(i + 1);
			document.pageWidths[i] = (int) size.getWidth();
			document.pageHeights[i] = (int) size.getHeight();
		}
		reader.close();
		return document;
	}

	public int getPageCount(PdfDocument doc) {
		return doc.pageWidths.length;
	}

	public long openPage(PdfDocument doc, int pageIndex) {
		// The index doubles as the page handle; real PdfiumCore returns a native page pointer.
		return pageIndex;
	}

	public int getPageWidthPoint(PdfDocument doc, int index) {
		return doc.pageWidths[index];
	}

	public int getPageHeightPoint(PdfDocument doc, int index) {
		return doc.pageHeights[index];
	}

	public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(startX, startY, startX + drawSizeX - 1, startY + drawSizeY - 1, paint);
	}

	/**
	 * Releases nothing here; the real one frees the document's native memory.
	 */
	public void closeDocument(PdfDocument doc) {
	}
}
