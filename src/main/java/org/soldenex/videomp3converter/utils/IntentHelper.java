package org.soldenex.videomp3converter.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.soldenex.videomp3converter.entities.VideoConversion;

/**
 * Starts the other apps that play, share and rate, with the intents that the service's
 * notification actions build.
 */
public class IntentHelper {

    public static void launchPlayVideoIntent(VideoConversion videoConversion, Activity activity) {
        // The input path already ends with a separator, so plain concatenation gives the file.
        launchViewIntent(videoConversion.getInputPath() + videoConversion.getInputName(), "video/*", activity);
    }

    public static void launchPlayAudioIntent(VideoConversion videoConversion, Activity activity) {
        launchViewIntent(videoConversion.getOutputPath() + videoConversion.getOutputName(), "audio/*", activity);
    }

    public static void launchShareIntent(VideoConversion videoConversion, Activity activity) {
        // The same output URI is set as data and as EXTRA_STREAM, the extra where ACTION_SEND
        // receivers look for the content.
        Uri uri = Uri.fromFile(new File(videoConversion.getOutputPath() + videoConversion.getOutputName()));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setDataAndType(uri, "audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // startActivity throws ActivityNotFoundException when no installed app handles the intent,
        // and nothing here catches it.
        activity.startActivity(share);
    }

    /**
     * Opens the app's page in the store by its package name.
     */
    public static void launchRateAppIntent(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * Shared by both play methods; only the MIME type differs.
     */
    private static void launchViewIntent(String path, String type, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        activity.startActivity(intent);
    }
}
