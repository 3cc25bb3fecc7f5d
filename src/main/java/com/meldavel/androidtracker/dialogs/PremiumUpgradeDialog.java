/*
 * Shows a premium-upgrade prompt whose message text and analytics event name come from the
 * fragment arguments. The upgrade button dismisses the prompt, logs that event and navigates
 * through MenuControl, while the close button only dismisses.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;

public class PremiumUpgradeDialog  extends AppCompatDialogFragment {
    SpApplication appState;
    private static final String TAG = PremiumUpgradeDialog.class.getSimpleName();
    private boolean isViewAttached = true;
    TextView tvMessage;
    Button btnPremium;
    Button btnClose;
    Dialog dialog;
    /**
     * Default event name, kept when the arguments carry no eventValue key or carry a null value
     * for it.
     */
    String eventValue = "Premium_Info_Dialog";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewAttached = false;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {

        // Dismisses the prompt whenever the host saves state, so it does not stay up across the
        // save; nothing is written to the bundle.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        String srtMessage = "";
        if (getArguments() != null)
        {
            if ( getArguments().containsKey("srtMessage"))
            {
                srtMessage = getArguments().getString("srtMessage", srtMessage);
            }
            // Bundle.getString with a default returns that default for a null value, so only a
            // non-null argument replaces the event name; without it the message defaults to an
            // empty string.
            if ( getArguments().containsKey("eventValue"))
            {
                eventValue = getArguments().getString("eventValue", eventValue);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_premium_upgrade, null);
        rootView.setFocusable(true);
        this.appState = (SpApplication) getActivity().getApplicationContext();

        builder.setView(rootView);

        dialog = builder.create();
        tvMessage = (TextView) rootView.findViewById(R.id.tvMessage);
        tvMessage.setText(srtMessage);


        // ---show a button---
        btnPremium = (Button) rootView.findViewById(R.id.btnPremium);
        btnPremium.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                // An empty event name skips logging, and so does a missing analytics instance; the
                // event is sent with an empty parameter bundle.
                if (eventValue != null && !eventValue.isEmpty())
                {

                    if (appState.mFirebaseAnalytics != null )
                    {
                        Bundle bundleAppMeasurement = new Bundle();
                        appState.mFirebaseAnalytics.logEvent(eventValue, bundleAppMeasurement);
                    }
                }
                MenuControl menuCtrl = new MenuControl(getActivity(), null);
                // Navigation happens after the dismiss, whether or not the event was logged.
                menuCtrl.gotoSreen(3, null, "PREMIUM");
            }
        });


        // ---show a button---
        btnClose = (Button) rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (dialog != null)
                {
                    dialog.dismiss();
                }
            }
        });

        return dialog;
    }
}
