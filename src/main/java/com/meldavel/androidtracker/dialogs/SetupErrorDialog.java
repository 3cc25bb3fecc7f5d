/*
 * Dialog fragment that shows the setup error layout with a single OK button. Pressing OK closes
 * the dialog and opens the Registration activity with a true boolean extra under the goalsetup
 * key. It then finishes the current activity so the user continues from registration. It makes no
 * network calls, and saving state is left to the superclass.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.ViewGroup;
import android.widget.Button;

import com.meldavel.androidtracker.R;
import com.meldavel.app.Registration;
import com.meldavel.androidtracker.extensions.SpApplication;

public class SetupErrorDialog extends AppCompatDialogFragment {

    private static final String TAG = SetupErrorDialog.class.getSimpleName();

    SpApplication appState;
    Dialog dialog;
    Button btnOK;

    private boolean isViewAttached = true;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isViewAttached = true;
    }

    public void onDetach () {
        super.onDetach();
        isViewAttached = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_setuperror, null);
        rootView.setFocusable(true);

        appState = (SpApplication) getActivity().getApplicationContext();
        builder.setView(rootView);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Here dialog is the listener's DialogInterface parameter, which hides the field
                // of the same name.
                if (dialog != null) {
                    dialog.dismiss();
                }

                Intent intent = new Intent(getActivity(), Registration.class);
                // If Registration is already in the task, CLEAR_TOP closes the activities above it
                // instead of stacking another copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.meldavel.androidtracker.goalsetup", true);
                startActivity(intent);
                // finish follows startActivity so the activity hosting this dialog leaves the back
                // stack; getActivity must still be attached when OK is pressed.
                getActivity().finish();
            }
        });

        // Create the AlertDialog object and return it
        dialog = builder.create();

        return dialog;
    }
}
