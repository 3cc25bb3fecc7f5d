/*
 * A dialog that shows a prompt with Cancel and Go buttons. Both buttons close it, and Go first
 * calls the listener's onAddPost. Building the dialog logs a welcome-prompt analytics event when
 * analytics is available. The created AlertDialog is kept in a field so that the click handlers
 * and onSaveInstanceState can close it later. The listener must be set through
 * setPositiveOnClickListener before Go is tapped, or Go only closes the dialog.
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
import com.meldavel.androidtracker.listeners.OnAddFeedPostListener;

public class FeedOverlay extends AppCompatDialogFragment {

    private static final String TAG = "FeedOverlay";
    /**
     * Set at the end of onCreateDialog and read later by the button handlers and
     * onSaveInstanceState, which run after it is assigned.
     */
    Dialog dialog;

    Button btnCancel;
    Button btnGo;
    SpApplication appState;

    private OnAddFeedPostListener postiveOnClickListener;

    public void setPositiveOnClickListener(OnAddFeedPostListener listener) {
        this.postiveOnClickListener = listener;
    }

    /**
     * Closes the prompt whenever the fragment's state is saved, so it does not stay open past that
     * point.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialog != null)
            dialog.dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The cast requires the application object to be an SpApplication; appState is only used
        // here for its analytics instance.
        appState = ((SpApplication) this.getActivity().getApplicationContext());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.DialogTransparent);

        // Inflated with a null parent because the AlertDialog supplies the container when setView
        // is applied.
        ViewGroup viewGroup = (ViewGroup) this.getActivity().getLayoutInflater().inflate(R.layout.dialog_feedoverlay, null);

        builder.setView(viewGroup);

        btnCancel = (Button) viewGroup.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });


        btnGo = (Button) viewGroup.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, Go behaves exactly like Cancel.
                if (postiveOnClickListener != null) {
                    postiveOnClickListener.onAddPost();
                }
                if (dialog != null)
                    dialog.dismiss();
            }
        });


        // Log the welcome prompt event
        if (appState.mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("label", "community_feed");
            appState.mFirebaseAnalytics.logEvent("feed_welcome_prompt", params);
        }

        final AlertDialog alertDialog = builder.create();
        dialog = alertDialog;
        return alertDialog;

    }
}
