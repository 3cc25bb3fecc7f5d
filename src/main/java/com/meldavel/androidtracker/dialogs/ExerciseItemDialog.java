/*
 * Shows the details of one exercise in an alert dialog and hands the user's start or end choice
 * back to the host through two click listeners. onCreateDialog first reads the status text, the
 * exercise item and the start position from the arguments, because the status decides which
 * buttons appear. With a non-empty status the dialog is in resume mode: it shows the status,
 * relabels Start as "Resume", keeps End visible, and adds matching Resume and End dialog buttons.
 * With no status it shows the exercise name and offers only Close. Every path that calls a
 * listener then closes the dialog.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.ExerciseItem;
import com.meldavel.androidtracker.utils.Utilities;

public class ExerciseItemDialog extends AppCompatDialogFragment {
    private static final String TAG = "ExerciseItemDialog";
    SpApplication appState;

    //ui
    Dialog dialog;
    TextView tvStatus;
    TextView tvStartingPosition;
    TextView tvAction;
    TextView tvSpecialInstructions;
    TextView tvMusclesWorked;
    TextView tvLabelMusclesWorked;
    Button btnStart;
    Button btnEnd;

    //data
    ExerciseItem exItem;
    /**
     * Null or empty means a fresh view; any other text switches the dialog into resume mode and is
     * shown in place of the exercise name.
     */
    String passStatus;
    /**
     * Stays 0 when the argument is absent; it reaches the start listener only as the clicked
     * view's tag.
     */
    int posStart = 0;
    private View.OnClickListener postiveOnClickListener;
    /**
     * The listener is read at click time, so it may be set before or after the dialog is created;
     * while it is null, Start only closes the dialog.
     */
    public void setPositiveOnClickListener(View.OnClickListener yesOnClickListener){
        this.postiveOnClickListener = yesOnClickListener;
    }
    private View.OnClickListener stopOnClickListener;
    public void setStopOnClickListener(View.OnClickListener stopOnClickListener){
        this.stopOnClickListener = stopOnClickListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog whenever the host pauses, so it is not left open when the user comes
        // back.
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            if (getArguments().containsKey("status")) passStatus = getArguments().getString("status");
            if (getArguments().containsKey("exerciseItem")) exItem = getArguments().getParcelable("exerciseItem");
            if (getArguments().containsKey("posStart")) posStart = getArguments().getInt("posStart");
        }

        appState = (SpApplication) getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ViewGroup fooView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_exerciseitem, null);
        builder.setView(fooView);

        tvStatus = (TextView) fooView.findViewById(R.id.tvStatus);
        btnStart = (Button) fooView.findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postiveOnClickListener != null) {
                    // The tag is the only way the index reaches the listener; for example,
                    // posStart 3 arrives as getTag() == 3 (an Integer).
                    v.setTag(posStart);
                    postiveOnClickListener.onClick(v);
                }
                // Runs whether or not a listener is set, so Start always closes the dialog.
                if (dialog != null) dialog.dismiss();
            }
        });
        btnEnd = (Button) fooView.findViewById(R.id.btnEnd);
        // End only makes sense for an exercise already under way, so it is hidden when no status
        // was passed.
        if (passStatus == null || passStatus.isEmpty()) btnEnd.setVisibility(View.GONE);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stopOnClickListener != null) stopOnClickListener.onClick(v);
                if (dialog != null) dialog.dismiss();
            }
        });

        if (passStatus != null && !passStatus.isEmpty()) {
            tvStatus.setText(passStatus);
            btnStart.setText("Resume");
        }
        if (exItem != null){
            // The status set just above takes priority; the exercise name is used only when there
            // is no status.
            if (passStatus == null || passStatus.isEmpty()) tvStatus.setText(exItem.name);

            tvStartingPosition = (TextView) fooView.findViewById(R.id.tvStartingPosition);
            tvStartingPosition.setText(Utilities.fromHtml(exItem.startingPosition));
            tvAction = (TextView) fooView.findViewById(R.id.tvAction);
            tvAction.setText(Utilities.fromHtml(exItem.action));
            tvSpecialInstructions = (TextView) fooView.findViewById(R.id.tvSpecialInstructions);
            tvSpecialInstructions.setText(Utilities.fromHtml(exItem.specialInstructions));

            // With no muscles text the label is hidden and the text view stays as the layout
            // defines it; otherwise the text is filled in.
            if (exItem.musclesWorked == null || exItem.musclesWorked.isEmpty()) {
                tvLabelMusclesWorked = (TextView) fooView.findViewById(R.id.tvLabelMusclesWorked);
                tvLabelMusclesWorked.setVisibility(View.GONE);
                tvLabelMusclesWorked.setVisibility(View.GONE);
            }
            else{
                tvMusclesWorked = (TextView) fooView.findViewById(R.id.tvMusclesWorked);
                tvMusclesWorked.setText(Utilities.fromHtml(exItem.musclesWorked));
            }
        }

        //analytics
        if (appState.mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("label", "workouts");
            appState.mFirebaseAnalytics.logEvent("exercise_detail", bundle);
        }

        if (passStatus != null && !passStatus.isEmpty()){
            // Resume passes btnStart with posStart as its tag, so the listener sees the same view
            // and tag as a tap on the in-layout Start button.
            builder.setNegativeButton("Resume", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    btnStart.setTag(posStart);
                    if (postiveOnClickListener != null) postiveOnClickListener.onClick(btnStart);
                    // cancel() also fires any cancel listener, while dismiss() in the End handler
                    // does not.
                    dialog.cancel();
                }
            });

            builder.setPositiveButton("End", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // End passes btnEnd, matching a tap on the in-layout End button.
                    if (stopOnClickListener != null) stopOnClickListener.onClick(btnEnd);
                    if (dialog != null) dialog.dismiss();
                }
            });
        }else{
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        dialog = builder.create();
        // Back and a tap outside both close the dialog without calling either listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
