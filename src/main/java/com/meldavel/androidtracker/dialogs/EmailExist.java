package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.transition.TransitionManager;

import com.google.android.material.textfield.TextInputEditText;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;

/**
 * Dialog that opens either on the existing-email prompt or, with bForgotPass, on the
 * forgot-password form. Clicks only log analytics and pass the event to listeners set by the host;
 * the host then calls hidePrompt and showSent to switch to the sent panel.
 */
public class EmailExist extends AppCompatDialogFragment {
    private static final String TAG = "EmailExist";
    SpApplication appState;

    //ui
    Dialog dialog;
    Button btnEmail;
    Button btnForgotSend;

    Button btnLogin;
    Button btnContinue;
    Button btnOkay;

    public RelativeLayout rlPrompt;
    public RelativeLayout rlSent;
    public RelativeLayout rlForgot;
    public TextInputEditText etForgotEmail;

    //flag
    public boolean bForgotPass = false;
    public String strEmailAddr = "";

    //action on click events
    private DialogInterface.OnClickListener btnEmail_OnClickListener;
    /**
     * Both btnEmail and btnForgotSend call this listener with BUTTON_POSITIVE, so the host cannot
     * tell them apart by the button code. It can check bForgotPass or getEmail instead.
     */
    public void set_btnEmail_OnClickListenerOnClickListener(DialogInterface.OnClickListener onSaveListener){
        this.btnEmail_OnClickListener = onSaveListener;
    }
    private DialogInterface.OnClickListener btnLogin_OnClickListener;
    public void set_btnLogin_OnClickListenerOnClickListener(DialogInterface.OnClickListener onSaveListener){
        this.btnLogin_OnClickListener = onSaveListener;
    }
    private DialogInterface.OnClickListener btnContinue_OnClickListener;
    public void set_btnContinue_OnClickListenerOnClickListener(DialogInterface.OnClickListener onSaveListener){
        this.btnContinue_OnClickListener = onSaveListener;
    }

    /**
     * Hides whichever panel was shown at creation, chosen by bForgotPass. Before onCreateDialog
     * the views are null and this does nothing.
     */
    public void hidePrompt(){
        if (bForgotPass){
            if (rlForgot != null){
                TransitionManager.beginDelayedTransition(rlForgot);
                rlForgot.setVisibility(View.GONE);
            }
        }else{
            if (rlPrompt != null){
                TransitionManager.beginDelayedTransition(rlPrompt);
                rlPrompt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until onCreateDialog has found the views.
     */
    public void showSent(){
        if (rlSent != null){
            TransitionManager.beginDelayedTransition(rlSent);
            rlSent.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Returns "" before the views exist. Otherwise it returns the forgot-email field with
     * surrounding spaces removed.
     */
    public String getEmail(){
        String strFE = "";
        if (etForgotEmail != null) strFE = etForgotEmail.getText().toString().trim();
        return strFE;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        appState = (SpApplication) getActivity().getApplicationContext();

        //check the argument passed to dialog
        if (getArguments() != null) {
            // containsKey keeps the field defaults (false and "") when an argument is absent.
            if (getArguments().containsKey("bForgotPass")) bForgotPass = getArguments().getBoolean("bForgotPass", bForgotPass);
            if (getArguments().containsKey("strEmailAddr")) strEmailAddr = getArguments().getString("strEmailAddr", strEmailAddr);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogAccent);
        final ViewGroup fooView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_emailexist, null);
        builder.setView(fooView);

        rlPrompt = (RelativeLayout)fooView.findViewById(R.id.rlPrompt);
        rlSent = (RelativeLayout)fooView.findViewById(R.id.rlSent);
        rlForgot = (RelativeLayout)fooView.findViewById(R.id.rlForgot);
        // All three panels are reset first, so exactly one of prompt or forgot is visible and sent
        // starts hidden.
        rlPrompt.setVisibility(View.VISIBLE);
        rlSent.setVisibility(View.GONE);
        rlForgot.setVisibility(View.GONE);
        if (bForgotPass){
            rlPrompt.setVisibility(View.GONE);
            rlForgot.setVisibility(View.VISIBLE);
        }

        //text
        etForgotEmail =(TextInputEditText) fooView.findViewById(R.id.etForgotEmail);
        //prefill it with email addr if passed into the dialog
        if (strEmailAddr != null && !strEmailAddr.isEmpty()) etForgotEmail.setText(strEmailAddr);

        //if show forgot email prompt, set focus to email container in dialog
        if (bForgotPass){
            etForgotEmail.requestFocus();
            // The keyboard is forced open only when the activity reports a focused view.
            if (getActivity().getCurrentFocus() != null){
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }

        btnEmail = (Button) fooView.findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //just capture the click event sending the email
                //the magic has to run on the parent or whom implemented this dialog
                //so we can get a return from the user
                if (appState.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("label", "registration");
                    appState.mFirebaseAnalytics.logEvent("send_magic_link", bundle);
                }
                // dialog is assigned before create returns, so it is set by the time any click
                // arrives.
                if (btnEmail_OnClickListener != null) btnEmail_OnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        //forgot send
        btnForgotSend = (Button) fooView.findViewById(R.id.btnForgotSend);
        btnForgotSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //just capture the click event sending the email
                //the magic has to run on the parent or whom implemented this dialog
                //so we can get a return from the user

                //hide keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The forgot form forces the keyboard open, so it is hidden before handing off to
                // the host.
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                if (appState.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("label", "registration");
                    appState.mFirebaseAnalytics.logEvent("send_magic_link", bundle);
                }
                // Logs the same event and sends the same button code as btnEmail.
                if (btnEmail_OnClickListener != null) btnEmail_OnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        btnLogin = (Button) fooView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //just capture the click event redirect to login
                //the magic has to run on the parent or whom implemented this dialog
                //so we can get a return from the user
                if (btnLogin_OnClickListener != null) btnLogin_OnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        btnContinue = (Button) fooView.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //just capture the click event redirect to continue with provided email
                //the magic has to run on the parent or whom implemented this dialog
                //so we can get a return from the user
                if (btnContinue_OnClickListener != null) btnContinue_OnClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
            }
        });
        btnOkay = (Button) fooView.findViewById(R.id.btnOkay);
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //just capture the click event redirect back to parent after success
                //the magic has to run on the parent or whom implemented this dialog
                //so we can get a return from the user
                if (dialog != null) dialog.dismiss();

                if (appState.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("label", "registration");
                    appState.mFirebaseAnalytics.logEvent("email_sent_okay", bundle);
                }
                if (getActivity() != null) getActivity().finish(); //close the hosting activity
            }
        });

        //track opening of dialog
        if (appState.mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("label", "registration");
            appState.mFirebaseAnalytics.logEvent("email_exist_prompt", bundle);
        }

        dialog = builder.create();
        // The window fills the screen in both width and height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
        return dialog;
    }
}
