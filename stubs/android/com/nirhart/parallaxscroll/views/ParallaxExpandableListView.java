/*
 * Stand-in for the parallax-scroll library's ParallaxExpandableListView, which no registry serves:
 * an ExpandableListView whose parallaxed header moves at half the rate the list scrolls.
 */
package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

public class ParallaxExpandableListView extends ExpandableListView {

    private View mParallaxedHeader;

    public ParallaxExpandableListView(Context context) {
        this(context, null);
    }

    public ParallaxExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public ParallaxExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While the header is on screen its top goes negative as the list scrolls;
                // moving it back by half of that makes it scroll at half the list's rate.
                if (mParallaxedHeader != null && firstVisibleItem == 0) {
                    mParallaxedHeader.setTranslationY(-mParallaxedHeader.getTop() / 2f);
                }
            }
        });
    }

    public void addParallaxedHeaderView(View v) {
        addHeaderView(v);
        mParallaxedHeader = v;
    }
}
