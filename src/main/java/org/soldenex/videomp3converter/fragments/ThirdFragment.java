/*
 * Shows the progress and outcome of the conversion handed over by SecondFragment. onCreateView
 * binds the views, wires the buttons and puts the screen in its in-progress layout.
 * setVideoConversion then redraws the title, subtitle, log and buttons from the conversion's
 * status, where 3, 4 and 5 lead to the completed, failed and stopped layouts. The conversion is
 * kept in the saved-state bundle and re-applied in onActivityCreated, once the views exist. Back
 * and a confirmed cancel both finish the activity and start a new ViewPagerActivity.
 */
package org.soldenex.videomp3converter.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import org.soldenex.videomp3converter.ConversionProcessService;
import org.soldenex.videomp3converter.R;
import org.soldenex.videomp3converter.ViewPagerActivity;
import org.soldenex.videomp3converter.callbacks.FragmentCallbacks;
import org.soldenex.videomp3converter.entities.VideoConversion;
import org.soldenex.videomp3converter.utils.IntentHelper;

public class ThirdFragment extends Fragment {
    private ViewGroup commandsLayout;
    private TextView txvTitle, txvSubtitle, txvFeelFreeToLeave, txvLog;
    private ProgressBar progressBar;
    private FloatingActionButton fabCancel, fabPlay, fabShare, fabBack;
    /**
     * Cast from the host activity in onAttach. An activity that does not implement
     * OnThirdFragmentListener makes attaching throw ClassCastException.
     */
    private FragmentCallbacks.OnThirdFragmentListener mCallback;
    /**
     * Null until setVideoConversion runs. The play, share and log handlers read it at the moment
     * of the click.
     */
    private VideoConversion videoConversion;
    private SwitchCompat switchCompat;
    private Button btnRateUs;
    private TextView tvRateUs;
    private MoPubView moPubView;

    public ThirdFragment(){

    }

    public static ThirdFragment newInstance() {
        return new ThirdFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (FragmentCallbacks.OnThirdFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Second Listener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null conversion is saved as well; onActivityCreated skips the restore in that case.
        outState.putSerializable("conversion", videoConversion);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        moPubView.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The status inside the restored conversion decides which layout appears after recreation,
        // because setVideoConversion redraws everything from it.
        if (savedInstanceState != null && savedInstanceState.getSerializable("conversion") != null){
            videoConversion = (VideoConversion) savedInstanceState.getSerializable("conversion");
            setVideoConversion(videoConversion);
        }
        moPubView.setAdUnitId(getString(R.string.mopub_banner_id));
        moPubView.loadAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.third_fragment, container, false);
        commandsLayout = rootView.findViewById(R.id.thirdCommandsLayout);
        txvTitle = rootView.findViewById(R.id.thirdTvTitle);
        txvSubtitle = rootView.findViewById(R.id.thirdTvSubtitle);
        txvLog = rootView.findViewById(R.id.thirdTvLog);
        txvFeelFreeToLeave = rootView.findViewById(R.id.thirdTvCanLeaveScreen);
        progressBar = rootView.findViewById(R.id.thirdProgressBar);
        fabCancel = rootView.findViewById(R.id.thirdFabCancel);
        fabBack = rootView.findViewById(R.id.thirdFabBack);
        fabPlay = rootView.findViewById(R.id.thirdFabPlay);
        fabShare = rootView.findViewById(R.id.thirdFabShare);
        switchCompat = rootView.findViewById(R.id.thirdSwitchCompat);
        btnRateUs = rootView.findViewById(R.id.thirdButtonRateUs);
        tvRateUs = rootView.findViewById(R.id.thirdTvRateUs);
        moPubView = rootView.findViewById(R.id.adviewThird);
        // Opens the rating intent and stores "rated_clicked" as true with a synchronous commit.
        // Once that flag is set, completed conversions no longer show the rate prompt.
        btnRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.launchRateAppIntent(getActivity());
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("rated_clicked", true).commit();
            }
        });
        fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.launchPlayAudioIntent(videoConversion, getActivity());
            }
        });
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.launchShareIntent(videoConversion, getActivity());
            }
        });
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing first and then starting a fresh ViewPagerActivity sends the user back
                // to the start of the flow with new fragments instead of reusing this screen.
                getActivity().finish();
                startActivity(new Intent(getActivity(), ViewPagerActivity.class));
            }
        });
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on copies the current log once. With no conversion set, the
                // view keeps whatever text it already had.
                if (isChecked) {
                    if (videoConversion != null)
                        txvLog.setText("" + videoConversion.getLog());
                    txvLog.setVisibility(View.VISIBLE);
                } else {
                    txvLog.setVisibility(View.GONE);
                }
            }
        });
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog cancelProcess = new AlertDialog.Builder(getActivity())
                        .setMessage(getActivity().getString(R.string.are_sure_to_terminate))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The stop request reaches the service through startService with a
                                // "stop" extra, and is sent only while the service's static
                                // isConversionInProgress flag is set. Either way, the activity is
                                // restarted afterwards.
                                if (ConversionProcessService.isConversionInProgress){
                                    Intent intent = new Intent(getActivity(), ConversionProcessService.class);
                                    intent.putExtra("stop", true);
                                    getActivity().startService(intent);
                                }
                                getActivity().finish();
                                startActivity(new Intent(getActivity(), ViewPagerActivity.class));
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
                cancelProcess.show();
            }
        });
        // This is the starting layout for a running conversion: only cancel and the can-leave
        // notice are shown. The rate views are INVISIBLE, which keeps their space, until a
        // completed status shows them or removes them.
        fabShare.setVisibility(View.GONE);
        fabBack.setVisibility(View.GONE);
        fabPlay.setVisibility(View.GONE);
        fabCancel.setVisibility(View.VISIBLE);
        txvFeelFreeToLeave.setVisibility(View.VISIBLE);
        tvRateUs.setVisibility(View.INVISIBLE);
        btnRateUs.setVisibility(View.INVISIBLE);

        return rootView;
    }

    /**
     * Needs onCreateView to have run and the fragment to be attached. The title is reset to the
     * converting text and the subtitle is cleared first, and the status switch below then
     * overrides them.
     */
    public void setVideoConversion(VideoConversion videoConversion) {
        this.videoConversion = videoConversion;
        txvTitle.setText(getActivity().getString(R.string.converting) + " " + videoConversion.getInputName() +
                "\nto " + videoConversion.getOutputName());
        txvSubtitle.setText("");
        // The log text is refreshed on this call and when the switch is turned on.
        if (switchCompat.isChecked())
            txvLog.setText("" + videoConversion.getLog());
        else
            txvLog.setText("");
        // Status 3 is handled as completed, 5 as stopped and 4 as failed, going by the strings
        // used. Any other value keeps the converting title and the current visibility of every
        // view.
        switch (videoConversion.getStatus()) {
            case 3:
                progressBar.setVisibility(View.GONE);
                txvTitle.setText(R.string.conversion_completed);
                // The output file is path plus name joined directly. For example, "/sdcard/out/"
                // and "a.mp3" give "/sdcard/out/a.mp3".
                txvSubtitle.setText(getActivity().getString(R.string.converted_file_located_to) + " " +
                                videoConversion.getOutputPath() + videoConversion.getOutputName());
                fabShare.setVisibility(View.VISIBLE);
                fabBack.setVisibility(View.VISIBLE);
                fabPlay.setVisibility(View.VISIBLE);
                fabCancel.setVisibility(View.GONE);
                txvFeelFreeToLeave.setVisibility(View.GONE);
                // The rate prompt appears on each completion until the rate button has stored
                // "rated_clicked".
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("rated_clicked",
                        false)) {
                    tvRateUs.setVisibility(View.GONE);
                    btnRateUs.setVisibility(View.GONE);
                } else {
                    tvRateUs.setVisibility(View.VISIBLE);
                    btnRateUs.setVisibility(View.VISIBLE);
                }
                break;
            // Stopped and failed only hide the progress bar and the notice and change the text.
            // The visibility of the floating buttons is left as it was.
            case 5:
                progressBar.setVisibility(View.GONE);
                txvFeelFreeToLeave.setVisibility(View.GONE);
                txvTitle.setText(R.string.conversion_stopped);
                txvSubtitle.setText(videoConversion.getInputName());
                break;
            case 4:
                txvFeelFreeToLeave.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                txvTitle.setText(R.string.conversion_failed_msg);
                txvSubtitle.setText(R.string.conversion_failed_check_input);
        }
    }

}
