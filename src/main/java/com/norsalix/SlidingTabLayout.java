/*
 * Builds one tab per ViewPager page and keeps an underline on the selected tab. setViewPager
 * inflates the tabs into the inner TabStrip and makes each tap call setCurrentItem. It also adds a
 * page-change listener that updates TabStrip.selected, redraws the strip and forwards every event
 * to the listener set with setOnPageChangeListener. setCustomTabView, and setDistributeEvenly when
 * wanted, must be called before setViewPager, and the pager must already have its adapter, because
 * the tabs are built there.
 */
package com.norsalix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager, one per page, titled with the adapter's page titles. A tap
 * selects the page; the selected tab is underlined in the indicator colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    /**
     * Optional, and may be set before or after setViewPager, because the forwarding listener reads
     * it on each event.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width so that evenly distributed tabs fill it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, and the same paint draws the underline for every tab.
        tabStrip.paint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Old tabs are removed, so a second call rebuilds the strip for the new pager.
        tabStrip.removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tab.findViewById(tabViewTextViewId)).setText(viewPager.getAdapter().getPageTitle(i));
            if (distributeEvenly) {
                // A width of 0 with weight 1 gives every tab an equal share; for example, 2 tabs
                // on a 720px strip get 360px each.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The underline moves only on selection, so it jumps when a page is chosen rather
                // than following the swipe.
                tabStrip.selected = position;
                tabStrip.invalidate();
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    private static class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        /**
         * Starts at 0, so the first tab is underlined until another page is selected.
         */
        private int selected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default when it has no background; this turns drawing
            // on so the underline appears.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // getChildAt returns null for an index with no tab, such as before any tabs are added,
            // and then nothing is drawn.
            View tab = getChildAt(selected);
            if (tab != null) {
                // Converts three density-independent pixels to screen pixels, for example 6 at
                // density 2.0. The bar is drawn along the strip's bottom edge, between the tab's
                // left and right edges.
                int thickness = (int) (3 * getResources().getDisplayMetrics().density);
                canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
            }
        }
    }
}
