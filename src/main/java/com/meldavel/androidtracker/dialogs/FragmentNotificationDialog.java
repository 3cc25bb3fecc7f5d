/*
 * Shows the app-wide notice held in SpApplication as an alert with custom colours and two buttons.
 * onCreateDialog copies the notice text and its optional background and text colours into the
 * inflated layout. It wires the accept button to log an optional analytics event and open the
 * notice URL, either in an outside app or in the app's own web view screen, and wires the cancel
 * button to close the dialog. When no notice is set, the alert is created without a view or
 * buttons.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;

public class FragmentNotificationDialog extends AppCompatDialogFragment {
    LinearLayout llDialogNotice;
    TextView tvDialogNotice;
    SpApplication appState;

    /**
     * This override is empty, so nothing is written to the state bundle, including anything the
     * superclass would add.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * An empty public constructor, which Android needs to recreate the fragment.
     */
    public FragmentNotificationDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        View vNoticeDialog = getActivity().getLayoutInflater().inflate(R.layout.notification_dialog, null);
        appState = ((SpApplication) getActivity().getApplicationContext());
        String hexColor;

        if (appState.spNotice != null) {
            llDialogNotice = (LinearLayout) vNoticeDialog.findViewById(R.id.llDialogNotice);
            tvDialogNotice = (TextView) vNoticeDialog.findViewById(R.id.tvDialogNotice);
            tvDialogNotice.setText(appState.spNotice.strMsg);
            // An empty colour string leaves the layout's own background in place.
            if (!appState.spNotice.cBackground.isEmpty()) {
                if (appState.spNotice.cBackground.contains("#")) {
                    hexColor = appState.spNotice.cBackground;
                } else {
                    // A value without '#' is read as a decimal integer, masked to its low 24 bits
                    // and written as six hex digits, which drops any alpha. For example, "255"
                    // gives "#0000FF" and "-1" gives "#FFFFFF". Text that is not an integer throws
                    // NumberFormatException.
                    hexColor = String.format("#%06X", (0xFFFFFF & Integer.parseInt(appState.spNotice.cBackground)));
                }

                // parseColor treats the converted "#RRGGBB" form as an opaque colour. A value that
                // already contains '#' is passed through as given.
                llDialogNotice.setBackgroundColor(Color.parseColor(hexColor));
            }

            if (!appState.spNotice.cText.isEmpty()) {
                if (appState.spNotice.cText.contains("#")) {
                    hexColor = appState.spNotice.cText;
                } else {
                    hexColor = String.format("#%06X", (0xFFFFFF & Integer.parseInt(appState.spNotice.cText)));
                }

                // Text colour follows the same conversion rules as the background above.
                tvDialogNotice.setTextColor(Color.parseColor(hexColor));
            }

            builder.setView(vNoticeDialog)
                    .setPositiveButton(appState.spNotice.strButtonAccept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // record the fact that the user saw and accepted the notice
                            if(appState.spNotice.strFirebaseEventName != null && !appState.spNotice.strFirebaseEventName.isEmpty()) {
                                if(appState.mFirebaseAnalytics != null) {
                                    // -- app measurement (firebase google analytics)
                                    Bundle bundleAppMeasurement = new Bundle();
                                    appState.mFirebaseAnalytics.logEvent(appState.spNotice.strFirebaseEventName, bundleAppMeasurement);
                                }
                            }

                            // Any value other than 1 opens the URL inside the app.
                            if(appState.spNotice.intOpenExternal == 1) {
                                // -- open externally
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.spNotice.strURL));
                                // resolveActivity returns null when no installed app handles the
                                // URL. In that case the code falls back to the in-app screen with
                                // the same arguments as the else branch.
                                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                                    getActivity().startActivity(i);
                                } else {
                                    // default to webview
                                    Bundle args = new Bundle();
                                    // The index -1 and showBack 1 are passed along with the URL to
                                    // the screen opened through MainActivity's menuControl. That
                                    // cast requires the host activity to be MainActivity.
                                    args.putInt("com.meldavel.androidtracker.webviewIndex", -1);
                                    args.putInt("com.meldavel.androidtracker.showBack", 1);
                                    args.putString("com.meldavel.androidtracker.viewurl", appState.spNotice.strURL);
                                    ((MainActivity) getActivity()).menuControl.gotoSreen(24, args, "MELDAVEL");
                                }
                            } else {
                                // -- open in webview
                                Bundle args = new Bundle();
                                args.putInt("com.meldavel.androidtracker.webviewIndex", -1);
                                args.putInt("com.meldavel.androidtracker.showBack", 1);
                                args.putString("com.meldavel.androidtracker.viewurl", appState.spNotice.strURL);
                                ((MainActivity) getActivity()).menuControl.gotoSreen(24, args, "MELDAVEL");
                            }
                        }
                    })

                    .setNegativeButton(appState.spNotice.strButtonCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Uses cancel rather than dismiss, so any cancel listener set on the
                            // dialog also runs.
                            if (getDialog() != null)
                                getDialog().cancel();
                        }
                    });
        }
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        return dialog;
    }
}
