/*
 * One-button premium welcome dialog. Its start button closes the dialog, logs an analytics event
 * and navigates to screen 3 through the menu control. Building the dialog logs a separate welcome
 * event.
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

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;

public class WelcomePremiumDialog extends AppCompatDialogFragment {

    private final static String TAG = "WelcomePremiumDialog";

    SpApplication appState;

    Dialog dialog;

    Button btnStart;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        appState = ((SpApplication) getActivity().getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup viewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_welcomepremium, null);
        builder.setView(viewGroup);

        btnStart = viewGroup.findViewById(R.id.btnStart);
        btnStart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog is closed first; analytics and navigation follow in that
                        // order.
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (appState != null && appState.mFirebaseAnalytics != null) {

                            Bundle bundle = new Bundle();
                            // Sent with an empty bundle, so this event carries no label.
                            appState.mFirebaseAnalytics.logEvent("premium_freetrial_overlay", bundle);

                        }

                        // Falls back to a new MenuControl when the host is not MainActivity.
                        // Screen 3 receives an empty bundle rather than null.
                        MenuControl menuControl = new MenuControl(getActivity(), null);
                        if (getActivity() instanceof MainActivity) {
                            menuControl = ((MainActivity) getActivity()).menuControl;
                        }
                        menuControl.gotoSreen(3, new Bundle(),null);

                    }
                }
        );

        // Logged on every build of the dialog, separately from the click event above.
        if (appState != null && appState.mFirebaseAnalytics != null) {

            Bundle bundle = new Bundle();
            bundle.putString("label", "home");
            appState.mFirebaseAnalytics.logEvent("welcome_prompt_premium", bundle);

        }

        dialog = builder.create();
        return dialog;
    }

}
