/*
 * Grid layout manager that, before laying out children, can recompute its span count by dividing
 * the available width (or height when the orientation is horizontal) by a fixed column width, then
 * lets GridLayoutManager lay out as usual.
 */
package eu.dallevo.android.mpv.util;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private boolean spanUpdatePending;


    protected AutoFitGridLayoutManager() {
        super(null, 1);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if(spanUpdatePending && columnWidth > 0) {
            int totalWidth;
            int padding;
            if(getOrientation() == VERTICAL) {
                totalWidth = getWidth() - getPaddingRight();
                padding = getPaddingLeft();
            } else {
                totalWidth = getHeight() - getPaddingBottom();
                padding = getPaddingTop();
            }
            // Keeps at least one span even when a column is wider than the space. For example,
            // width 1080, padding 24 on each side and column 300 give (1056 - 24) / 300 = 3.
            int spanCount = Math.max(1, (totalWidth - padding) / columnWidth);
            setSpanCount(spanCount);
            spanUpdatePending = false;
        }
        super.onLayoutChildren(recycler, state);
    }


}
