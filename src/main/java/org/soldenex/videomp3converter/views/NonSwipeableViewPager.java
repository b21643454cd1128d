/*
 * Returning false from both touch hooks means the pager neither takes touches away from its pages
 * nor scrolls itself; pages change only through setCurrentItem.
 */
package org.soldenex.videomp3converter.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that ignores touches: only the code moves between pages.
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * The inflater calls this two-argument constructor for the XML tag.
     */
    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
