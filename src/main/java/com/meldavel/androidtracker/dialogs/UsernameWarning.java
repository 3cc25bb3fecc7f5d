/*
 * Prompt asking the user to confirm the username held by the application, shown in capitals in the
 * title. Continue sends a request to accept it and closes the dialog when the reply arrives,
 * whatever the reply says. Update opens screen 42 through the menu control and closes the dialog
 * at once. Building the dialog also logs an analytics event.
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

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;

public class UsernameWarning extends AppCompatDialogFragment {

    private final static String TAG = "UsernameWarning";

    SpApplication appState;

    Dialog dialog;

    TextView tvTitle;
    Button btnContinue;
    Button btnUpdate;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Supplies the username for the title and the state for the request's standard query
        // string.
        appState = ((SpApplication) getActivity().getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup viewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_usernamewarning, null);
        builder.setView(viewGroup);

        tvTitle = viewGroup.findViewById(R.id.tvTitle);
        // Upper-cased for display only; the request built below sends no name.
        tvTitle.setText(
                "Hey " +
                        appState.getUserName().toUpperCase() +
                        ", is this what you want us to call you?"
        );

        btnContinue = viewGroup.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog stays open until the request callback closes it.
                        acceptGeneratedUsername();
                    }
                }
        );

        btnUpdate = viewGroup.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // prefer the activity's own menu control when hosted by MainActivity
                        MenuControl menuControl = new MenuControl(getActivity(), null);
                        // A fresh MenuControl is built first and replaced by the activity's own
                        // when the host is MainActivity, so other hosts can still navigate.
                        if (getActivity() instanceof MainActivity) {
                            menuControl = ((MainActivity) getActivity()).menuControl;
                        }
                        menuControl.gotoSreen(42, null,null);

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                }
        );

        if (appState != null && appState.mFirebaseAnalytics != null) {

            Bundle bundle = new Bundle();
            bundle.putString("label", "community_feed");
            appState.mFirebaseAnalytics.logEvent("username_prompt", bundle);

        }

        dialog = builder.create();
        return dialog;
    }

    /* ASYNC HTTP REQUESTS */

    private void acceptGeneratedUsername() {

        // Appends the shared standard query string for this app state and activity after the fixed
        // a and rformat parameters.
        String urlSuffix = "/iphone/iphone_handler2.asp?app_type=f&a=130&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());
        new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                // The response is not inspected; any reply, error or not, just closes the prompt.
                if (dialog != null) {
                    dialog.dismiss();
                }

            }

        }.execute(urlSuffix);

    }

}
