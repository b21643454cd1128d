/*
 * Runs one ffmpeg command as a foreground Android service and reports how it goes. A start intent
 * either stops the current run or supplies a "___"-joined command plus a serialized
 * VideoConversion. In the second case the service shows an ongoing notification, injects FFmpeg
 * through Dagger, loads the binary and runs the command once loading succeeds. The execution
 * callbacks move the conversion's status forward, broadcast it locally under
 * ACTION_CONVERSION_PROGRESS, and end with a success or failure notification before the service
 * stops. A device that cannot load the binary gets an ACTION_DEVICE_NOT_SUPPORTED broadcast
 * instead.
 */
package org.soldenex.videomp3converter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import dagger.ObjectGraph;

import java.io.File;

import javax.inject.Inject;

import org.soldenex.videomp3converter.entities.VideoConversion;

public class ConversionProcessService extends Service {

    private static final String TAG = ConversionProcessService.class.getSimpleName();

    /**
     * Static, so other classes can read it without a service reference. It turns true just before
     * execute and false on success, failure or stop.
     */
    public static boolean isConversionInProgress = false;
    /**
     * Separate ids let the success and failure notifications outlive stopForeground(true), which
     * removes only the foreground notification.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 201;
    public static final int SUCCESS_NOTIFICATION_ID = 202;
    public static final int FAIL_NOTIFICATION_ID = 203;
    /**
     * Kept in a field so the asynchronous load-success callback can hand the start intent's
     * command to execFFmpegBinary.
     */
    private String command;

    /**
     * Stays null until the non-stop start path injects it, which is why the stop path checks for
     * null.
     */
    @Inject
    FFmpeg ffmpeg;

    private NotificationManager notificationManager;
    private VideoConversion videoConversion;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null){
            // The "stop" extra comes from the Stop action of the progress notification.
            if(intent.hasExtra("stop")){
                //stop conversion
                if(videoConversion != null){
                    // Status 5 is set only here. The broadcast from updateActivity then carries it
                    // to the screens.
                    videoConversion.setStatus(5);
                }
                if(ffmpeg != null){
                    ffmpeg.killRunningProcesses();
                }
                isConversionInProgress = false;
                stopForeground(true);
                updateActivity();
                stopSelf();

            }else{
                //cancel success or fail notification if existing
                notificationManager.cancel(SUCCESS_NOTIFICATION_ID);
                notificationManager.cancel(FAIL_NOTIFICATION_ID);

                //start command
                command = intent.getStringExtra("command");
                videoConversion = (VideoConversion) intent.getSerializableExtra("conversion");
                // Must follow reading videoConversion, because the notification text uses its
                // input name.
                showProgressNotification();
                // A new object graph is built on every start, and the module receives this
                // service.
                ObjectGraph objectGraph = ObjectGraph.create(new DaggerDependecyModule(this));
                objectGraph.inject(this);
                // Execution is chained: only the load-success callback runs the command.
                loadFFMpegBinary();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /** Load binaries **/

    private void loadFFMpegBinary() {
        try {

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onSuccess() {
                    execFFmpegBinary(command);
                }

                @Override
                public void onFailure() {
                    // Load failure and the unsupported-device exception share this one outcome.
                    sendNotSupportedMessage();
                }
            });

        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            sendNotSupportedMessage();
        }
    }

    private void sendNotSupportedMessage(){

        Intent intent = new Intent(Constants.ACTION_DEVICE_NOT_SUPPORTED);
        localBroadcastManager.sendBroadcast(intent);

        // Removes the progress notification before stopping; no outcome notification is posted on
        // this path.
        stopForeground(true);
        stopSelf();
    }

    private void execFFmpegBinary(String exStr) {
        try {

            // Arguments arrive joined by "___". For example, "-i___in.mp4___out.mp3" splits into
            // {"-i", "in.mp4", "out.mp3"}.
            final String [] command = exStr.split("___");

            isConversionInProgress = true;

            // Status goes to 1 on start, 2 on each progress line, 3 on success and 4 on failure.
            // Every step except start is broadcast.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    isConversionInProgress = false;

                    // The final status is set before broadcasting, so receivers see the outcome
                    // before the notification is posted and the service stops.
                    videoConversion.setStatus(4);
                    updateActivity();

                    showFailedNotification();

                    stopForeground(true);
                    stopSelf();
                }

                @Override
                public void onSuccess(String s) {

                    isConversionInProgress = false;

                    videoConversion.setStatus(3);
                    updateActivity();

                    showSuccessNotification();

                    stopForeground(true);
                    stopSelf();
                }

                @Override
                public void onProgress(String s) {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    videoConversion.setStatus(2);
                    // The log holds only the most recent output line from ffmpeg, replacing the
                    // previous one.
                    videoConversion.setLog(s);

                    updateActivity();
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    videoConversion.setStatus(1);

                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
        }
    }

    private void updateActivity(){

        Intent intent = new Intent(Constants.ACTION_CONVERSION_PROGRESS);
        // The conversion travels as a Serializable extra, so receivers get a copy of its state at
        // this moment.
        intent.putExtra("conversion", videoConversion);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void showProgressNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setPriority(Notification.PRIORITY_MAX);

        builder.setContentText(getString(R.string.converting) + " " +
                videoConversion.getInputName());

        builder.setContentTitle(getString(R.string.converting_to_mp3));

        builder.setSmallIcon(R.drawable.ic_stat_converting);
        // A zero max with indeterminate set to true shows a spinner-style bar, because no
        // percentage is computed.
        builder.setProgress(0, 0, true);

        //add cancel action
        Intent stopIntent = new Intent(this, ConversionProcessService.class);
        stopIntent.putExtra("stop", true);
        // Tapping Stop delivers this intent to onStartCommand, where the "stop" extra selects the
        // stop branch.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_stat_cancel,
                getString(R.string.stop), stopPendingIntent);

        //add open activity action
        Intent openActivityIntent = new Intent(this, ViewPagerActivity.class);

        PendingIntent openActivityPendingIntent = PendingIntent.getActivity(this, 0, openActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(openActivityPendingIntent);

        // Binds the service to this ongoing notification until one of the stopForeground calls.
        startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
    }

    private void showSuccessNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentTitle(getString(R.string.conversion_completed));
        builder.setContentText(videoConversion.getOutputName());

        builder.setSmallIcon(R.drawable.ic_stat_success);

        //add play action
        Uri uri = Uri.fromFile(new File(videoConversion.getOutputPath() +  videoConversion.getOutputName()));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");

        PendingIntent playPendingIntent = PendingIntent.getActivity(this, 0 , intent ,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //add open activity action
        Intent openActivityIntent = new Intent(this , ViewPagerActivity.class);
        // These extras let the opened activity show this finished conversion and know it was
        // launched from the notification.
        openActivityIntent.putExtra("conversion" , videoConversion);
        openActivityIntent.putExtra("fromNotif", true);

        // Extras are not part of PendingIntent matching. With request code 0 and
        // FLAG_UPDATE_CURRENT, this replaces the extras of the existing ViewPagerActivity
        // PendingIntent, including the progress notification's.
        PendingIntent openActivityPendingIntent = PendingIntent.getActivity(this, 0, openActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(openActivityPendingIntent);

        //play action
        builder.addAction(R.drawable.ic_stat_play, getString(R.string.play),
                playPendingIntent);

        //share action
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setDataAndType(uri, "audio/*");
        // The file URI goes in EXTRA_STREAM so the receiving app can attach the audio file.
        share.putExtra(Intent.EXTRA_STREAM, uri);

        PendingIntent sharePendingIntent = PendingIntent.getActivity(this, 0, share,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_stat_share, getString(R.string.share), sharePendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = builder.build();

        // Plays the default notification sound only when the activity is not in the foreground.
        if(!ViewPagerActivity.IS_RESUMED){
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Builds the notification and issues it.

        mNotifyMgr.notify(SUCCESS_NOTIFICATION_ID, notification);
    }

    private void showFailedNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentTitle(getString(R.string.conversion_failed_msg));

        builder.setContentText(getString(R.string.error_converting) + " " +
                videoConversion.getInputName());

        builder.setSmallIcon(R.drawable.ic_stat_cancel);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = builder.build();

        // Same sound rule as the success notification.
        if(!ViewPagerActivity.IS_RESUMED){
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Builds the notification and issues it.
        mNotifyMgr.notify(FAIL_NOTIFICATION_ID, notification);
    }
}
