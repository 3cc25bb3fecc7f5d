/*
 * Accent-themed dialog with one button, which closes the dialog and then runs the listener set
 * through setPositiveOnClickListener, if one is set.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;

public class WorkoutOverlay extends AppCompatDialogFragment {

    private final static String TAG = "WorkoutOverlay";

    SpApplication appState;

    Dialog dialog;
    Button btnCheckTTS;

    private View.OnClickListener postiveOnClickListener;

    /**
     * The button reads this field when tapped, so it must be set before then. With no listener
     * set, the button only closes the dialog.
     */
    public void setPositiveOnClickListener(View.OnClickListener listener) {
        this.postiveOnClickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The DialogAccent theme is applied, and unlike the other prompts here, this dialog logs
        // no analytics event.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogAccent);
        ViewGroup viewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_workoutoverlay, null);
        viewGroup.setFocusable(true);

        appState = ((SpApplication) getActivity().getApplicationContext());

        builder.setView(viewGroup);

        btnCheckTTS = viewGroup.findViewById(R.id.btnCheckTTS);
        btnCheckTTS.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Closes the dialog before the caller's listener runs, the opposite order
                        // from ProfileOverlay and WelcomeOverlay, so the listener runs with the
                        // dialog already dismissed.
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (postiveOnClickListener != null) {
                            postiveOnClickListener.onClick(v);
                        }

                    }
                }
        );

        dialog = builder.create();
        return dialog;
    }

}
