/*
 * Robolectric tests for pages 0 and 1 of ViewPagerActivity, plus static helpers that
 * ConversionTest reuses. pick clicks a button, takes the FilePickerActivity request it made, and
 * returns a FileProvider URI for the file, so the fragment receives a result like one from the
 * real picker. text, page and dialogText read a TextView, the pager position and a view of the
 * latest dialog. The tests cover the filled page 1, the dialog for an unsupported extension, the
 * format spinner, playing the input, cancel, and the output edit dialog with its folder picker.
 */
package org.soldenex.videomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Pages 0 and 1: choosing the video, preparing the conversion and editing its output. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * A fresh folder per test holds the files handed to the picker.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ViewPagerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
    }

    /** Answers the file picker that {@code button} opens with the file, as the picker does. */
    static Intent pick(Activity activity, View button, File file) {
        // The click starts the picker for a result, and idle runs anything the click posted.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the request the click made, and the assert checks that it went to the file picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup(); // opens with the app's theme
        // The result is delivered against the same intent the click started, so its request code
        // reaches the fragment's onActivityResult. The file travels as a URI from the app's
        // FileProvider authority.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(activity, "org.soldenex.videomp3converter.provider", file)));
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so tests can check the extras the picker was opened with.
        return request.intent;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int page(Activity activity) {
        // getCurrentItem is the page index: 0 choose, 1 prepare, 2 convert.
        return ((ViewPager) activity.findViewById(R.id.nonSwipeableViewPager)).getCurrentItem();
    }

    static String dialogText(int id) {
        // Looks only in the most recent dialog; earlier dialogs cannot be reached through it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void chosenVideoFillsSecondPage() throws Exception {
        File video = folder.newFile("clip.mp4");
        Intent picker = pick(activity, activity.findViewById(R.id.buttonChooseVideo), video);

        // Mode 0 is a plain-file pick, while the output-folder pick uses 1.
        assertEquals(0, picker.getIntExtra("nononsense.intent.MODE", -1));
        assertEquals(1, page(activity));
        // The trailing "/" matches the separator the fragment appends to the folder.
        String dir = folder.getRoot().getCanonicalPath() + "/";
        assertEquals("clip.mp4", text(activity, R.id.tvInputFileName));
        assertEquals(dir, text(activity, R.id.tvInputFilePath));
        // "clip.mp4" becomes "clip.mp3" in the same folder.
        assertEquals("clip.mp3", text(activity, R.id.tvOutputFileName));
        assertEquals(dir, text(activity, R.id.tvOutputFilePath));
    }

    @Test
    public void unsupportedFileShowsDialogAndStays() throws Exception {
        // pdf is not supported, so the page stays at 0 and the dialog's title shows.
        pick(activity, activity.findViewById(R.id.buttonChooseVideo), folder.newFile("notes.pdf"));

        assertEquals(0, page(activity));
        assertEquals(activity.getString(R.string.file_not_supported_title), dialogText(R.id.alertTitle));
    }

    @Test
    public void secondPageOffersFormatsPlaysInputAndCancels() throws Exception {
        File video = folder.newFile("clip.mp4");
        pick(activity, activity.findViewById(R.id.buttonChooseVideo), video);

        Spinner spinner = activity.findViewById(R.id.spinnerOutFormat);
        String[] titles = activity.getResources().getStringArray(R.array.conversions_format_titles);
        // The titles and values arrays must have the same length, one value for each title the
        // spinner offers.
        assertEquals(titles.length, activity.getResources().getStringArray(R.array.conversions_format_values).length);
        assertEquals(titles.length, spinner.getCount());
        // The first format is selected at the start.
        assertEquals(titles[0], spinner.getSelectedItem());

        activity.findViewById(R.id.viewGroupLayoutInput).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(video.getCanonicalPath(), play.getData().getPath());

        activity.findViewById(R.id.fabCancel).performClick();
        // Cancel returns to page 0.
        assertEquals(0, page(activity));
    }

    @Test
    public void editedOutputShowsOnSecondPageAndCancelKeepsIt() throws Exception {
        pick(activity, activity.findViewById(R.id.buttonChooseVideo), folder.newFile("clip.mp4"));
        String dir = text(activity, R.id.tvOutputFilePath);

        // The negative button throws away the typed name, and both name and folder stay as before.
        editOutput("ignored").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clip.mp3", text(activity, R.id.tvOutputFileName));
        assertEquals(dir, text(activity, R.id.tvOutputFilePath));

        File music = folder.newFolder("music");
        AlertDialog dialog = editOutput("song");
        // The dialog's own button opens the picker in folder mode, and the chosen folder shows
        // inside the dialog.
        Intent picker = pick(activity, dialog.findViewById(R.id.buttonModifyOutputPath), music);
        assertEquals(1, picker.getIntExtra("nononsense.intent.MODE", -1));
        assertEquals(music.getCanonicalPath(), dialogText(R.id.textViewModifyOutputPath));
        // The positive button applies both edits: the typed name gets ".mp3" added and the folder
        // gets a trailing separator.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Editing keeps the pager on page 1.
        assertEquals(1, page(activity));
        assertEquals("song.mp3", text(activity, R.id.tvOutputFileName));
        assertEquals(music.getCanonicalPath() + "/", text(activity, R.id.tvOutputFilePath));
    }

    private AlertDialog editOutput(String name) {
        // Tapping the output row opens the edit dialog.
        activity.findViewById(R.id.viewGroupLayoutOutput).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editTextModifyOutputFilename)).setText(name);
        return dialog;
    }
}
