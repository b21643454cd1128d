/*
 * Robolectric tests that start ViewPagerActivity from different intents and check which pager page
 * it shows, the names it fills in, its policy menu and how Back behaves on each page. Every test
 * goes through launch, which takes the activity through its whole startup and then runs the main
 * looper for a second, so that work posted during startup has run before anything is asserted.
 * Page numbers and view texts are read through PagesTest helpers. Duration metadata for a video
 * URI is registered with ShadowMediaMetadataRetriever before launch, because a video without it is
 * not accepted.
 */
package org.soldenex.videomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    private ViewPagerActivity launch(Intent intent) {
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // In Robolectric's paused looper mode, posted tasks wait until the clock is advanced.
        // idleFor moves it on by one second and runs everything due by then, such as the stub ads'
        // Handler posts; without this, those tasks would still be queued when the assertions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void launcherIntentShowsFirstPageWithPolicyMenu() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.soldenex.videomp3converter");
        // The manifest's launcher entry must resolve to ViewPagerActivity, or the rest of this
        // test would exercise the wrong screen.
        assertEquals(ViewPagerActivity.class.getName(), launcher.getComponent().getClassName());
        ViewPagerActivity activity = launch(launcher);

        assertEquals(0, PagesTest.page(activity));
        assertNotNull(activity.getSupportActionBar());
        // The menu item can be found only because setup() has already built the options menu.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_policy));
    }

    @Test
    public void videoFromAnotherAppOpensSecondPage() {
        // The path is percent-encoded, so the expected names below also check decoding:
        // "my%20clip%20%231.mp4" must appear as "my clip #1.mp4".
        Uri video = Uri.parse("file:///sdcard/Movies/my%20clip%20%231.mp4");
        // The duration is stored under the DataSource that the shadow retriever derives from this
        // same URI. Leaving it out makes the file unreadable, and the activity then stays on page
        // 0, as the next test shows with broken.mp4.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4");
        assertEquals(ViewPagerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        ViewPagerActivity activity = launch(view);

        assertEquals(1, PagesTest.page(activity));
        assertEquals("my clip #1.mp4", PagesTest.text(activity, R.id.tvInputFileName));
        assertEquals("/sdcard/Movies/", PagesTest.text(activity, R.id.tvInputFilePath));
        // The output keeps the input folder and name, and only the extension changes from .mp4 to
        // .mp3.
        assertEquals("my clip #1.mp3", PagesTest.text(activity, R.id.tvOutputFileName));
        assertEquals("/sdcard/Movies/", PagesTest.text(activity, R.id.tvOutputFilePath));
    }

    @Test
    public void unsupportedOrUnreadableFileFromAnotherAppStaysOnFirstPage() {
        // No metadata is registered for either URI in this test, so both launches are expected to
        // be refused.
        ViewPagerActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/notes.pdf")));

        assertEquals(0, PagesTest.page(activity));
        // dialogText reads the title view of the alert dialog the activity shows when it refuses
        // the file.
        assertEquals(activity.getString(R.string.file_not_supported_title), PagesTest.dialogText(R.id.alertTitle));
        // A video without duration metadata cannot be prepared.
        assertEquals(0, PagesTest.page(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/broken.mp4")))));
    }

    @Test
    public void policyItemOpensBrowser() {
        ViewPagerActivity activity = launch(new Intent());
        shadowOf(activity).clickMenuItem(R.id.menu_item_policy);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme prefix is checked, so changing the policy address does not break this
        // test.
        assertTrue(browser.getDataString().startsWith("http://"));
    }

    @Test
    public void backStepsThroughPages() {
        ViewPagerActivity activity = launch(new Intent());
        ViewPager pager = activity.findViewById(R.id.nonSwipeableViewPager);
        // Back on page 1 returns to page 0 without finishing. A second Back on page 0 then
        // finishes the activity.
        pager.setCurrentItem(1);
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        ViewPagerActivity idle = launch(new Intent());
        ((ViewPager) idle.findViewById(R.id.nonSwipeableViewPager)).setCurrentItem(2);
        // Back on page 2 behaves differently: it finishes this activity and starts a fresh
        // ViewPagerActivity, which the next assertion identifies by class name.
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
        assertEquals(ViewPagerActivity.class.getName(),
                shadowOf(idle).getNextStartedActivity().getComponent().getClassName());
    }
}
