package com.draritia.pppbase;

import android.content.Context;
import android.widget.ImageView;

/**
 * One page of a PDF in ZoomableLinearLayout: the size it is laid out at (renderWidth x
 * renderHeight pixels) and the page's own size in PDF points.
 */
public class PageImageView extends ImageView {
	public int renderWidth;
	public int renderHeight;
	public float pageWidth;
	public float pageHeight;
	public int pageIndex;

	public PageImageView(Context context) {
		super(context);
	}

	/** A fresh view for the same page, to take the place of the given one. */
	public PageImageView(PageImageView other) {
		super(other.getContext());
		renderWidth = other.renderWidth;
		renderHeight = other.renderHeight;
		pageWidth = other.pageWidth;
		pageHeight = other.pageHeight;
		pageIndex = other.pageIndex;
		// The minimum sizes make the new view take the old one's space before it has an image. The
		// image itself is not carried over.
		setMinimumWidth(other.getMinimumWidth());
		setMinimumHeight(other.getMinimumHeight());
	}
}
