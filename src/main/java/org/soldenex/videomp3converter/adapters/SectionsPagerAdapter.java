/*
 * Creates each pager page from its position, and FragmentPagerAdapter calls getItem only when no
 * fragment with that position's tag exists yet. Page 1 is the only page that gets an argument.
 */
package org.soldenex.videomp3converter.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.soldenex.videomp3converter.fragments.FirstFragment;
import org.soldenex.videomp3converter.fragments.SecondFragment;
import org.soldenex.videomp3converter.fragments.ThirdFragment;

/**
 * The three pages: 0 chooses the video, 1 prepares the conversion, 2 shows it. The item id is the
 * position, so FragmentUtils finds each page by its tag.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return FirstFragment.newInstance();
            case 1:
                // The position passed here is always 1.
                return SecondFragment.newInstance(position);
            // Any position other than 0 or 1 gives a ThirdFragment; getCount keeps the pager to
            // positions 0 to 2.
            default:
                return ThirdFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem, because a higher count would only add more
        // ThirdFragment pages.
        return 3;
    }
}
