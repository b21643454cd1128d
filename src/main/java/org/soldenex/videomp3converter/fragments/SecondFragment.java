/*
 * Lets the user review a chosen conversion and start it. setVideoConversion fills the input and
 * output rows, the thumbnail and the format spinner from a VideoConversion. The start button
 * checks storage write permission, launches ConversionProcessService, notifies the host activity
 * and passes the same VideoConversion to the ThirdFragment at view pager position 2. The
 * conversion survives recreation through the saved-state bundle, and onCreateView has to bind the
 * views before onActivityCreated restores state and wires the buttons. A MoPub banner is loaded
 * once the activity is created and destroyed with the fragment.
 */
package org.soldenex.videomp3converter.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import org.soldenex.videomp3converter.ConversionProcessService;
import org.soldenex.videomp3converter.R;
import org.soldenex.videomp3converter.callbacks.FragmentCallbacks;
import org.soldenex.videomp3converter.dialogs.ModifyOutputDialogFragment;
import org.soldenex.videomp3converter.entities.VideoConversion;
import org.soldenex.videomp3converter.utils.FragmentUtils;
import org.soldenex.videomp3converter.utils.IntentHelper;

public class SecondFragment extends Fragment {
    /**
     * The conversion on screen. It is null until setVideoConversion runs and again after cancel,
     * and it is saved under "conversion" so it can be restored after recreation.
     */
    private VideoConversion videoConversion;

    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 447;
    private static final String TAG = "SecondFragment";
    private static final String ARG_SECTION_NUMBER = "section_number";
    private ViewGroup layoutInput, layoutOutput;
    private FloatingActionButton fabStart, fabCancel;
    private TextView tvInputFilename, tvInputFilePath, tvOutputFilename, tvOutputFilePath;
    private Spinner spinnerTypes;
    private FragmentCallbacks.OnSecondFragmentListener mCallback;
    private MoPubView moPubView;

    public SecondFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null conversion is written as well; onActivityCreated checks for null before
        // restoring.
        outState.putSerializable("conversion", videoConversion);
        super.onSaveInstanceState(outState);
    }

    /**
     * The section number lives in the fragment arguments, so it survives recreation along with the
     * fragment.
     */
    public static SecondFragment newInstance(int sectionNumber) {
        SecondFragment fragment = new SecondFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnSecondFragmentListener, or attaching fails with a
        // ClassCastException that names the activity.
        try {
            mCallback = (FragmentCallbacks.OnSecondFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Second Listener");
        }

    }

    @Override
    public void onDestroy() {
        moPubView.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the views that setVideoConversion writes
        // to are already bound when the saved conversion is re-applied here.
        if (savedInstanceState != null && savedInstanceState.getSerializable("conversion") != null) {
            videoConversion = (VideoConversion) savedInstanceState.getSerializable("conversion");
            setVideoConversion(videoConversion);
        }
        setFabConfirm();
        setFabCancel();
        moPubView.setAdUnitId(getString(R.string.mopub_banner_id));
        moPubView.loadAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.second_fragment, container, false);
        layoutInput = rootView.findViewById(R.id.viewGroupLayoutInput);
        layoutOutput = rootView.findViewById(R.id.viewGroupLayoutOutput);
        fabStart = rootView.findViewById(R.id.fabStart);
        fabCancel = rootView.findViewById(R.id.fabCancel);
        tvInputFilename = rootView.findViewById(R.id.tvInputFileName);
        tvInputFilePath = rootView.findViewById(R.id.tvInputFilePath);
        tvOutputFilename = rootView.findViewById(R.id.tvOutputFileName);
        tvOutputFilePath = rootView.findViewById(R.id.tvOutputFilePath);
        spinnerTypes = rootView.findViewById(R.id.spinnerOutFormat);
        moPubView = rootView.findViewById(R.id.adviewSecond);
        return rootView;
    }

    /**
     * Needs onCreateView to have run and the fragment to be attached, because it uses
     * getActivity(). The output row opens ModifyOutputDialogFragment on this same object, and the
     * input row plays the input video. Each call replaces the click listeners and the spinner
     * adapter.
     */
    public void setVideoConversion(VideoConversion videoConversion) {
        this.videoConversion = videoConversion;
        Log.e(TAG, videoConversion.getInputPath());
        tvInputFilename.setText(videoConversion.getInputName());
        tvInputFilePath.setText(videoConversion.getInputPath());
        tvOutputFilename.setText(videoConversion.getOutputName());
        tvOutputFilePath.setText(videoConversion.getOutputPath());
        // The spinner listener writes the selected index into this conversion, so the field has to
        // be set before the spinner is set up.
        setupSpinnerTypes();
        layoutOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ModifyOutputDialogFragment f = ModifyOutputDialogFragment.getInstance(videoConversion);
                f.show(getFragmentManager(), "mod_frag");
            }
        });
        layoutInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.launchPlayVideoIntent(videoConversion, getActivity());
            }
        });
        Bitmap bmThumbnail;

        // The input file is path plus name joined with nothing between them, so the path must end
        // with a separator. For example, "/sdcard/Movies/" and "clip.mp4" give
        // "/sdcard/Movies/clip.mp4".
        bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoConversion.getInputPath() + videoConversion.getInputName(),
                MediaStore.Video.Thumbnails.MICRO_KIND);
        // The thumbnail view is looked up in the activity's view hierarchy, not in this fragment's
        // root view.
        ImageView vImage = getActivity().findViewById(R.id.imvInput);
        vImage.setImageBitmap(bmThumbnail);
    }

    public void setFabCancel() {
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told first and then the conversion is dropped, so a new one must
                // be set before start is tapped again.
                mCallback.onSecondCancel();
                videoConversion = null;
            }
        });
    }

    public void setFabConfirm() {
        fabStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startProcessIfPermissionGranted();
            }
        });
    }

    /**
     * Without WRITE_EXTERNAL_STORAGE, only the permission request is made and nothing starts. The
     * user taps start again once the permission is granted.
     */
    private void startProcessIfPermissionGranted() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        } else {
            // The service starts first, then the activity is told, then the page at pager position
            // 2 receives the same conversion. The cast requires that page to be a ThirdFragment.
            startConversionService();
            mCallback.onSecondConfirm();
            ThirdFragment fragment = (ThirdFragment) FragmentUtils.
                    getViewPagerFragmentByTag(getFragmentManager(), R.id.nonSwipeableViewPager, 2);
            fragment.setVideoConversion(videoConversion);

        }
    }

    private void startConversionService() {

        // The command is built from tokens joined by "___": "-y", "-i", the input file, the value
        // at the spinner's position in conversions_format_values, and the output file. With input
        // "/sdcard/" + "a.mp4", format value V and output "/sdcard/out/" + "a.mp3", it reads
        // "-y___-i___/sdcard/a.mp4___V___/sdcard/out/a.mp3". The spinner shows
        // conversions_format_titles, so both arrays must list the formats in the same order.
        String command = "-y___-i___" + videoConversion.getInputPath() + videoConversion.getInputName()
                + "___" + getResources().getStringArray(R.array.conversions_format_values)[spinnerTypes.getSelectedItemPosition()]
                + "___" + videoConversion.getOutputPath() + videoConversion.getOutputName();
        Intent intent = new Intent(getActivity(), ConversionProcessService.class);
        intent.putExtra("conversion", videoConversion);
        intent.putExtra("command", command);
        getActivity().startService(intent);
    }

    private void setupSpinnerTypes() {
        ArrayAdapter<String> outputAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.conversions_format_titles));
        spinnerTypes.setAdapter(outputAdapter);
        spinnerTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Records the chosen position on the conversion. The command itself reads the
                // spinner position directly when start is tapped.
                videoConversion.setConversionFormatIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the storage request code is matched, and a grant leads to no action here, so the
        // conversion does not start from this callback.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }
}
