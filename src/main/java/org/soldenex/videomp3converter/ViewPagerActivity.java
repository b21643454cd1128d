/*
 * Drives a three-page pager whose pages change through the fragment callbacks, the edit-output
 * dialog's callback, local broadcasts and the back button. A VideoConversion reaches page 1
 * (SecondFragment) from an ACTION_VIEW intent or from the edit dialog. It reaches page 2
 * (ThirdFragment) from a notification-launched intent or from progress broadcasts. The inner
 * receiver listens from onCreate until onDestroy. An interstitial ad is loaded at creation and
 * shown when the second page confirms. A public static flag records whether the activity is
 * between onResume and onPause.
 */
package org.soldenex.videomp3converter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.mopub.mobileads.MoPubInterstitial;

import java.io.IOException;

import org.soldenex.videomp3converter.adapters.SectionsPagerAdapter;
import org.soldenex.videomp3converter.callbacks.FragmentCallbacks;
import org.soldenex.videomp3converter.dialogs.ModifyOutputDialogFragment;
import org.soldenex.videomp3converter.entities.VideoConversion;
import org.soldenex.videomp3converter.fragments.SecondFragment;
import org.soldenex.videomp3converter.fragments.ThirdFragment;
import org.soldenex.videomp3converter.utils.FileUtils;
import org.soldenex.videomp3converter.utils.FragmentUtils;

public class ViewPagerActivity extends AppCompatActivity implements FragmentCallbacks.OnFirstFragmentListener, FragmentCallbacks.OnSecondFragmentListener, FragmentCallbacks.OnThirdFragmentListener, ModifyOutputDialogFragment.OnModifyInputAndOutputListener {

    /**
     * True only between onResume and onPause; because it is static, all instances of this activity
     * share one value.
     */
    public static boolean IS_RESUMED;
    private ViewPager mViewPager;
    private MoPubInterstitial mInterstitial;
    /**
     * Kept in a field so that onDestroy can unregister the same object that onCreate registered.
     */
    private ConversionProgressReceiver receiver;

    /**
     * Handles the two actions added in registerResponseReceiver. A progress update moves to page 2
     * and passes the VideoConversion from the "conversion" extra to ThirdFragment. An
     * unsupported-device notice shows a dialog that finishes the activity.
     */
    public class ConversionProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                if (intent.getAction().equals(Constants.ACTION_CONVERSION_PROGRESS)) {
                    // The progress page is selected first, and then its fragment is found by its
                    // pager tag for position 2 and given the new state.
                    mViewPager.setCurrentItem(2);
                    VideoConversion c = (VideoConversion) intent.getSerializableExtra("conversion");
                    ((ThirdFragment) FragmentUtils.getViewPagerFragmentByTag(getSupportFragmentManager(), R.id.nonSwipeableViewPager, 2)).setVideoConversion(c);
                } else if (intent.getAction().equals(Constants.ACTION_DEVICE_NOT_SUPPORTED)) {
                    showUnsupportedExceptionDialog();
                }
            }
        }
    }


    /**
     * Supplies the pager's pages; onCreate creates it from the support fragment manager.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Creates an interstitial for the ad unit id in resources and starts loading it. It is called
     * once, from onCreate, so onSecondConfirm can show it only if loading has finished by then.
     */
    private void fetchInterstitial() {
        mInterstitial = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_id));
        mInterstitial.load();
    }

    /**
     * Shows the ad only if it has finished loading. Otherwise nothing happens and no later attempt
     * is made.
     */
    private void showInterstitial() {
        if (mInterstitial.isReady()) {
            mInterstitial.show();
        }
    }


    /**
     * Starts over with a fresh pager on page 0. The current instance finishes, and its onDestroy
     * unregisters its receiver and frees its ad.
     */
    private void restartActivity() {
        finish();
        startActivity(new Intent(this, ViewPagerActivity.class));
    }

    /**
     * Used when back is pressed on page 2 while a conversion runs. The positive choice stops the
     * conversion if one is still running and then restarts. The negative choice only closes this
     * screen.
     */
    private void showAskQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.quit_or_close_msg))
                .setPositiveButton(
                        getString(R.string.quit_conversion), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (ConversionProcessService.isConversionInProgress) {
                                    // The stop request goes to the same service as a start command
                                    // that carries a "stop" extra set to true.
                                    Intent stopIntent = new Intent(ViewPagerActivity.this, ConversionProcessService.class);
                                    stopIntent.putExtra("stop", true);
                                    startService(stopIntent);
                                }
                                restartActivity();
                            }
                        }
                ).setNegativeButton(
                getString(R.string.close_screen), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes without contacting the service, so the conversion keeps
                        // running.
                        ViewPagerActivity.this.finish();
                    }
                }
        );
        // Create the AlertDialog object and show it
        builder.create().show();
    }


    /**
     * Handles an ACTION_VIEW intent that has a data URI. Returns true whenever such an intent is
     * present, even when the file is rejected or cannot be read, so onCreate then skips the
     * notification extras.
     */
    private boolean handleExternalIntentIfNeeded() {
        String action = getIntent().getAction();
        Uri uri = getIntent().getData();
        if (action != null && action.equals(Intent.ACTION_VIEW) && uri != null) {

            try {
                    String extension = uri.toString().substring(uri.toString().lastIndexOf(".") + 1, uri.toString().length());

                    boolean extensionSupported = FileUtils.isExtensionSupported(extension);
                    if (!extensionSupported) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.file_not_supported_title))
                                .setMessage(getString(R.string.file_not_supported_msg))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        // Create the AlertDialog object and show it
                        builder.create().show();
                        return true;
                    }
                    // The duration is read in milliseconds from the file's metadata. If it is
                    // missing, Long.parseLong throws, the RuntimeException catch handles it, and
                    // no conversion is handed to page 1.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(this, uri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    long timeInmillisec = Long.parseLong(time);
                    final VideoConversion videoConversion = new VideoConversion();
                    // The folder is the path with the file name removed, e.g.
                    // "/sdcard/Movies/clip.mp4" gives "/sdcard/Movies/". getPath and
                    // getLastPathSegment decode each part, e.g. "My%20Clip.mp4" gives "My Clip.mp4".
                    String folder = uri.getPath().substring(0, uri.getPath().lastIndexOf(uri.getLastPathSegment()));
                    videoConversion.setInputPath(folder);
                    videoConversion.setInputName(uri.getLastPathSegment());
                    videoConversion.setDuration(timeInmillisec);
                    videoConversion.setOutputPath(folder);
                    // Keeps the input name up to and including its last dot and swaps in the new
                    // extension, e.g. "clip.mp4" with extension "mp4" gives "clip.mp3".
                    videoConversion.setOutputName(uri.getLastPathSegment().substring(0,
                            uri.getLastPathSegment().length() - extension.length()) + "mp3");

                    // Wait for the pager fragments before handing over the conversion
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread 800 ms after onCreate: it shows page 1 and
                            // then gives its fragment the conversion captured in the final local.
                            mViewPager.setCurrentItem(1);
                            ((SecondFragment) FragmentUtils.getViewPagerFragmentByTag(getSupportFragmentManager(), R.id.nonSwipeableViewPager, 1))
                                    .setVideoConversion(videoConversion);
                        }
                    }, 800);

            } catch (IOException | RuntimeException e) {
                // An unreadable file or one without a duration
                e.printStackTrace();
            }

            // Returned even when the file cannot be read, so the notification extras are never read
            // for a VIEW intent.
            return true;
        }

        // Any other launch, such as a null action or a VIEW intent without data, lets onCreate
        // look for notification extras.
        return false;
    }

    /**
     * Back walks the pages in reverse. Page 2 restarts the activity, or asks first while a
     * conversion runs. Page 1 returns to page 0. Only on page 0 does the default behavior leave
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == 2) {
            if (!ConversionProcessService.isConversionInProgress) {
                restartActivity();
            } else {
                showAskQuitDialog();
            }
        } else if (mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The pager gets its adapter before intent handling, because the delayed runnables that either
     * intent branch posts use mViewPager and look up the pager's fragments by tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        receiver = new ConversionProgressReceiver();
        registerResponseReceiver();
        fetchInterstitial();
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.nonSwipeableViewPager);
        // A limit of 3 with three pages keeps every page's fragment alive, so none is destroyed as
        // the user moves between them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        if (!handleExternalIntentIfNeeded()) {

            if (getIntent() != null) {
                // A "fromNotif" extra means a notification opened the activity. Its "conversion"
                // extra is shown on page 2 after a 100 ms delay.
                if (getIntent().hasExtra("fromNotif")) {
                    final VideoConversion videoConversion = (VideoConversion) getIntent().getSerializableExtra("conversion");

                    Handler h = new Handler();
                    // Cancelling both the failure and the success notification ids clears
                    // whichever one brought the user here before page 2 is shown.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ConversionProcessService.FAIL_NOTIFICATION_ID);
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ConversionProcessService.SUCCESS_NOTIFICATION_ID);
                            mViewPager.setCurrentItem(2);
                            ((ThirdFragment) FragmentUtils.getViewPagerFragmentByTag(getSupportFragmentManager(), R.id.nonSwipeableViewPager, 2)).setVideoConversion(videoConversion);

                        }
                    }, 100);

                }

            }
        }


    }


    /**
     * Passes every result to the superclass, which forwards results for fragments that started
     * activities, such as the folder picker, to them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Page callbacks from the fragments; each animates the page change.
     */
    @Override
    public void onFirstCompleted() {
        mViewPager.setCurrentItem(1, true);
    }

    @Override
    public void onSecondCancel() {
        mViewPager.setCurrentItem(0, true);
    }

    /**
     * The loaded interstitial, if it is ready, is shown together with the move to the progress
     * page.
     */
    @Override
    public void onSecondConfirm() {
        mViewPager.setCurrentItem(2, true);
        showInterstitial();
    }

    @Override
    public void onThirdBack() {
        mViewPager.setCurrentItem(0, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IS_RESUMED = true;
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call, so the flag is already false while the pause
        // proceeds.
        IS_RESUMED = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate and frees the interstitial if one was
        // created.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        super.onDestroy();
    }

    /**
     * Registers for in-process local broadcasts only, with both actions that
     * ConversionProgressReceiver handles.
     */
    private void registerResponseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_CONVERSION_PROGRESS);
        filter.addAction(Constants.ACTION_DEVICE_NOT_SUPPORTED);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Called by the edit-output dialog with the changed conversion. It returns to page 1 and
     * replaces SecondFragment's conversion with it.
     */
    @Override
    public void onOutputModified(VideoConversion returnedVideoConversion) {
        mViewPager.setCurrentItem(1);
        ((SecondFragment) FragmentUtils.getViewPagerFragmentByTag(getSupportFragmentManager(), R.id.nonSwipeableViewPager, 1))
                .setVideoConversion(returnedVideoConversion);
    }


    /**
     * Not cancelable, so the OK button, which finishes the activity, is the only way to close it.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("We are sorry, your device is not supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewPagerActivity.this.finish();
                    }
                })
                .create()
                .show();


    }

    /**
     * Opens the privacy policy address with whatever app handles a VIEW intent for it.
     */
    private void startPolicyBrowerIntent() {
        String url = "http://www.appmaker.example/privacy_policies/video_mp3_converter/privacy_policy.php";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);

    }

    /**
     * Handles the policy item, and for every item still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_policy:
                startPolicyBrowerIntent();
                break;
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates main_menu, which holds menu_item_policy, the item that onOptionsItemSelected
        // handles.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


}
