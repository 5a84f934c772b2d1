/*
 * Shows one PDF from the chosen protocol set as a vertical stack of page views inside a zoomable
 * layout, rendered with Pdfium, while iText reads each page's rotation and page boxes.
 * onViewCreated opens the file, builds the page states and views, picks two render DPIs from free
 * heap, and submits a render of every page to a single-thread executor. Each matrix change from
 * the zoom view cancels pending tasks, then schedules low-DPI base renders for offscreen pages and
 * a layered base-plus-visible-crop render for each visible page. Worker threads hand bitmaps to
 * the UI thread and block until the swap and recycling there are done. Taps are matched against
 * the protocol's link rectangles to open another protocol, a chapter group or a URL.
 */
package com.draritia.pppbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draritia.PPPWashtenawLivingstonMCA.R;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PdfViewFragment extends Fragment implements BaseTabFragment, ZoomableLinearLayout.MatrixChangeListener, ZoomableLinearLayout.SingleTapListener {

	/**
	 * One entry per page, indexed like the zoom view's children and like Pdfium page indices;
	 * filled in onViewCreated and cleared in onDestroyView.
	 */
	private PageState[] pages;
	/**
	 * Set in onViewCreated from the chosen set and the "protocol" argument; canBeSelected refuses
	 * the tab while either is null.
	 */
	public ProtocolSet protocolSet;
	public ProtocolEntry protocolEntry;

	private ZoomableLinearLayout zoomView;
	/**
	 * Pdfium handles; openDocument and closeDocument replace the document and descriptor, so they
	 * are only valid on the thread that is currently rendering.
	 */
	private PdfiumCore pdfiumCore;
	private PdfDocument pdfDocument;
	private ParcelFileDescriptor fileDescriptor;

	/**
	 * poorDpi is used for whole-page base images of offscreen pages, fullDpi for the base under
	 * visible pages; both start at the screen density and are only ever halved, and poorDpi 0
	 * means offscreen pages are cleared instead of rendered.
	 */
	private int poorDpi;
	private int fullDpi;

	/**
	 * Scheduled renders wait this long, so a burst of matrix changes cancels earlier tasks before
	 * they start.
	 */
	private final int renderDelayMs = 100;

	/**
	 * Passed on to fragments pushed from link taps so they open in the same tab.
	 */
	private String tag;

	/**
	 * A whole-page bitmap taken from a page that left the screen; renderPageBitmap reuses it for
	 * the next whole-page render instead of allocating. It is written on both the UI thread and
	 * the render thread.
	 */
	private Bitmap spareBitmap = null;

	static {
		// Inserted at position 1, the highest priority, once when the class loads, before any
		// PdfReader is created.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Tokens are read as an origin and two extents: the third and fourth values are added to the
	 * origin as width and height. The origin is shifted by the crop box and the axes are swapped
	 * for the page's rotation. Example with rotation 0, crop box at (0,0) and tokens 100, 200, 50,
	 * 20: RectF(100, 200, 149, 219).
	 */
	private RectF parseLinkRect(String rectString, PageState pageState) {
		StringTokenizer st = new StringTokenizer(rectString, "{},");

		com.itextpdf.text.Rectangle cropBox = pageState.cropBox;
		float linkLeftOrig = Float.parseFloat(st.nextToken());
		float linkBottomOrig = Float.parseFloat(st.nextToken());
		float linkRightOrig = Float.parseFloat(st.nextToken());
		float linkTopOrig = Float.parseFloat(st.nextToken());

		float linkLeft, linkTop, linkRight, linkBottom;
		if (pageState.rotation != 0) {
			// Example for 90 degrees with crop right 612 and tokens 100, 200, 50, 20: left 200,
			// horizontal extent 20, top 612-100 = 512, vertical extent -50. Normalising gives top
			// 462, so the result is RectF(200, 462, 219, 511).
			if (pageState.rotation == 90) {
				linkLeft = linkBottomOrig - cropBox.getBottom();
				linkRight = linkTopOrig;
				linkTop = cropBox.getRight() - linkLeftOrig;
				linkBottom = -linkRightOrig;
			}
			else if (pageState.rotation == 180) {
				linkLeft = cropBox.getRight() - linkLeftOrig;
				linkRight = -linkRightOrig;
				linkTop = cropBox.getTop() - linkBottomOrig;
				linkBottom = -linkTopOrig;
			}
			else if (pageState.rotation == 270) {
				linkLeft = cropBox.getTop() - linkBottomOrig;
				linkRight = -linkTopOrig;
				linkTop = linkLeftOrig - cropBox.getLeft();
				linkBottom = linkRightOrig;
			}
			else {
				// Rotations other than 0, 90, 180 and 270 are reported and then mapped as if
				// unrotated, so a result is still returned.
				Util.reportError("Invalid rotation for page " + pageState.pageNumber + ": " + pageState.rotation);
				linkLeft = linkLeftOrig - cropBox.getLeft();
				linkRight = linkRightOrig;
				linkTop = linkBottomOrig - cropBox.getBottom();
				linkBottom = linkTopOrig;
			}
		}
		else {
			linkLeft = linkLeftOrig - cropBox.getLeft();
			linkRight = linkRightOrig;
			linkTop = linkBottomOrig - cropBox.getBottom();
			linkBottom = linkTopOrig;
		}

		// Normalize negative extents so the rect always has a positive width and height.
		if (linkRight < 0) {
			linkLeft += linkRight;
			linkRight = -linkRight;
		}
		if (linkBottom < 0) {
			linkTop += linkBottom;
			linkBottom = -linkBottom;
		}

		// Subtracting 1 makes right and bottom the last covered pixel: a width of 50 starting at
		// 100 ends at 149.
		return new RectF(linkLeft, linkTop, linkLeft + linkRight - 1, linkTop + linkBottom - 1);
	}

	/**
	 * Draws five vertical and five horizontal 5-pixel lines at the quarter marks, directly onto
	 * the bitmap. In the unfocused colour the red term alternates 255, 0 and the blue term 0, 255
	 * by page parity, so even pages are red and odd pages blue. The focused colour has green 192
	 * and alternates between red 255 with blue 192 and red 192 with blue 255.
	 */
	private void drawDebugGrid(Bitmap bitmap, int pageNumber, boolean focusedBitmap) {
		int fullColor;
		if (focusedBitmap) {
			fullColor = Color.argb(255, (pageNumber + 1) * 255 % 510 + pageNumber * 192 % 384, 192, pageNumber * 255 % 510 + (pageNumber + 1) * 192 % 384);
		}
		else {
			fullColor = Color.argb(255, (pageNumber + 1) * 255 % 510, 0, pageNumber * 255 % 510);
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(fullColor);
		paint.setStrokeWidth(5);
		canvas.drawLine(0, 0, 0, h, paint);
		canvas.drawLine(w / 4, 0, w / 4, h, paint);
		canvas.drawLine(w / 2, 0, w / 2, h, paint);
		canvas.drawLine(w * 3 / 4, 0, w * 3 / 4, h, paint);
		canvas.drawLine(w, 0, w, h, paint);
		canvas.drawLine(0, 0, w, 0, paint);
		canvas.drawLine(0, h / 4, w, h / 4, paint);
		canvas.drawLine(0, h / 2, w, h / 2, paint);
		canvas.drawLine(0, h * 3 / 4, w, h * 3 / 4, paint);
		canvas.drawLine(0, h, w, h, paint);
	}

	/**
	 * Paints a translucent yellow box over each link on the page. The same matrix that placed the
	 * page in the bitmap is used, so boxes line up with the rendered content. Links are looked up
	 * by page index in the protocol's per-page link lists.
	 */
	private void drawLinkOverlays(Bitmap bitmap, int pageNumber, Matrix matrix) {
		Protocol currentProtocol = protocolSet.content.documents.get(protocolEntry.fileName);
		// With no link data, no page gets overlays.
		if (currentProtocol.links == null) return;

		float pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);

		for (HashMap<String, Object> link : currentProtocol.links.get(pageNumber)) {
			String rectString = (String) link.get("rect");
			RectF linkRect = parseLinkRect(rectString, pages[pageNumber]);

			// Flip the y axis against the page height before mapping through the matrix.
			float left = linkRect.left;
			float top = linkRect.top;
			float width = linkRect.width();
			float height = linkRect.height();
			float[] dst = new float[4];

			// Two corners are mapped, the origin and the far corner, each with its y measured from
			// the top of the page.
			matrix.mapPoints(dst, new float[] { left, pageHeight - top, left + width - 1, pageHeight - (top + height - 1)});
			RectF linkHitbox = new RectF(dst[0], dst[1], dst[2], dst[3]);

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(64, 255, 255, 0));
			canvas.drawRect(linkHitbox, paint);
		}
	}

	/**
	 * Requires pdfiumCore to be set. A failure closing the descriptor is reported rather than
	 * thrown, so callers continue.
	 */
	private void closeDocument() {
		pdfiumCore.closeDocument(pdfDocument);
		pdfDocument = null;

		try {
			fileDescriptor.close();
			fileDescriptor = null;
		} catch (Exception e) {
			Util.reportException(e);
		}
	}

	/**
	 * Adds one view per page, sized to the screen width with the height taken from the page's
	 * aspect ratio, and sets fullDpi and poorDpi to fit the free heap. If even the minimum does
	 * not fit, it reports the problem and shuts the executor down, which onViewCreated treats as
	 * "do not render".
	 */
	private void allocatePageViews() {
		int pageCount = pdfiumCore.getPageCount(pdfDocument);

		Util.log("MemoryClass is " + Util.getActivityManager().getMemoryClass());
		Util.log("LargeMemoryClass is " + Util.getActivityManager().getLargeMemoryClass());

		// Collecting first lets freeMemory count garbage that can be reclaimed. The sum is the
		// heap's room to grow plus what is free in the current heap.
		Runtime.getRuntime().gc();
		long mem = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		Util.log("Available memory is " + mem);

		fullDpi = AppState.getInstance().densityDpi;
		poorDpi = AppState.getInstance().densityDpi;
		int maxPageMemory = 0;
		long totalPageMemory = 0;
		int renderWidth = Util.getScreenWidth();
		for (int i=0; i<pageCount; i++) {
			pdfiumCore.openPage(pdfDocument, i);
			// Example: width 1080 and a 612 x 792 point page give a height of 1397 px and
			// 1080*1397*4 = 6,035,040 bytes at ARGB_8888.
			int height = (int) (renderWidth * ((float) pdfiumCore.getPageHeightPoint(pdfDocument, i) / pdfiumCore.getPageWidthPoint(pdfDocument, i)));
			int thisPageSize = renderWidth * height * 4;
			maxPageMemory = Math.max(maxPageMemory, thisPageSize);
			totalPageMemory = totalPageMemory + thisPageSize;

			PageImageView iv = new PageImageView(Util.getContext());
			iv.setMinimumWidth(renderWidth);
			iv.setMinimumHeight(height);
			iv.renderWidth = renderWidth;
			iv.renderHeight = height;
			iv.pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, i);
			iv.pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, i);
			iv.pageIndex = i;
			zoomView.addView(iv);
		}

		// Check memory availability. A rendering happens at the same time totalBitmapSize of the unfocused view is still allocated. Each of two bitmap buffers that are rendered need to be just a bit bigger than maxPageMemory.
		int reservedMemory = Util.getScreenWidth() * Util.getScreenHeight() * 4;
		// Give up if three more screen-sized buffers, the least the loop below can shrink to,
		// cannot fit in what is left after the reserve. With a 1080x1920 screen the reserve is
		// 1080*1920*4 = 8,294,400 bytes, so this fails when mem is below about 33 MB.
		if (reservedMemory * 3 > (mem - reservedMemory)) {
			Util.reportError(Util.getString(R.string.memoryLimitedFatal, protocolSet.name, protocolEntry.name, (mem - reservedMemory) / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()));
			// onViewCreated, onMatrixChanged and queueOffscreenRenders all check isShutdown, so no
			// rendering happens after this.
			executor.shutdown();
			return;
		}
		// Halving the DPI quarters a bitmap's area. Example: mem 40,000,000 with an 8,294,400
		// reserve leaves 6,822,400 beside the three buffers. Two 6,035,040-byte pages do not fit,
		// so one halving leaves two pages at 1,508,760 each, which fit.
		while (reservedMemory * 3 + maxPageMemory * 2 > (mem - reservedMemory)) {
			fullDpi /= 2;
			poorDpi /= 2;
			maxPageMemory /= 4;
		}
		// Any halving means pages show below screen density, and a report with the memory figures
		// is sent to the set's support contact.
		if (fullDpi != AppState.getInstance().densityDpi) {
			Util.sendReport(R.string.memoryLimitedSubject, Util.getString(R.string.memoryLimited, protocolSet.name, protocolEntry.name, (mem - reservedMemory) / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), protocolSet.supportContact, true, false, true, false);
		}
		// Only the offscreen DPI drops further, until every page at poorDpi fits beside the
		// focused budget. Example: 30 pages of 6,035,040 bytes with 4,752,320 bytes left need
		// three quarterings, so density 480 becomes 60. If nothing is left, poorDpi reaches 0.
		while (totalPageMemory > (mem - reservedMemory) - (reservedMemory * 3 + maxPageMemory * 2)) {
			poorDpi /= 2;
			totalPageMemory /= 4;
		}
	}

	/**
	 * A single thread, so every render runs one at a time and the shared Pdfium handles are never
	 * used concurrently.
	 */
	ScheduledExecutorService executor;
	/**
	 * Delayed tasks from the latest matrix change, kept so the next change can cancel them; only
	 * touched on the UI thread.
	 */
	ArrayList<ScheduledFuture<?>> scheduledTasks;

	/**
	 * Used after poorDpi has dropped to 0. Immediate tasks with target 0 clear every page not yet
	 * at poorDpi to transparent, which lets the UnfocusedRenderTask handoff recycle their bitmaps.
	 */
	private void queueOffscreenRenders(boolean invalidateView) {

		if (executor.isShutdown()) {
			Util.log("ExecutorService has been shut down.");
			return;
		}

		// A null matrix only cancels and clears the pending scheduled tasks, without scheduling
		// new ones.
		onMatrixChanged(null, 0, 0);
		// Submitted directly rather than scheduled, so these tasks are not in scheduledTasks and
		// later matrix changes do not cancel them.
		for (int i=0; i<zoomView.getChildCount(); i++) {
			if (pages[i].renderedDpi != poorDpi) {
				UnfocusedRenderTask unfocusedRenderTask = new UnfocusedRenderTask(i, 0);
				executor.submit(unfocusedRenderTask);
			}
		}
		if (invalidateView) zoomView.refresh();
	}

	/**
	 * Renders the whole page, with no zoom matrix, at the given DPI.
	 */
	private Bitmap renderPage(int pageNumber, int dpi) {
		return renderPageSafely(pageNumber, dpi, null);
	}

	private Bitmap renderPageSafely(int pageNumber, int dpi, Matrix focusedMatrixTotal) {
		// The document handle is replaced after every render, so the page is opened again on the
		// current handle each time.
		pdfiumCore.openPage(pdfDocument, pageNumber);
		Bitmap resultBitmap;
		try {
			resultBitmap = renderPageBitmap(pageNumber, dpi, focusedMatrixTotal);
		}
		catch (OutOfMemoryError ex) {
			Util.log("Ran out of memory rendering page " + pageNumber);
			throw ex;
		}
		catch (Exception ex) {
			Util.log(ex.toString());
			Util.log(ex.getMessage());
			Util.log("Failed to render page " + pageNumber + " due to unexpected exception.");
			throw ex;
		}

		return resultBitmap;
	}

	/**
	 * Runs on the executor right after setup. Pages 0 to 2 get fullDpi and the rest poorDpi; each
	 * bitmap is posted to its view and kept in the page state.
	 */
	private void renderInitialPages() {
		Util.log("Rendering initial pages.");

		// Measured only for the report sent if memory runs out below.
		long mem = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();

		int pageCount = pdfiumCore.getPageCount(pdfDocument);
		for (int page=0; page<pageCount; page++) {
			// Stop early if the fragment has been torn down in the meantime.
			if (executor.isShutdown()) {
				return;
			}

			final PageState pageState = pages[page];
			int dpi = page > 2 ? poorDpi : fullDpi;

			final PageImageView iv = (PageImageView)zoomView.getChildAt(page);
			try {
				final Bitmap resultBitmap = renderPage(page, dpi);
				Util.log("bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", (float)resultBitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");

				// isAdded skips the update if the fragment was detached while the page rendered.
				Util.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							iv.setImageDrawable(new BitmapDrawable(getResources(), resultBitmap));
						}
					}
				});
				pageState.renderedDpi = dpi;
				// poorDpi is checked first, so when both DPIs are equal every bitmap is stored as
				// poorBitmap; PageRenderTask relies on that when it picks its base layer.
				if (dpi == poorDpi) {
					pageState.poorBitmap = resultBitmap;
				}
				else if (dpi == fullDpi) {
					pageState.fullBitmap = resultBitmap;
				}
				else {
					Util.reportError("Unexpected DPI in renderInitialPages: " + dpi);
				}
			}
			catch (OutOfMemoryError ex) {
				Util.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							iv.setImageResource(android.R.color.transparent);
						}
					}
				});
				// -1 matches no DPI, so the page is not treated as rendered at either level.
				pageState.renderedDpi = -1;
				if (pageState.poorBitmap != null) {
					pageState.poorBitmap.recycle();
					pageState.poorBitmap = null;
				}
				// Setting poorDpi to 0 makes the queued unfocused tasks clear pages to transparent
				// instead of rendering them, which frees their bitmaps. The tasks are queued on the
				// UI thread, which owns the task list and the views.
				poorDpi = 0;
				// Work that touches scheduledTasks and the views is posted to the UI thread.
				Util.getActivity().runOnUiThread(() -> queueOffscreenRenders(false));
				Util.sendReport(R.string.memoryLimitedSubject, Util.getString(R.string.memoryLimited, protocolSet.name, protocolEntry.name, mem / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), protocolSet.supportContact, true, false, true, false);
				return;
			}
		}

		Util.log("Done rendering initial pages.");
	}

	/**
	 * Two modes. With a null matrix it renders the whole page into a bitmap scaled from the screen
	 * width by dpi over density. With a matrix it renders only the visible band of the zoomed
	 * page, at zoom-view width. It returns null when the page is already off-screen.
	 */
	private Bitmap renderPageBitmap(int pageNumber, int dpi, Matrix currentMatrix) {
		PageImageView iv = (PageImageView)zoomView.getChildAt(pageNumber);
		int newWidth = Util.getScreenWidth();
		float docWidth = pdfiumCore.getPageWidthPoint(pdfDocument, pageNumber);
		float docHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);
		float aspectRatio = docHeight / docWidth;
		int newHeight = (int)(newWidth * aspectRatio);
		// Width per DPI unit: with a 1080 px screen and density 480 this is 2.25, so 240 DPI gives
		// a 540 px wide bitmap.
		float scaleFactor = (float)newWidth / (float)AppState.getInstance().densityDpi;

		Bitmap focusedBitmap = null;
		Matrix bitmapMatrix = new Matrix();
		// Maps page points to layout pixels at screen width.
		bitmapMatrix.postScale((float) newWidth / docWidth, (float) newHeight / docHeight);

		// Create focusedBitmap.
		if (currentMatrix != null) {
			// Moves the page to its place in the layout and then applies the zoom, giving page
			// points to screen pixels.
			bitmapMatrix.postTranslate(0, iv.getTop());
			bitmapMatrix.postConcat(currentMatrix);

			float[] in = { 0, iv.getTop(), 0, iv.getBottom()};
			float[] out = new float[4];
			currentMatrix.mapPoints(out, in);

			// The page's top and bottom on screen, clamped to the zoom view, give the rows the
			// bitmap must cover.
			int translatedTop = Math.max(0, (int) out[1]);
			int translatedBottom = Math.min(zoomView.getHeight(), (int) out[3]);
			if (translatedTop >= translatedBottom) {
				Util.log("Page " + pageNumber + " is already off-screen. Cancelling rendering: " + translatedTop + ", " + translatedBottom);
				return null;
			}

			focusedBitmap = Bitmap.createBitmap(zoomView.getWidth(), translatedBottom - translatedTop, Bitmap.Config.ARGB_8888);
			Util.log("Page " + pageNumber + " created a focused bitmap of size " + focusedBitmap.getWidth() + ", " + focusedBitmap.getHeight() + " ( " + String.format(Locale.getDefault(), "%.2f", (float) focusedBitmap.getAllocationByteCount() / 1024f / 1024f) + "MB)");
			// Shifts so the first visible row lands at bitmap row 0.
			bitmapMatrix.postTranslate(0, -translatedTop);
			focusedBitmap.eraseColor(Color.WHITE);
		}
		// In matrix mode the bitmap size and the draw rectangle come from the matrix, so this
		// resize only affects whole-page renders.
		if (dpi !=  getResources().getDisplayMetrics().densityDpi) {
			newWidth =(int) (scaleFactor * dpi);
			newHeight = (int) (newWidth * aspectRatio);
		}
		boolean isFocused = focusedBitmap != null;

		// Create the full-scale bitmap.
		if (focusedBitmap == null && spareBitmap != null) {
			// The spare is erased before its size is checked. If reconfigure cannot fit the new
			// size into its allocation, the spare is kept and a new bitmap is allocated below.
			spareBitmap.eraseColor(Color.WHITE);
			if (spareBitmap.getWidth() == newWidth && spareBitmap.getHeight() == newHeight) {
				focusedBitmap = spareBitmap;
				spareBitmap = null;
				Util.log("Page " + pageNumber + ": Using DPI " + dpi + ", utilizing spare bitmap.");
			}
			else {
				try {
					spareBitmap.reconfigure(newWidth, newHeight, Bitmap.Config.ARGB_8888);
					focusedBitmap = spareBitmap;
					spareBitmap = null;
					Util.log("Page " + pageNumber + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap.");
				}
				catch (IllegalArgumentException ex) {
					Util.log("Unable to reconfigure spare.");
				}
			}
		}
		if (focusedBitmap == null) {
			focusedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Util.log("Page " + pageNumber + ": Using DPI " + dpi + ", bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", (float) focusedBitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");
		}

		// Without a matrix the page fills the bitmap from (0,0). With one, the page corners are
		// mapped, so Pdfium draws the whole zoomed page at an offset and only the visible part
		// lands in the bitmap.
		float[] dst = new float[]{ 0, 0, newWidth, newHeight};
		float[] src = new float[]{ 0, 0, docWidth, docHeight};
		if (currentMatrix != null) {
			bitmapMatrix.mapPoints(dst, src);
		}
		int posX = (int) dst[0];
		int posY = (int) dst[1];
		int pageWidth = (int) (dst[2] - dst[0]);
		int pageHeight = (int) (dst[3] - dst[1]);

		pdfiumCore.renderPageBitmap(pdfDocument, focusedBitmap, pageNumber, posX, posY, pageWidth, pageHeight, true);
		openDocument();	// Reopen the document after every render.

		// Overlays use bitmapMatrix, the same transform that positioned the page.
		if (Util.showLinks()) {
			drawLinkOverlays(focusedBitmap, pageNumber, bitmapMatrix);
		}

		// The grid colour differs for matrix renders and whole-page renders.
		if (AppState.getInstance().loaded) {
			drawDebugGrid(focusedBitmap, pageNumber, isFocused);
		}
		return focusedBitmap;
	}

	/**
	 * Reopens the same file. On failure the error is reported and pdfDocument stays null.
	 */
	private void openDocument() {
		closeDocument();

		try {
			fileDescriptor = ParcelFileDescriptor.open(Util.getFile(protocolSet.getPath() + protocolEntry.fileName, protocolSet.storageLocation), ParcelFileDescriptor.MODE_READ_ONLY);
			pdfDocument = pdfiumCore.newDocument(fileDescriptor);
		}
		catch (Exception e) {
			Util.reportException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pdf_view, container, false);
	}

	@Override
	public void onDestroyView() {
		// Stored in the fragment's arguments, so a new view for the same fragment restores the
		// zoom in onViewCreated before any saved state.
		Bundle bundle = getArguments();
		bundle.putFloatArray("matrix", zoomView.getMatrixValues());
		bundle.putFloat("scaleFactor", zoomView.getScaleFactor());

		// Cancel processing and tear down the document.
		executor.shutdownNow();
		// shutdownNow also interrupts a running task, so a worker blocked in its UI handoff wakes
		// up and ends.
		for (ScheduledFuture<?> scheduledTask : scheduledTasks) {
			scheduledTask.cancel(false);
		}
		scheduledTasks.clear();
		// Blocks the UI thread for up to five seconds while the current render finishes.
		try {
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				Util.log("Failed to shut down executor service.");
			}
		}
		catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}

		// Without a chosen set no document was opened.
		if (pdfiumCore != null) closeDocument();

		Util.log("Removing all views.");
		zoomView.removeAllViews();

		pages = null;
		spareBitmap = null;
		pdfiumCore = null;
		Runtime.getRuntime().gc();

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Util.saveState();

		super.onSaveInstanceState(bundle);
		// Read back in onViewCreated only when the arguments carry neither a matrix nor a page.
		bundle.putFloatArray("matrix", zoomView.getMatrixValues());
		bundle.putFloat("scaleFactor", zoomView.getScaleFactor());
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A new executor for each view, since onDestroyView shuts down the previous one.
		executor = Executors.newSingleThreadScheduledExecutor();
		scheduledTasks = new ArrayList<>();

		zoomView = view.findViewById(R.id.pdfViewZoomView);
		zoomView.setOnMatrixChangedListener(this);
		zoomView.setOnSingleTapListener(this);

		Bundle bundle = getArguments();
		if (bundle == null) {
			Util.reportError("PDFViewFragment created without arguments.");
			return;
		}

		// getInt yields 0 when the key is absent.
		Integer protocolUid = bundle.getInt("protocol");
		Util.log("Found extras with protocol " + protocolUid);

		// With no chosen set, the Settings tab is shown and nothing is opened, leaving protocolSet
		// null for canBeSelected.
		this.protocolSet = Util.getChosenSet();
		if (this.protocolSet == null) {
			((TabsFragmentActivity)getActivity()).selectTab("Settings");
			return;
		}
		if (this.protocolSet.content.protocols.get(protocolUid) == null) {
			Util.reportCriticalError("Passed protocol UID " + protocolUid + " to new PDFViewFragment but there is no such protocol.");
		}
		this.protocolEntry = this.protocolSet.content.protocols.get(protocolUid);
		File localFile = Util.getFile(this.protocolSet.getPath() + this.protocolEntry.fileName, this.protocolSet.storageLocation);

		// Open the PDF.
		PdfReader document = null;
		try {
			pdfiumCore = new PdfiumCore(Util.getContext());
			fileDescriptor = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY);
			pdfDocument = pdfiumCore.newDocument(fileDescriptor);
			// iText is used only to read rotation and page boxes, and it is closed afterwards; its
			// pages are 1-based, hence i + 1.
			document = new PdfReader(localFile.getAbsolutePath());

			pages = new PageState[pdfiumCore.getPageCount(pdfDocument)];
			for (int i = 0; i < pdfiumCore.getPageCount(pdfDocument); i++) {
				PageState page = new PageState();
				page.pageNumber = i;
				PdfNumber rotation = document.getPageN(i + 1).getAsNumber(PdfName.ROTATE);
				if (rotation != null) {
					// Example: a rotation of 450 becomes 90.
					page.rotation = rotation.intValue() % 360;
				}
				page.mediaBox = document.getBoxSize(i + 1, "media");
				page.cropBox = document.getBoxSize(i + 1, "crop");
				// A missing crop box falls back to the media box, so parseLinkRect has a box to
				// offset from.
				if (page.cropBox == null) {
					Util.log("CropBox is null, using MediaBox.");
					page.cropBox = page.mediaBox;
				}
				pages[i] = page;
			}
			document.close();
		}
		catch (Exception e) {
			// Any failure here leaves no page views and no rendering.
			if (document != null) document.close();
			Util.reportException(e);
			return;
		}

		// Calculate the DPIs to use, based on available memory and the book size.
		allocatePageViews();
		// No initial rendering when the memory budget left no room for offscreen pages, or when
		// too little memory was left to show the document at all.
		if (poorDpi == 0 || executor.isShutdown()) {
			return;
		}

		// Submitted rather than scheduled, so matrix changes do not cancel the initial renders.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				renderInitialPages();
			}
		});

		// Order of precedence: the matrix kept by onDestroyView, then a 1-based target page from a
		// link, stored 0-based, then the saved instance state.
		if (bundle.containsKey("matrix")) {
			zoomView.restoreMatrix(bundle.getFloatArray("matrix"), bundle.getFloat("scaleFactor"));
		}
		else if (bundle.containsKey("page")) {
			zoomView.initialPage = bundle.getInt("page") - 1;
		}
		else if (savedInstanceState != null){
			zoomView.restoreMatrix(savedInstanceState.getFloatArray("matrix"), savedInstanceState.getFloat("scaleFactor"));
		}
	}

	/**
	 * Per-page render state, shared between the render thread and the UI thread.
	 */
	private class PageState {
		/**
		 * Set by the render thread before posting its UI update, and cleared by the UI thread when
		 * the swap is done.
		 */
		boolean rendering;
		com.itextpdf.text.Rectangle mediaBox;
		com.itextpdf.text.Rectangle cropBox;
		int rotation = 0;
		/**
		 * 0 before any render, the DPI of the last base render, or -1 after a visible-crop render
		 * or an out-of-memory failure.
		 */
		int renderedDpi = 0;
		int pageNumber = -1;

		/**
		 * poorBitmap is the whole page at poorDpi and fullBitmap the whole page at fullDpi, used
		 * as base layers. focusedBitmap is the visible crop currently shown over them.
		 */
		Bitmap poorBitmap = null;
		Bitmap fullBitmap = null;
		Bitmap focusedBitmap = null;
	}

	/**
	 * Called on the UI thread with the inclusive range of visible pages. cancel(false) leaves a
	 * task that is already running to finish.
	 */
	@Override
	public void onMatrixChanged(Matrix currentMatrix, int focusedPageStart, int focusedPageEnd) {

		if (executor.isShutdown()) {
			Util.log("ExecutorService has been shut down.");
			return;
		}

		for (ScheduledFuture<?> scheduledTask : scheduledTasks) {
			scheduledTask.cancel(false);
		}
		scheduledTasks.clear();

		if (currentMatrix == null) return;

		// A copy is given to the tasks so later zoom changes do not alter it; PageRenderTask
		// compares it with the zoom view's current values to detect stale results.
		Matrix focusedMatrixTotal = new Matrix(currentMatrix);

		// First queue any calls to render a page at the ugly DPI.
		for (int i=0; i<zoomView.getChildCount(); i++) {
			int targetDpi = poorDpi;
			boolean isNeededToDraw = pages[i].renderedDpi == targetDpi;
			boolean isVisible = i >= focusedPageStart && i <= focusedPageEnd;
			// Visible pages are skipped here because their render task below supplies their base
			// layer.
			if (!isVisible && !isNeededToDraw) {
				UnfocusedRenderTask unfocusedRenderTask = new UnfocusedRenderTask(i, targetDpi);
				scheduledTasks.add(executor.schedule(unfocusedRenderTask, renderDelayMs, TimeUnit.MILLISECONDS));
			}
		}

		// Then render the focused portions.
		for (int i = focusedPageStart; i <= focusedPageEnd; i++) {
			PageImageView iv = (PageImageView)zoomView.getChildAt(i);
			// The base layer's bounds: the page's render size scaled by the zoom, with the
			// translation dropped. At zoom 2 a 1080 x 1397 view gives (0, 0, 2160, 2794).
			float[] startRect = { 0, 0, iv.renderWidth, iv.renderHeight};
			float[] renderRect = new float[4];
			focusedMatrixTotal.mapPoints(renderRect, startRect);
			renderRect[2] = renderRect[2] - renderRect[0];
			renderRect[0] = 0f;
			renderRect[3] = renderRect[3] - renderRect[1];
			renderRect[1] = 0f;

			float[] bitmapClipRectTemp = new float[] { 0, iv.getTop(), iv.getRight(), iv.getBottom()};
			float[] mappedPageRect = new float[4];
			focusedMatrixTotal.mapPoints(mappedPageRect, bitmapClipRectTemp);
			// The part of the zoom view that the page covers, clamped to the view's height.
			float[] bitmapClipRect = new float[] { 0, Math.max(0, mappedPageRect[1]), zoomView.getWidth(), Math.min(zoomView.getHeight(), mappedPageRect[3])};

			// Insets from the mapped page edges to the visible band. Example: a page mapped from
			// -500 to 2294 in a 1920 px tall view gives a top inset of 500 and a bottom inset of
			// 374.
			float[] clipRect = new float[] { bitmapClipRect[0] - mappedPageRect[0], bitmapClipRect[1] - mappedPageRect[1], mappedPageRect[2] - bitmapClipRect[2], mappedPageRect[3] - bitmapClipRect[3] };

			PageRenderTask pageRenderTask = new PageRenderTask(i, focusedMatrixTotal, bitmapClipRect, renderRect, clipRect);
			scheduledTasks.add(executor.schedule(pageRenderTask, renderDelayMs, TimeUnit.MILLISECONDS));
		}
	}

	@Override
	public void onSelectionCleared() {
		// We don't care about this for this viewer.
	}

	/**
	 * Matches the tap point against each link's rect from parseLinkRect; the first match is acted
	 * on and the search stops.
	 */
	@Override public void onSingleTap(PointF pointF, int pageNumber) {
		ArrayList<ArrayList<HashMap<String, Object>>> links = protocolSet.content.documents.get(protocolEntry.fileName).links;
		if (links == null) {
			return;
		}
		for (HashMap<String, Object> link : links.get(pageNumber)) {
			String rectString = (String) link.get("rect");

			// The rect includes the crop box's position, so we need to process it in the same way as we do for drawing.
			RectF linkRectPDF = parseLinkRect(rectString, pages[pageNumber]);

			if (linkRectPDF.contains(pointF.x, pointF.y)) {
				if (link.get("targetUID") != null) {
					Integer targetUID = (Integer) link.get("targetUID");

					// A target UID that is not a protocol opens a ChapterFragment for that group;
					// otherwise a new viewer opens at the link's optional target page, pushed on
					// this tab.
					if (protocolSet.content.protocols.get(targetUID) == null) {
						// There's no protocol with this UID, so treat it as a group of protocols and pass it to ChapterFragment.
						Bundle bundle = new Bundle();
						bundle.putInt("group", targetUID);
						ChapterFragment chapterFragment = (ChapterFragment)instantiate(getActivity().getApplicationContext(), ChapterFragment.class.getName(), bundle);
						chapterFragment.setTabTag(tag);
						((TabsFragmentActivity)getActivity()).pushTabFragment(chapterFragment, tag);
					}
					else {
						// Repackage extras and pass it on to this viewer.
						Bundle bundle = new Bundle();
						bundle.putInt("protocol", targetUID);
						if (link.get("targetUIDPage") != null) {
							bundle.putInt("page", (Integer) link.get("targetUIDPage"));
						}
						PdfViewFragment pdfViewFragment = (PdfViewFragment)instantiate(getActivity().getApplicationContext(), PdfViewFragment.class.getName(), bundle);
						pdfViewFragment.setTabTag(tag);
						((TabsFragmentActivity)getActivity()).pushTabFragment(pdfViewFragment, tag);
					}
				}
				else if (link.get("targetURI") != null) {
					Util.openUrl((String)link.get("targetURI"));
				}
				else {
					Util.reportError("Invalid link: " + link.toString());
				}
				break;
			}
		}
	}

	/**
	 * Puts a whole-page base image, or transparency when the target is 0, into an offscreen page's
	 * view. It then frees the page's crop, hands its full bitmap to spareBitmap, and blocks until
	 * the UI thread has done this.
	 */
	private class UnfocusedRenderTask implements Runnable {

		int targetDpi;
		int pageNumber;

		UnfocusedRenderTask(int page, int dpi) {
			targetDpi = dpi;
			pageNumber = page;
		}

		@Override
		public void run() {
			final PageImageView pageImageView = (PageImageView)zoomView.getChildAt(pageNumber);
			final PageState state = pages[pageNumber];

			Util.log("Running unfocused page " + pageNumber + ", renderedDpi = " + state.renderedDpi);
			// Skips pages already at the target, such as when a cancelled and a new task queue the
			// same page.
			if (state.renderedDpi == targetDpi) {
				return;
			}

			final Drawable drawable;

			// Clear the base image at 0 pixels per inch.
			if (targetDpi == 0) {
				drawable = new ColorDrawable(Color.TRANSPARENT);
			}
			else {
				final Bitmap resultBitmap;
				// Reuses the stored poor bitmap instead of rendering again.
				if (targetDpi == poorDpi && state.poorBitmap != null) {
					Util.log("Page " + pageNumber + ": Using renderBitmapPoor");
					resultBitmap = state.poorBitmap;
				}
				else {
					resultBitmap = renderPage(pageNumber, targetDpi);
					if (resultBitmap == null) {
						Util.reportError("Received null bitmap from rendering unfocused. Please report this.");
						return;
					}
					if (targetDpi == poorDpi) {
						state.poorBitmap = resultBitmap;
					}
					else {
						Util.log("Unexpected request for " + targetDpi + " DPI when _poorDpi is " + poorDpi);
					}
				}
				drawable = new BitmapDrawable(getResources(), resultBitmap);
			}

			// The fragment may have been torn down while rendering.
			if (executor.isShutdown()) {
				Util.log("ExecutorService has been shut down.");
				return;
			}

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Util.log("Setting poorDpi " + poorDpi + " drawable for page " + pageNumber);
					// The page view is replaced with a copy that carries the new drawable.
					PageImageView pageImageView2 = new PageImageView(pageImageView);
					pageImageView2.setImageDrawable(drawable);
					zoomView.replacePage(pageImageView2, pageNumber);

					if (state.focusedBitmap != null) {
						Util.log("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", (float) state.focusedBitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");
						state.focusedBitmap.recycle();
						state.focusedBitmap = null;
					}

					// The full bitmap is not recycled but becomes the spare, replacing and
					// recycling any earlier one.
					if (state.fullBitmap != null) {
						if (spareBitmap != null) {
							spareBitmap.recycle();
						}
						Util.log("Recycling page " + pageNumber + " full bitmap to spare");
						spareBitmap = state.fullBitmap;
						state.fullBitmap = null;
					}
					// Clearing to transparency also frees the poor bitmap, then collects.
					if (drawable instanceof ColorDrawable) {
						if (state.poorBitmap != null) {
							state.poorBitmap.recycle();
							state.poorBitmap = null;
						}
						Runtime.getRuntime().gc();
					}

					// Here this is the runnable itself, the same object the worker locks below.
					// The worker holds that lock while posting and releases it only inside wait,
					// so this notify cannot arrive before the worker waits.
					synchronized (this) {
						state.rendering = false;
						notify();
					}
				}
			};

			// Wait until the image has been drawn before we try to render again, since that recycles bitmaps.
			try {
				synchronized (runnable) {
					state.rendering = true;
					Util.getActivity().runOnUiThread(runnable);
					// The loop guards against wakeups before the flag is cleared. On interrupt,
					// such as from shutdownNow, the wait ends early.
					while (state.rendering) {
						runnable.wait();
					}
				}
			}
			catch (InterruptedException ignored) {}

			// Recorded after the handoff, so onMatrixChanged sees the new DPI only once the view
			// shows it.
			state.renderedDpi = targetDpi;
		}
	}

	@Override public void setTabTag(String _tag) {
		tag = _tag;
	}

	/**
	 * Renders a visible page as two layers: a whole-page base and a screen-sized crop at screen
	 * density through the task's matrix. It then hands both to the UI thread.
	 */
	private class PageRenderTask implements Runnable {

		Matrix matrix;
		int pageNumber;
		float[] bitmapClipRect;
		float[] renderRect;
		float[] clipRect;

		PageRenderTask(int pageNum, Matrix currentMatrix, float[] _bitmapClipRect, float[] _renderRect, float[] _clipRect) {
			matrix = currentMatrix;
			pageNumber = pageNum;
			bitmapClipRect = _bitmapClipRect;
			renderRect = _renderRect;
			clipRect = _clipRect;
		}

		@Override
		public void run() {
			Util.log("Page " + pageNumber + " running...");
			final Bitmap focusedBitmap;

			final PageState state = pages[pageNumber];
			final PageImageView pageImageView = (PageImageView)zoomView.getChildAt(pageNumber);

			final BitmapDrawable[] drawables = new BitmapDrawable[2];
			// Shadows the field: the crop is always rendered at screen density, while the base
			// uses the field fullDpi.
			int fullDpi = AppState.getInstance().densityDpi;
			// When both DPIs are equal, renderInitialPages and the branch below store the
			// whole-page bitmap as poorBitmap.
			if (PdfViewFragment.this.fullDpi == poorDpi && state.poorBitmap != null) {
				focusedBitmap = state.poorBitmap;
			}
			else {
				if (state.fullBitmap != null) {
					focusedBitmap = state.fullBitmap;
				}
				else {
					Bitmap tmpBitmap = null;
					try {
						tmpBitmap = renderPage(pageNumber, PdfViewFragment.this.fullDpi);
					}
					catch (OutOfMemoryError ignored) {
						Util.log("Ran out of memory during rendering. Ceasing off-screen rendering.");
						// Out of memory switches offscreen pages to clearing, only once, and ends
						// this task without a base.
						if (poorDpi != 0) {
							poorDpi = 0;

							Util.getActivity().runOnUiThread(() -> queueOffscreenRenders(true));
						}
					}
					if (tmpBitmap == null) {
						return;
					}
					else {
						focusedBitmap = tmpBitmap;
						if (PdfViewFragment.this.fullDpi == poorDpi) {
							state.poorBitmap = focusedBitmap;
						}
						else {
							state.fullBitmap = focusedBitmap;
						}
					}
				}
			}
			drawables[0] = new BitmapDrawable(getResources(), focusedBitmap);

			Bitmap fullResBitmap = null;
			try {
				fullResBitmap = renderPageSafely(pageNumber, fullDpi, matrix);
			}
			catch (OutOfMemoryError ignored) {
				Util.log("Ran out of memory during rendering. Ceasing off-screen rendering.");
				if (poorDpi != 0) {
					poorDpi = 0;

					Util.getActivity().runOnUiThread(() -> queueOffscreenRenders(true));
				}
			}
			// Null means the page scrolled off before rendering, or memory ran out; nothing is
			// shown.
			if (fullResBitmap == null) {
				return;
			}
			else {
				drawables[1] = new BitmapDrawable(getResources(), fullResBitmap);
			}

			// The fragment may have been torn down while rendering.
			if (executor.isShutdown()) {
				Util.log("ExecutorService has been shut down.");
				return;
			}

			final LayerDrawable layerDrawable = new LayerDrawable(drawables);
			Runnable runnable = new Runnable() {
				@Override public void run() {
					// Stretches the base layer to the zoomed page size, with the crop inset to the
					// visible band.
					drawables[0].setBounds((int) renderRect[0], (int) renderRect[1], (int) renderRect[2], (int) renderRect[3]);
					layerDrawable.setLayerInset(1, (int) clipRect[0], (int) clipRect[1], (int) clipRect[2], (int) clipRect[3]);

					float[] currentMatrixForComparison = new float[9];
					matrix.getValues(currentMatrixForComparison);
					boolean currentMatrixSet = Arrays.equals(currentMatrixForComparison, zoomView.getMatrixValues());

					// Applied only if the zoom has not moved since the task was created; a stale
					// crop is recycled, since the newer matrix has its own task queued.
					if (currentMatrixSet) {
						Util.log("Setting drawable for page " + pageNumber + ".");
						pageImageView.setImageDrawable(layerDrawable);
						zoomView.invalidate();
						if (state.focusedBitmap != null) {
							Util.log("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", (float)state.focusedBitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");
							state.focusedBitmap.recycle();
							state.focusedBitmap = null;
						}
						// The previous crop is recycled first and the new one is kept so the next
						// swap can free it.
						state.focusedBitmap = drawables[1].getBitmap();
					}
					else {
						Util.log("Not setting drawable for page " + pageNumber + " due to matrix mismatch.");
						drawables[1].getBitmap().recycle();
					}

					synchronized (this) {
						state.rendering = false;
						notify();
					}
				}
			};

			// Wait until the image has been drawn before we try to render again, since that recycles bitmaps.
			try {
				synchronized (runnable) {
					state.rendering = true;
					Util.getActivity().runOnUiThread(runnable);
					while (state.rendering) {
						runnable.wait();
					}
				}
			}
			catch (InterruptedException ignored) {}

			// -1 makes the page count as not at poorDpi, so when it leaves the screen
			// onMatrixChanged queues a base-only render that frees the crop.
			state.renderedDpi = -1;
		}
	}

	/**
	 * Blocks selecting the tab with a toast when onViewCreated stopped before a protocol was set.
	 */
	@Override public boolean canBeSelected() {
		if (protocolSet == null || protocolEntry == null) {
			Toast.makeText(Util.getContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
