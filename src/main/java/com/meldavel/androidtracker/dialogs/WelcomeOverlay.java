/*
 * Welcome dialog whose title, body text and start-button label can each be replaced through
 * fragment arguments. A value that is missing or empty leaves the layout's own text. Start runs
 * the caller's listener, if one is set, and then closes the dialog. Building the dialog logs a
 * welcome analytics event.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;

public class WelcomeOverlay extends AppCompatDialogFragment {

    private final static String TAG = "WelcomeOverlay";

    SpApplication appState;

    Dialog dialog;

    boolean fullScreen = false;

    String welcomeTitle = "";
    String welcomeVideoId = "";
    String welcomeCopy = "";
    String welcomeButton = "";

    TextView tvTitle;
    TextView tvSuccess;
    Button btnStart;
    Button btnCancel;

    private View.OnClickListener postiveOnClickListener;

    /**
     * The start button reads this field at click time. It is a plain field, so a fragment
     * recreated by the system starts with no listener.
     */
    public void setPositiveOnClickListener(View.OnClickListener listener) {
        this.postiveOnClickListener = listener;
    }

    /**
     * Unlike the photo report and profile prompts, this keeps the default saving behaviour and
     * does not dismiss itself.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        super.onDismiss(dialog);

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        appState = ((SpApplication) getActivity().getApplicationContext());

        // Each key replaces its empty default only when it is present.
        if(getArguments() != null) {

            if (getArguments().containsKey("welcomeTitle")) {
                welcomeTitle = getArguments().getString("welcomeTitle", welcomeTitle);
            }

            if (getArguments().containsKey("welcomeVideoId")) {
                welcomeVideoId = getArguments().getString("welcomeVideoId", welcomeVideoId);
            }

            if (getArguments().containsKey("welcomeCopy")) {
                welcomeCopy = getArguments().getString("welcomeCopy", welcomeCopy);
            }

            if (getArguments().containsKey("welcomeButton")) {
                welcomeButton = getArguments().getString("welcomeButton", welcomeButton);
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup viewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_welcomeoverlay, null);
        builder.setView(viewGroup);

        tvTitle = viewGroup.findViewById(R.id.tvTitle);
        // Empty text keeps the layout's title; for example, with no welcomeTitle argument the
        // title is left unchanged. The same rule applies to the body and the button label below.
        if (welcomeTitle != null && !welcomeTitle.isEmpty()) {
            tvTitle.setText(welcomeTitle);
        }

        tvSuccess = viewGroup.findViewById(R.id.tvSuccess);
        if (welcomeCopy != null && !welcomeCopy.isEmpty()) {
            tvSuccess.setText(welcomeCopy);
        }

        btnStart = viewGroup.findViewById(R.id.btnStart);
        if (welcomeButton != null && !welcomeButton.isEmpty()) {
            btnStart.setText(welcomeButton);
        }
        btnStart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The caller's action runs before the overlay closes.
                        if (postiveOnClickListener != null) {
                            postiveOnClickListener.onClick(v);
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                }
        );

        // Cancel only closes the overlay. Start runs the caller's listener, if one is set, and
        // then closes the overlay.
        btnCancel = viewGroup.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                }
        );

        // Tagged "home" and logged every time the dialog is built.
        if (appState != null && appState.mFirebaseAnalytics != null) {

            Bundle bundle = new Bundle();
            bundle.putString("label", "home");
            appState.mFirebaseAnalytics.logEvent("welcome_prompt", bundle);

        }

        dialog = builder.create();
        return dialog;
    }

}
