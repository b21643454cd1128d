/*
 * Shows a dialog for editing a VideoConversion's output folder and file name, starting from the
 * conversion that getInstance stored as a serializable argument. A directory-only file picker can
 * choose the folder, and its result replaces the shown path. The Edit button writes the folder and
 * name into the conversion and passes it to the host activity's listener, which onAttach requires
 * the activity to implement. Cancel dismisses the dialog without touching the conversion.
 */
package org.soldenex.videomp3converter.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import org.soldenex.videomp3converter.R;
import org.soldenex.videomp3converter.entities.VideoConversion;

public class ModifyOutputDialogFragment extends DialogFragment {

    /**
     * Request code that onActivityResult checks to recognise the folder picker's result.
     */
    private static final int PICK_FOLDER_CODE = 89;
    private TextInputLayout textInputLayout;
    private TextView tvPath;
    private Button btnChangePath;
    private EditText editTextFilename;
    /**
     * Read from the arguments in onCreateDialog. This same object is edited in place and passed to
     * the listener.
     */
    private VideoConversion videoConversion;

    private OnModifyInputAndOutputListener listener;

    public static final String ARG_CONVERSION = "videoConversion";

    public interface OnModifyInputAndOutputListener {
        void onOutputModified(VideoConversion videoConversion);
    }


    /**
     * Stores the conversion in the arguments bundle, where onCreateDialog reads it back, including
     * after the fragment is recreated.
     */
    public static ModifyOutputDialogFragment getInstance(VideoConversion videoConversion) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ModifyOutputDialogFragment.ARG_CONVERSION, videoConversion);
        ModifyOutputDialogFragment f = new ModifyOutputDialogFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Fails at attach time with a ClassCastException naming the activity if it does not implement
     * the listener, rather than later when Edit is pressed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener =  (OnModifyInputAndOutputListener) activity;
        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString()
                    + " must implement its listener");
        }


    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        videoConversion = (VideoConversion) getArguments().getSerializable(ARG_CONVERSION);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.EditDialogTheme);

        // The views are kept in fields because the Edit handler and onActivityResult read them
        // after this method returns.
        View v = getActivity().getLayoutInflater().inflate(R.layout.modify_output_layout, null);

        btnChangePath = v.findViewById(R.id.buttonModifyOutputPath);
        textInputLayout = v.findViewById(R.id.textInputLayoutModifyDialog);
        editTextFilename = v.findViewById(R.id.editTextModifyOutputFilename);
        tvPath = v.findViewById(R.id.textViewModifyOutputPath);

        tvPath.setText(videoConversion.getOutputPath());

        btnChangePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFolder();
            }
        });

        // Shows the name with ".mp3" removed, e.g. "clip.mp3" shows "clip", and puts the cursor at
        // its end. Edit appends ".mp3" again.
        editTextFilename.setText(videoConversion.getOutputName().replace(".mp3", ""));
        editTextFilename.setSelection(editTextFilename.getText().toString().length());


        //set view
        builder.setView(v);

        // Add action buttons
        builder.setTitle(getActivity().getString(R.string.edit_output))
                .setPositiveButton(getActivity().getString(R.string.edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // A trailing slash is added to the path if missing and ".mp3" to the name,
                        // e.g. "/sdcard/Music" and "clip" give "/sdcard/Music/" and "clip.mp3".
                        String path = tvPath.getText().toString();
                        videoConversion.setOutputPath(path.endsWith("/") ? path : path + "/");
                        videoConversion.setOutputName(editTextFilename.getText().toString() + ".mp3");
                        // The host activity receives the changed object, returns to page 1 and
                        // hands it to SecondFragment.
                        listener.onOutputModified(videoConversion);

                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Opens the picker in single-directory mode at the current output path. Because the fragment
     * starts it, the result comes back to this fragment's onActivityResult.
     */
    private void pickFolder() {
        Intent i = new Intent(getActivity(), FilePickerActivity.class);

        // Single directory selection, no directory creation
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

        // Configure initial directory by specifying a String.
         i.putExtra(FilePickerActivity.EXTRA_START_PATH, videoConversion.getOutputPath());


        startActivityForResult(i, PICK_FOLDER_CODE);

    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only a confirmed pick with this request code changes the shown path, and a cancelled
        // pick leaves it as it was. The conversion itself is updated only when Edit is pressed.
        if (requestCode == PICK_FOLDER_CODE && resultCode == Activity.RESULT_OK) {


                Uri uri = data.getData();
                // The picker returns a URI, which the picker library's Utils turns into a File so
                // that the plain filesystem path can be shown.
                tvPath.setText(Utils.getFileForUri(uri).getPath());

        }
    }




}
