/*
 * End-to-end Robolectric tests. Each one picks a file on page 0, taps start on page 1, runs
 * ConversionProcessService with the captured start intent, and drives the main looper until the
 * service's notifications appear. A real ffmpeg binary on the PATH both creates a short sample
 * video and does the conversion, so these tests take real time, and idleUntil waits up to a
 * minute. State shared across tests is reset in setUp: the static isConversionInProgress flag and
 * FFmpeg's singleton. The checks cover the command string, the progress and result notifications,
 * the page-2 texts for success, failure, stop and unsupported device, and the buttons on the
 * completed page.
 */
package org.soldenex.videomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Pages 1 and 2 with ConversionProcessService: start, convert, stop and the result. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    /**
     * A fresh folder per test holds the input file and the MP3 written beside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ViewPagerActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The phone is an x86 device whose ffmpeg is this machine's: the build puts it in the assets.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        // This static flag is read by both the service and the UI, and an earlier test may have
        // left it true.
        ConversionProcessService.isConversionInProgress = false;
        Context app = RuntimeEnvironment.getApplication();
        // FFmpeg keeps the first context; its debug check clears the application's flags in
        // place, which makes Robolectric take the app for uninstalled.
        int flags = app.getApplicationInfo().flags;
        // Dropping the cached instance makes getInstance below build against this test's
        // application, so the flags saved just before can be restored right after.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        FFmpeg.getInstance(app);
        app.getApplicationInfo().flags = flags;
        // Notifications are read from Robolectric's shadow manager, which keeps them by id.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // setup takes the activity through create, start and resume, so the pager and page 0
        // exist.
        activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
    }

    /** A one second video made with the machine's ffmpeg. */
    private File video() throws Exception {
        File video = new File(folder.getRoot(), "clip.mp4");
        // lavfi generates both inputs: a 64x48 test pattern at 10 frames per second and a sine
        // tone, cut to 1 second by -t; inheritIO shows ffmpeg's errors in the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
                "-f", "lavfi", "-i", "sine", "-t", "1", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        // A non-zero exit fails the test before anything of the app runs.
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    /** Chooses the video and taps start with the permission granted: the service's start intent. */
    private Intent tapStart(File video) {
        // Goes through page 0's real picker flow, so page 1 is filled exactly as after a user's
        // pick.
        PagesTest.pick(activity, activity.findViewById(R.id.buttonChooseVideo), video);
        // With the permission granted, the start button starts the service instead of requesting
        // the permission, as the first test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.fabStart).performClick();
        // Robolectric only records the started service, and the caller decides when to run it.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    private ServiceController<ConversionProcessService> start(File video) {
        // Creates the service and calls onStartCommand with flags 0 and start id 1, using the
        // captured intent.
        return Robolectric.buildService(ConversionProcessService.class, tapStart(video)).create().startCommand(0, 1);
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // ffmpeg runs outside the main looper, so the loop sleeps 20 ms between checks and runs
        // queued main-looper work each time. After 60 000 ms it fails with "timed out".
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void convert(File video) throws Exception {
        start(video);
        // Either result notification ends the wait, so callers check which one arrived.
        idleUntil(() -> notifications.getNotification(ConversionProcessService.SUCCESS_NOTIFICATION_ID) != null
                || notifications.getNotification(ConversionProcessService.FAIL_NOTIFICATION_ID) != null);
    }

    /** Opens the screen as the success notification's content intent does. */
    private ViewPagerActivity openResult() {
        // Replays the intent saved in the success notification's content PendingIntent to open a
        // second activity.
        Intent open = shadowOf(notifications.getNotification(
                ConversionProcessService.SUCCESS_NOTIFICATION_ID).contentIntent).getSavedIntent();
        ViewPagerActivity opened = Robolectric.buildActivity(ViewPagerActivity.class, open).setup().get();
        // idleFor moves the looper clock 100 ms ahead, which also runs delayed posts that idle
        // alone would leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return opened;
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return PagesTest.text(activity, id);
    }

    @Test
    public void startWithoutPermissionAsksAndStartsNothing() throws Exception {
        // An empty file is enough because nothing gets converted, and no permission is granted in
        // this test.
        PagesTest.pick(activity, activity.findViewById(R.id.buttonChooseVideo), folder.newFile("clip.mp4"));
        activity.findViewById(R.id.fabStart).performClick();

        // The permission request is the only effect: no service is started and the pager stays on
        // page 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(1, PagesTest.page(activity));
    }

    @Test
    public void startConvertsToMp3AndShowsProgressAndResult() throws Exception {
        Intent started = tapStart(video());
        // The app's paths are compared with the canonical form of the temp folder, with the
        // trailing separator the fragment adds.
        String dir = folder.getRoot().getCanonicalPath() + "/";
        // The command is one string with "___" between the parts: -y to overwrite, -i with the
        // input, the first entry of conversions_format_values, then the output beside the input
        // with an mp3 extension.
        assertEquals("-y___-i___" + dir + "clip.mp4___" + activity.getResources().getStringArray(
                R.array.conversions_format_values)[0] + "___" + dir + "clip.mp3", started.getStringExtra("command"));
        assertEquals(2, PagesTest.page(activity));
        assertEquals("Converting clip.mp4\nto clip.mp3", text(R.id.thirdTvTitle));
        // The switch is flipped before the service runs, and the later asserts still expect a full
        // success.
        activity.findViewById(R.id.thirdSwitchCompat).performClick();

        // The captured start intent is run only now, after the page-2 checks above.
        ServiceController<ConversionProcessService> service =
                Robolectric.buildService(ConversionProcessService.class, started).create().startCommand(0, 1);
        Notification progress = shadowOf(service.get()).getLastForegroundNotification();
        // While converting, the first action of the foreground notification is Stop.
        assertEquals(activity.getString(R.string.stop), progress.actions[0].title);
        idleUntil(() -> notifications.getNotification(ConversionProcessService.SUCCESS_NOTIFICATION_ID) != null);

        byte[] mp3 = Files.readAllBytes(new File(dir + "clip.mp3").toPath());
        // ffmpeg writes an ID3 tag at the start of the MP3, and the size check rules out a file
        // that holds little more than the tag.
        assertEquals("ID3", new String(mp3, 0, 3));
        assertTrue(mp3.length > 4000);
        assertEquals(activity.getString(R.string.conversion_completed), text(R.id.thirdTvTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thirdTvLog).getVisibility());
        assertFalse(text(R.id.thirdTvLog).isEmpty());
        // The flag is cleared once the conversion ends.
        assertFalse(ConversionProcessService.isConversionInProgress);
    }

    @Test
    public void brokenInputShowsFailedPageAndNotification() throws Exception {
        File broken = folder.newFile("clip.mp4");
        // The text passes page 0's extension check because of its name, but ffmpeg cannot decode
        // it.
        Files.write(broken.toPath(), "not a video".getBytes());
        convert(broken);

        assertNotNull(notifications.getNotification(ConversionProcessService.FAIL_NOTIFICATION_ID));
        assertEquals(activity.getString(R.string.conversion_failed_msg), text(R.id.thirdTvTitle));
        assertEquals(activity.getString(R.string.conversion_failed_check_input), text(R.id.thirdTvSubtitle));
    }

    @Test
    public void ffmpegEndingWithoutOutputShowsFailedPage() throws Exception {
        // ffmpeg prints its banner, then waits on the pipe for its input and dies there.
        File pipe = new File(folder.getRoot().getCanonicalPath(), "clip.mp4");
        // mkfifo makes a named pipe with the video's name, so the extension check passes; a reader
        // blocks on it because nothing ever writes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        start(pipe);
        // Waits until the service marks the conversion as running, then gives ffmpeg half a second
        // to reach the pipe.
        idleUntil(() -> ConversionProcessService.isConversionInProgress);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Kills every process whose command line contains the pipe path, which is the blocked
        // ffmpeg, so it ends with no output. Processes whose command line cannot be read count as
        // an empty string.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(pipe.getPath()))
                .forEach(ProcessHandle::destroyForcibly);
        idleUntil(() -> notifications.getNotification(ConversionProcessService.FAIL_NOTIFICATION_ID) != null);

        assertEquals(activity.getString(R.string.conversion_failed_msg), text(R.id.thirdTvTitle));
    }

    @Test
    public void deviceWithoutFfmpegShowsNotSupportedAndCloses() throws Exception {
        // An ABI for which the build puts no ffmpeg in the assets, so the binary cannot be loaded.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        start(folder.newFile("clip.mp4"));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The text is compared as a literal English string, not as a resource.
        assertEquals("We are sorry, your device is not supported", PagesTest.dialogText(android.R.id.message));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationStopActionKillsFfmpegAndShowsStopped() throws Exception {
        ServiceController<ConversionProcessService> service = start(video());
        idleUntil(() -> ConversionProcessService.isConversionInProgress);

        Notification progress = shadowOf(service.get()).getLastForegroundNotification();
        // Sends the Stop action's saved intent to the same service as a second start command with
        // start id 2, as tapping the action would.
        service.withIntent(shadowOf(progress.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // Gives the process half a second to be killed and its callbacks to be posted before the
        // looper runs them.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.get().ffmpeg.isFFmpegCommandRunning());
        assertFalse(ConversionProcessService.isConversionInProgress);
        assertEquals(activity.getString(R.string.conversion_stopped), text(R.id.thirdTvTitle));
        // No success notification is posted after a stop.
        assertNull(notifications.getNotification(ConversionProcessService.SUCCESS_NOTIFICATION_ID));
    }

    @Test
    public void cancelButtonAndBackWhileConvertingSendStop() {
        // Pretends a conversion is running without starting one, so only the UI's reaction is
        // tested.
        ConversionProcessService.isConversionInProgress = true;
        // Called directly to show page 2, as page 1's confirmation does.
        activity.onSecondConfirm();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.thirdFabCancel).performClick();
        assertEquals(activity.getString(R.string.are_sure_to_terminate), PagesTest.dialogText(android.R.id.message));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Cancel while converting starts the service with a "stop" extra and closes the screen.
        assertTrue(shadowOf(activity.getApplication()).getNextStartedService().hasExtra("stop"));
        assertTrue(activity.isFinishing());

        // The quit-or-close dialog is opened with back on page 2 of a second activity; its
        // negative button closes the screen but sends no stop.
        ViewPagerActivity other = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        ((ViewPager) other.findViewById(R.id.nonSwipeableViewPager)).setCurrentItem(2);
        other.onBackPressed();
        assertEquals(other.getString(R.string.quit_or_close_msg), PagesTest.dialogText(android.R.id.message));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(other.isFinishing());
    }

    @Test
    public void completedPagePlaysSharesRatesAndGoesBack() throws Exception {
        convert(video());
        String mp3 = folder.getRoot().getCanonicalPath() + "/clip.mp3";

        activity.findViewById(R.id.thirdFabPlay).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(new File(mp3)), play.getData());
        activity.findViewById(R.id.thirdFabShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mp3, share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());

        // The rate button is visible on this completed page but gone on the screen reopened from
        // the notification.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thirdButtonRateUs).getVisibility());
        activity.findViewById(R.id.thirdButtonRateUs).performClick();
        // The store URI carries the app's package name.
        assertEquals("market://details?id=org.soldenex.videomp3converter",
                shadowOf(activity).getNextStartedActivity().getDataString());
        ViewPagerActivity later = openResult();
        assertEquals(View.GONE, later.findViewById(R.id.thirdButtonRateUs).getVisibility());

        // Back from the completed page finishes this activity and starts a fresh
        // ViewPagerActivity.
        activity.findViewById(R.id.thirdFabBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(ViewPagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultNotificationClearsNotificationsAndOpensPageTwo() throws Exception {
        convert(video());
        // The first action of the success notification plays the MP3 by its file URI.
        Intent play = shadowOf(notifications.getNotification(
                ConversionProcessService.SUCCESS_NOTIFICATION_ID).actions[0].actionIntent).getSavedIntent();
        assertEquals(Uri.fromFile(new File(folder.getRoot().getCanonicalPath(), "clip.mp3")), play.getData());
        ViewPagerActivity opened = openResult();

        // Opening the result removes every notification, and the new screen starts on page 2 with
        // the completed title.
        assertEquals(0, notifications.size());
        assertEquals(2, PagesTest.page(opened));
        assertEquals(opened.getString(R.string.conversion_completed), PagesTest.text(opened, R.id.thirdTvTitle));
    }
}
