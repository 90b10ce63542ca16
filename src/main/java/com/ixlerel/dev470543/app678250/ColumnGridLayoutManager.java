/*
 * A GridLayoutManager that, once attached to a RecyclerView, may raise its column count above the
 * count given at construction. The new count makes column widths on the actual view close to the
 * width the base count gives on the full screen. The view is held weakly and cleared on detach. If
 * the view has no width yet, a one-shot global layout listener repeats the calculation after
 * layout.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	/**
	 * Base count from the constructor. setSpanCount changes only the superclass value, so every
	 * recalculation starts again from this base.
	 */
	protected int spanCount;
		
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);				
		this.spanCount = spanCount;
	}
	/**
	 * Returns the base count when no view is attached, when the view has no width yet, or when
	 * adaptive columns are off. Otherwise it picks, from the base count up to base+8, the count
	 * whose column width in dp is nearest the target, and never returns fewer than the base.
	 */
	protected final int computeSpanCount(int _spanCount){
		RecyclerView recycler = recyclerRef.get();
		if(recycler == null){
			return _spanCount;
		}
		if(recycler.getWidth() == 0){
			recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
			return _spanCount;
		}
		Context ctx = recycler.getContext();
		if(DisplayUtils.useAdaptiveColumns(ctx)){
			// Pixels divided by density give dp, truncated toward zero.
			int widthDp = (int) (recycler.getWidth() / ctx.getResources().getDisplayMetrics().density);
			int screenWidthDp = DisplayUtils.getScreenWidthDp(ctx);
			// Example: base 2, screen 400, so the target is 200. With a width of 1080 dp, counts 2..6
			// gives 540, 360, 270, 216 and 180, with diffs 340, 160, 70, 16 and 20. The rise at
			// count 6 stops the loop and returns 5.
			int avgColWidthDp = screenWidthDp / _spanCount;
			
			int widthDiff, minDiff = Integer.MAX_VALUE;
			int prevDiff = Integer.MAX_VALUE;
			int bestSpanCount = _spanCount;

			// Try up to 8 extra columns, stop once the mismatch starts growing again
			for (int step = 0; step < 9; step++) {
			    int candidateSpanCount = _spanCount + step;
			    int colWidth = widthDp / candidateSpanCount;			    
			    widthDiff = Math.abs(colWidth - avgColWidthDp);

			    // A tie keeps the smaller count. The loop stops only when the gap grows from one
			    // step to the next, not when it stays flat.
			    if (widthDiff < minDiff) {
			        minDiff = widthDiff;
			        bestSpanCount = candidateSpanCount;
			    } else if (widthDiff > prevDiff) {
			        break; 
			    }
			    prevDiff = widthDiff;
			}
			return bestSpanCount;						
		}
		else{
			return _spanCount;
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		// recyclerRef must be set first, since computeSpanCount reads it. The count given at
		// construction serves as the base.
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {		
		super.onDetachedFromWindow(view, recycler);
		// With the reference cleared, computeSpanCount returns the base count until the next
		// attach.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}
	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView view){
			this.recyclerView = view;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Removes itself first so it runs only once; if the width is still 0, computeSpanCount
			// registers a new listener.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}

}
