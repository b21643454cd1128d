/*
 * Lets the user pick one file, rejects an unsupported extension with a dialog, and otherwise
 * builds a VideoConversion whose MP3 output has the same base name in the same folder. The picker
 * result comes back through onActivityResult. The fragment first reports to the host activity
 * through its listener, then finds the page-1 SecondFragment by its pager tag and hands it the
 * conversion. The host activity must implement OnFirstFragmentListener, or attaching fails.
 */
package org.soldenex.videomp3converter.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;

import org.soldenex.videomp3converter.R;
import org.soldenex.videomp3converter.callbacks.FragmentCallbacks;
import org.soldenex.videomp3converter.entities.VideoConversion;
import org.soldenex.videomp3converter.utils.FileUtils;
import org.soldenex.videomp3converter.utils.FragmentUtils;

/**
 * First page of the pager. It picks the video and hands it to the SecondFragment on page 1.
 */
public class FirstFragment extends Fragment {

    /**
     * Request code that onActivityResult checks, so that results from other requests are ignored.
     */
    private static final int PICK_FILE_CODE = 88;
    private FragmentCallbacks.OnFirstFragmentListener mCallback;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; callers use
     * newInstance.
     */
    public FirstFragment() {
    }

    public static FirstFragment newInstance() {
        return new FirstFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the host activity itself, and a wrong host fails at attach time
            // instead of at the first callback.
            mCallback = (FragmentCallbacks.OnFirstFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement First Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.first_fragment, container, false);
        rootView.findViewById(R.id.buttonChooseVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile();
            }
        });
        return rootView;
    }

    /**
     * Opens the picker for a single file, starting in the external storage.
     */
    private void pickFile() {
        Intent i = new Intent(getActivity(), FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        // MODE_FILE limits the picker to plain files, and PagesTest reads this mode as 0, while
        // the output-folder picker on page 1 uses 1.
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // with PICK_FILE_CODE.
        startActivityForResult(i, PICK_FILE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a different request code is ignored, so data is only read when the
        // picker succeeded.
        if (requestCode == PICK_FILE_CODE && resultCode == Activity.RESULT_OK) {
            File file = Utils.getFileForUri(data.getData());
            String name = file.getName();
            // The extension is everything after the last dot, so "clip.mp4" gives "mp4". A name
            // with no dot gives lastIndexOf -1, and the whole name is taken as the extension.
            String extension = name.substring(name.lastIndexOf(".") + 1);
            // The extension is checked without its dot; on rejection the page stays at 0 and
            // nothing else changes.
            if (!FileUtils.isExtensionSupported(extension)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.file_not_supported_title)
                        .setMessage(R.string.file_not_supported_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            // Filled as for a video opened from another app: the output goes beside the input.
            VideoConversion videoConversion = new VideoConversion();
            // getParent has no trailing separator, so one is added to keep path plus name a valid
            // file path.
            videoConversion.setInputPath(file.getParent() + File.separator);
            videoConversion.setInputName(name);
            videoConversion.setOutputPath(file.getParent() + File.separator);
            // Cuts the old extension but keeps the dot: "clip.mp4" minus its 3 extension
            // characters is "clip.", and adding "mp3" gives "clip.mp3". For a name with no dot the
            // output name is just "mp3".
            videoConversion.setOutputName(name.substring(0, name.length() - extension.length()) + "mp3");
            // The activity is told first, and the conversion is handed over afterwards. The lookup
            // needs the page-1 fragment to already be in the fragment manager under its pager tag.
            mCallback.onFirstCompleted();
            SecondFragment fragment = (SecondFragment) FragmentUtils.
                    getViewPagerFragmentByTag(getFragmentManager(), R.id.nonSwipeableViewPager, 1);
            fragment.setVideoConversion(videoConversion);
        }
    }
}
