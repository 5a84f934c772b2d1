package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical column of PageImageViews that is pinch-zoomed and panned as a whole through one
 * Matrix, applied when the pages are drawn. Each page keeps its render size; the listener hears of
 * every change of the matrix with the pages then in view, and of single taps in page coordinates.
 */
public class ZoomableLinearLayout extends LinearLayout {

	public interface MatrixChangeListener {
		void onMatrixChanged(Matrix matrix, int firstVisiblePage, int lastVisiblePage);

		void onSelectionCleared();
	}

	public interface SingleTapListener {
		/**
		 * @param pagePoint the tap in PDF points from the page's left and bottom edges, the space
		 *                  of the link rects
		 */
		void onSingleTap(PointF pagePoint, int page);
	}

	private static final float MAX_SCALE = 5f;

	/** The page (0-based) scrolled to the top at the first layout. */
	public int initialPage = 0;

	private final Matrix matrix = new Matrix();
	private float scaleFactor = 1f;
	private boolean laidOut = false;
	private MatrixChangeListener matrixChangeListener;
	private SingleTapListener singleTapListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomableLinearLayout(Context context) {
		this(context, null);
	}

	public ZoomableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale is kept within 1 to MAX_SCALE. The factor passed on is relative to the
				// current scale, because postScale multiplies. From 4 with a pinch of 1.5, the new
				// scale is min(5, 6) = 5 and the factor is 1.25.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scaleFactor * detector.getScaleFactor()));
				float factor = newScale / scaleFactor;
				// scaleFactor must keep matching the matrix's scale. restoreMatrix and
				// getScaleFactor carry it across a save.
				scaleFactor = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				onMatrixUpdated();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A pinch also moves the fingers' midpoint. Scrolling during it would pan on top
				// of the focus-point scaling.
				if (scaleDetector.isInProgress())
					return false;
				// The distances are the previous position minus the current one, so they are
				// negated to move the content with the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				onMatrixUpdated();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setOnMatrixChangedListener(MatrixChangeListener listener) {
		matrixChangeListener = listener;
	}

	public void setOnSingleTapListener(SingleTapListener listener) {
		singleTapListener = listener;
	}

	public void restoreMatrix(float[] values, float scale) {
		matrix.setValues(values);
		scaleFactor = scale;
		// Before layout the view and pages have zero size. Clamping then would reset the restored
		// translation to 0, so the first layout clamps and reports instead.
		if (laidOut)
			onMatrixUpdated();
	}

	public float[] getMatrixValues() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void replacePage(PageImageView view, int index) {
		removeViewAt(index);
		addView(view, index);
	}

	/** Redraws and reports the matrix again, so the pages in view are rendered anew. */
	public void refresh() {
		// May be called from a render thread.
		post(() -> {
			invalidate();
			notifyMatrixChanged();
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every page is laid out at its render size, however far the column reaches past the view.
		int contentHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			PageImageView page = (PageImageView) getChildAt(i);
			page.measure(MeasureSpec.makeMeasureSpec(page.renderWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(page.renderHeight, MeasureSpec.EXACTLY));
			contentHeight += page.renderHeight;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!laidOut) {
			laidOut = true;
			// laidOut is set first, so this jump happens once only. Page 0 and out-of-range pages
			// need none. The top is multiplied by the scale because postTranslate works in view
			// pixels: a page top of 2400 at scale 2 gives -4800.
			if (initialPage > 0 && initialPage < getChildCount())
				matrix.postTranslate(0, -getChildAt(initialPage).getTop() * scaleFactor);
		}
		// Only a new size is reported; pages replaced by the renderer leave the matrix as it is.
		if (changed)
			onMatrixUpdated();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// save and restore keep the matrix from reaching anything drawn after the children.
		// Touches are not transformed for the children, which is why onTap maps them by hand.
		canvas.save();
		canvas.concat(matrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to both detectors, scale first, so onScroll sees isInProgress for the
		// same event.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Claiming every event keeps the rest of each gesture coming here.
		return true;
	}

	private void onMatrixUpdated() {
		clampMatrix();
		invalidate();
		notifyMatrixChanged();
	}

	/** Keeps the pages covering the view: no zooming out past the view's width, no panning past an edge. */
	private void clampMatrix() {
		float contentWidth = 0, contentHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			// The sizes are in unscaled layout pixels and are multiplied by the matrix scale
			// below.
			contentWidth = Math.max(contentWidth, getChildAt(i).getRight());
			contentHeight = Math.max(contentHeight, getChildAt(i).getBottom());
		}
		float[] values = getMatrixValues();
		// When the scaled content is no wider than the view, minX is 0 and the translation is
		// pinned there. For a view 1080 wide, content 1080 wide and scale 2, minX is -1080, so the
		// translation stays within -1080 to 0.
		float minX = Math.min(0, getWidth() - contentWidth * values[Matrix.MSCALE_X]);
		float minY = Math.min(0, getHeight() - contentHeight * values[Matrix.MSCALE_Y]);
		values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
		values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
		matrix.setValues(values);
	}

	private void notifyMatrixChanged() {
		if (matrixChangeListener == null)
			return;

		// The view's top and bottom in the column's own coordinates
		float[] values = getMatrixValues();
		// This inverts y' = scale * y + trans. With trans -3000, scale 2 and height 1600, the view
		// shows 1500 to 2300.
		float top = -values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y];
		float bottom = (getHeight() - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y];
		int first = -1, last = -1;
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			// The comparisons are strict, so a page that only touches the view's edge is not
			// counted as visible.
			if (page.getBottom() > top && page.getTop() < bottom) {
				if (first < 0)
					first = i;
				last = i;
			}
		}
		// With no page in view, or no pages at all, nothing is reported.
		if (first >= 0)
			matrixChangeListener.onMatrixChanged(new Matrix(matrix), first, last);
	}

	private void onTap(float x, float y) {
		// A tap clears any selection.
		if (matrixChangeListener != null)
			matrixChangeListener.onSelectionCleared();
		if (singleTapListener == null)
			return;

		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] point = { x, y };
		inverse.mapPoints(point);
		for (int i = 0; i < getChildCount(); i++) {
			PageImageView page = (PageImageView) getChildAt(i);
			// The right and bottom bounds are excluded, so a tap on the line between two pages
			// goes to only one of them.
			if (point[0] >= page.getLeft() && point[0] < page.getRight() && point[1] >= page.getTop() && point[1] < page.getBottom()) {
				// PDF points have their origin at the page's bottom left.
				float pageX = (point[0] - page.getLeft()) * page.pageWidth / page.renderWidth;
				// y is flipped: 396 px below the top of a 1584 px render of a 792 point page gives
				// 792 - 198 = 594.
				float pageY = page.pageHeight - (point[1] - page.getTop()) * page.pageHeight / page.renderHeight;
				singleTapListener.onSingleTap(new PointF(pageX, pageY), page.pageIndex);
				return;
			}
		}
	}
}
