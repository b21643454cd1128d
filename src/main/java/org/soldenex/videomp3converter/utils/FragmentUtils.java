/*
 * Finds a fragment a ViewPager's adapter added by rebuilding its tag from the pager's view id and
 * page position.
 */
package org.soldenex.videomp3converter.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {

    public static Fragment getViewPagerFragmentByTag(final FragmentManager fragmentManager, final int viewPagerId, final int position) {

        // Tag format FragmentPagerAdapter assigns to the fragments it adds
        final String tag = "android:switcher:" + viewPagerId + ":" + position;
        // Gives null when no fragment has this tag, such as a page never created.
        return fragmentManager.findFragmentByTag(tag);
    }
}
