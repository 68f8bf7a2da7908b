package com.dalnetor.tumi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This layout manager extends the <code>GridLayoutManager</code> and
 * dynamically calculates the <code>spanCount</code> variable depending on the available width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	/** The column count given to the constructor; each calculation starts from it. */
	protected final int columns;
	/**
	 * This is a weak reference so the manager does not keep a detached view alive. It is cleared
	 * on detach, and calculateSpanCount then returns the given columns.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		/**
		 * Recalculates the span count once the view has been laid out
		 */
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself so it runs only once. The older method name is the
				// only one available before API 16.
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) this.recyclerView.getLayoutManager())
					.setSpanCount(calculateSpanCount(columns));
		}
	}

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.columns = columns;
		recyclerViewRef = new WeakReference<>(null);
	}

	protected final int calculateSpanCount(int columns) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) return columns;
		else if (recyclerView.getWidth() == 0) {
			// View has not been layed out yet, wait
			recyclerView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return columns;
		} else {
			final Context context = recyclerView.getContext();
			if (ScreenUtils.useAdaptiveColumns(context)) {
				// Try up to 9 column counts starting at columns and pick the one whose
				// column width is closest to the reference width
				final int recyclerViewWidth = recyclerView.getWidth();
				// A columns value of 0 throws ArithmeticException here. Example: reference width
				// 1200 with 3 columns gives a target of 400. A width of 1600 tries 533 (diff 133),
				// then 400 (diff 0), then 320 (diff 80, so the loop stops), and picks 4.
				final int maxColumnWidth = ScreenUtils.getReferenceWidth(context) / columns;
				int closestColumns = columns;
				int minimumDiff = Integer.MAX_VALUE;
				int previousDiff = Integer.MAX_VALUE;
				for (int c = columns; c < columns + 9; c++) {
					final int thisColumnWidth = recyclerViewWidth / c;
					final int diff = Math.abs(thisColumnWidth - maxColumnWidth);
					if (diff < minimumDiff) {
						closestColumns = c;
						minimumDiff = diff;
						previousDiff = diff;
					} else if (diff > previousDiff) break;
				}
				return closestColumns;
			} else {
				return columns;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// Each attach starts again from the given columns, so a narrower view can lower the count.
		setSpanCount(calculateSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

}
