/*
 * A GridView that reports scroll direction. Its own OnScrollListener is installed at construction
 * through the superclass setter, while the public setOnScrollListener only stores the caller's
 * listener, and the internal listener forwards every event to it. When a ScrollDetectListener is
 * set, each onScroll also compares the first visible child with the previous event to report up or
 * down.
 */
package com.norsalix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

public class ServiceGridView extends GridView {

    private OnScrollListener scrollListener;
    private ScrollDetectListener detectScrollListener;

    public ServiceGridView(Context context) {
        super(context);
        initialize(context, null, null);
    }

    public ServiceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, null);
    }

    public ServiceGridView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    /**
     * Every constructor ends here, so the internal scroll listener is in place before any caller
     * can set its own.
     */
    private void initialize(final Context context, final AttributeSet attrs,
                            final Integer defStyle) {
        // Set Scroll Direction Detect
        setupScrollDetection();
    }
    private void setupScrollDetection() {
        // Overrides default listener
        super.setOnScrollListener(new OnScrollListener() {
            // Top of the first child and first visible position from the previous direction check;
            // both start at 0.
            private int lastTop;
            private int lastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem,
                            visibleItemCount, totalItemCount);
                }
                if (detectScrollListener != null)
                    detectScroll(view, firstVisibleItem);

            }
            private void detectScroll(AbsListView view, int firstVisibleItem) {
                View firstChild = view.getChildAt(0);
                int top = (firstChild == null) ? 0 : firstChild.getTop();

                // With the same first item, the pixel offsets decide: a top going from -40 to -10
                // means the content moved down and is reported as onScrollUp, and equal tops
                // report nothing. When the first item changes, only the index counts, so 3 then 5
                // gives onScrollDown.
                if (firstVisibleItem == lastFirstVisibleItem) {
                    if (top > lastTop) {
                        detectScrollListener.onScrollUp();
                    } else if (top < lastTop) {
                        detectScrollListener.onScrollDown();
                    }

                } else {
                    if (firstVisibleItem < lastFirstVisibleItem) {
                        detectScrollListener.onScrollUp();
                    } else {
                        detectScrollListener.onScrollDown();
                    }

                }
                lastTop = top;
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    /**
     * Just set the internal reference, don't actually call the super method
     */
    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Direction callbacks start only once this is non-null, and the stored top and position are
     * updated only while it is set.
     */
    public void setOnDetectScrollListener(final ScrollDetectListener listener){
        detectScrollListener = listener;
    }

}
