/*
 * Transparent-themed prompt with an emoji title and two buttons. Cancel only closes the prompt. Go
 * runs the listener the caller supplied through setPositiveOnClickListener and then closes the
 * prompt; with no listener set, go only closes it. An analytics event is logged each time the
 * dialog is built.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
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

public class ProfileOverlay extends AppCompatDialogFragment {

    private final static String TAG = "ProfileOverlay";

    SpApplication appState;

    Dialog dialog;

    TextView tvTitleEmoji;
    Button btnGo;
    Button btnCancel;

    private View.OnClickListener postiveOnClickListener;

    /**
     * The go button reads this field at click time, so setting it after the dialog is shown still
     * takes effect.
     */
    public void setPositiveOnClickListener(View.OnClickListener listener) {
        this.postiveOnClickListener = listener;
    }

    /**
     * Closes the prompt when the host saves state instead of saving anything.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if (dialog != null)
            dialog.dismiss();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        appState = ((SpApplication) getActivity().getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTransparent);
        ViewGroup viewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_photooverlay, null);
        builder.setView(viewGroup);

        tvTitleEmoji = viewGroup.findViewById(R.id.tvTitleEmoji);
        tvTitleEmoji.setText("\uD83D\uDE03 \uD83D\uDE0E \uD83D\uDE43 \uD83D\uDE1C");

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

        btnGo = viewGroup.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The caller's action runs first, then the prompt closes.
                        if (postiveOnClickListener != null) {
                            postiveOnClickListener.onClick(v);
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                }
        );

        // Runs in onCreateDialog, so a rebuilt dialog logs the event again.
        if (appState != null && appState.mFirebaseAnalytics != null) {

            Bundle bundle = new Bundle();
            bundle.putString("label", "community_feed");
            appState.mFirebaseAnalytics.logEvent("profile_update_prompt", bundle);

        }

        dialog = builder.create();
        return dialog;
    }

}
