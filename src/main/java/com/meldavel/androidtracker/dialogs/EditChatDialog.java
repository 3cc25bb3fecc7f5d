/*
 * Lets the user rewrite an existing chat thread or reply and send the change to the server.
 * onCreateDialog builds the form, opens the keyboard and prefills the text from the fragment
 * arguments. The Post button calls postThreadedHTTPChatEdit, which shows a progress popup and
 * sends the text in a background network task whose result goes to processResponse. On success
 * processResponse copies the server's version into the chat item or reply item set by the caller,
 * refreshes the shared list adapter and closes the dialog. On failure it shows an alert and leaves
 * the dialog open for another try.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.MobileChatReplyListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Callers must pass the list adapter, and the chat item or reply item that matches the post type
 * argument, through the setters before a successful save is processed, because processResponse
 * writes to them directly.
 */
public class EditChatDialog extends AppCompatDialogFragment {
    private static final String TAG = EditChatDialog.class.getSimpleName();
    Dialog dialog;
    SpApplication appState;
    Button btnCancel, btnPost;
    TextInputEditText etChatEntry;
    TextView tvCharsLeft;
    MobileChatReplyListAdapter mobileChatAdapter;

    /**
     * These are filled only from the fragment arguments in onCreateDialog. postType decides
     * whether processResponse updates mci ("postchat") or mcri ("postreply"). messageId and
     * forumId stay 0 when their keys are absent.
     */
    String postType, txtMessageEntry;
    long messageId;
    int forumId;

    /**
     * Shared by three places: postThreadedHTTPChatEdit shows it, the network callback dismisses
     * it, and onDestroy dismisses it if the fragment goes away before the response arrives.
     */
    private ProgressDialog progressDialog1 = null;
    private boolean isViewAttached = true;

    MobileChatItem mci;
    MobileChatReplyItem mcri;

    /**
     * Used only by the counter label. postThreadedHTTPChatEdit sends the trimmed text whatever its
     * length.
     */
    int intMaxChars = 250;

    public void setListAdapter(MobileChatReplyListAdapter mAdapter) {
        this.mobileChatAdapter = mAdapter;
    }

    public void setChatItem(MobileChatItem mci) {
        this.mci = mci;
    }

    public void setChatReplyItem(MobileChatReplyItem mcri) {
        this.mcri = mcri;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.isViewAttached = false;
    }

    /**
     * The popup is closed here because the network callback skips its own dismissal when the
     * activity is gone or finishing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.isViewAttached = false;
        if (this.progressDialog1 != null && this.progressDialog1.isShowing()) {
            this.progressDialog1.dismiss();
        }
    }

    /**
     * Dismisses the dialog instead of saving any state, so the edit form does not stay open across
     * a state save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        final ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_editchat, null);
        root.setFocusable(true);
        appState = ((SpApplication) getActivity().getApplicationContext());
        builder.setView(root);

        // Create the AlertDialog object and return it
        dialog = builder.create();
        // Touches outside the dialog are ignored, so a half-typed edit closes only through Cancel,
        // a successful Post or the back key.
        dialog.setCanceledOnTouchOutside(false);

        btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the keyboard using this button's window token before dismissing, because
                // the keyboard was forced open when the dialog was built.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        etChatEntry = (TextInputEditText) root.findViewById(R.id.etChatEntry);
        // The watcher is attached before the arguments prefill the text further down, so that
        // setText also fires it and the counter reflects the prefilled length from the start.
        etChatEntry.addTextChangedListener(etChatEntry_TextWatcher);
        tvCharsLeft = (TextView) root.findViewById(R.id.tvCharsLeft);

        // then show the soft keyboard for the user to enter in their comment
        etChatEntry.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the dialog window is not yet shown. The
        // Cancel and Post handlers close it again.
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        btnPost = (Button) root.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request starts before the keyboard is hidden. The dialog itself stays open
                // until processResponse sees success.
                postThreadedHTTPChatEdit();
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        if (getArguments() != null) {
            if (getArguments().containsKey("postype")) {
                postType = getArguments().getString("postype", postType);
            }
            if (getArguments().containsKey("txtMessageEntry")) {
                txtMessageEntry = getArguments().getString("txtMessageEntry", txtMessageEntry);
                etChatEntry.setText(txtMessageEntry);
                // Moves the cursor after the prefilled text so typing continues at the end.
                etChatEntry.setSelection(etChatEntry.getText().length());
            }
            if (getArguments().containsKey("messageId")) {
                messageId = getArguments().getLong("messageId", messageId);
            }
            if (getArguments().containsKey("forumId")) {
                forumId = getArguments().getInt("forumId", forumId);
            }
        }

        return dialog;
    }

    private void postThreadedHTTPChatEdit() {
        // A second tap while the popup is still showing reuses it rather than stacking another,
        // but the request below is sent either way. The popup is indeterminate and not cancelable,
        // so it stays until the callback or onDestroy closes it.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing()) {
            // show popup
            progressDialog1 = ProgressDialog.show(getActivity(), "",
                    "Saving...", true, false);
        }

        // Leading and trailing whitespace is dropped from what is sent, although the counter
        // included it.
        final String strEntry = etChatEntry.getText().toString().trim();

        List<NameValuePair> params = new ArrayList<>(3);
        // postType selects the server action, and the same string later picks which local item
        // processResponse updates.
        params.add(new NameValuePair("a", postType));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("messageId", String.valueOf(messageId)));
        params.add(new NameValuePair("forumId", String.valueOf(forumId)));
        params.add(new NameValuePair("txtMessageEntry", strEntry));

        // set URL
        String mRequestURL = "/mobile-chat/chat_handler.asp?" + appState.session_ID
                + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

        // make the request
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            // When the fragment is detached or its activity is finishing, the whole result is
            // ignored, including the progress dismissal, which onDestroy handles instead.
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);

                // Make sure the activity is still here and if so, the user might still care about the response
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        // A malformed response gets an alert. The progress popup still closes and
                        // the edit dialog stays open.
                        processResponse(result);
                    } catch (JSONException e) {
                        Log.e(TAG, "json parse exception : " + e.toString());
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage("A server error occurred. Please try again.");
                        builder.setPositiveButton("ok", null);
                        builder.show();
                    }

                    // stop showing progressbar - done processing
                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        // This runs after processResponse, so on success the edit dialog closes
                        // first and the popup follows. An empty response ends here with no alert
                        // at all.
                        progressDialog1.dismiss();
                    }
                }
            }
        };

        // The task receives the relative URL, the method string and the parameter list, in that
        // order.
        spNetworkTask.execute(mRequestURL, "POST", params);
    }

    private void processResponse(String str) throws JSONException {
        // An empty response skips every branch: nothing is updated and no alert appears.
        if (str.length() > 0) {
            // nextValue accepts any JSON value. An array or a bare string therefore reaches the
            // else branch below as a server error, while text that is not JSON throws
            // JSONException to the caller's alert.
            Object objResp = new JSONTokener(str).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                // Only a success value of 1 counts as saved. A missing key, 0 or any other number
                // falls to the error branch, and a value that cannot be read as a number throws
                // JSONException.
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    // edit saved - update the local item and close the dialog
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm a");
                    String editeddatereply = sdf.format(new Date());

                    if (postType.equals("postreply")) {
                        // successfully edited reply - update the local list item being edited
                        if (joResp.has("replyItem")) {
                            JSONObject rowReply = joResp.getJSONObject("replyItem");

                            // Falls back to 0 when the server omits user_number.
                            long usernumberreply = 0;
                            if (rowReply.has("user_number")) {
                                usernumberreply = Utilities.safeParseLong(rowReply.getString("user_number"));
                            }

                            // replyentry and replyDate must both be present. If either is missing,
                            // JSONException is thrown into the caller's alert path.
                            mcri.replyentry = rowReply.getString("replyentry");
                            mcri.replydate = rowReply.getString("replyDate");
                            mcri.editdate = editeddatereply;
                            mcri.usernumber = usernumberreply;
                        }
                    }

                    // A postType that matches neither value updates no item, but the list is still
                    // refreshed and the dialog still closes.
                    if (postType.equals("postchat")) {
                        if (joResp.has("threadItem")) {
                            JSONObject row = joResp.getJSONObject("threadItem");

                            mci.profileImgURL = row.getString("imageUrl");
                            mci.threadentry = row.getString("threadentry");
                            mci.threaddate = row.getString("threadDate");
                            mci.editdate = editeddatereply;
                        }
                    }

                    // refresh the comments listview
                    mobileChatAdapter.notifyDataSetChanged();

                    // Because the dialog closes only on success, the typed text stays available
                    // for another try after any failure.
                    if (dialog != null)
                        dialog.dismiss();
                } else {
                    // something went wrong i guess, whether it was an error message or unexpected data
                    if (getActivity() != null) {
                        // A non-empty msg from the server replaces this generic text.
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                            errMsg = joResp.getString("msg");

                        // show error popup with appropriate message
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);

                        // The alert is built, but it is shown only while the activity is not
                        // finishing.
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    }
                }
            } else {
                // not getting anything or at least not an object
                // something went totally wrong
                if (getActivity() != null) {
                    // Reached when the response parses to a JSON value that is not an object.
                    String errMsg = "A server error occurred. Please try again.";

                    // show error popup with appropriate message
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);

                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Updates the counter. For example, 240 characters shows "10 characters left". Past 250 the
     * label shows how many characters are over.
     */
    private final TextWatcher etChatEntry_TextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, 250 characters gives "0 characters left" and 251 gives "1 characters
            // over limit". The count includes whitespace that posting later trims.
            int intStrLen = s.length();
            if (intStrLen <= intMaxChars) {
                tvCharsLeft.setText(String.valueOf(intMaxChars - s.length()) + " characters left");
            } else {
                tvCharsLeft.setText(String.valueOf(intStrLen - intMaxChars) + " characters over limit");
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

}
