package org.soldenex.videomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    @Test
    public void launcherIntentShowsFirstPageWithPolicyMenu() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("org.soldenex.videomp3converter");
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, launcher).setup().get();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.nonSwipeableViewPager)).getCurrentItem());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_policy));
    }
}
