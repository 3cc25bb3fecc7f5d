/*
 * Shows a compose box for posting a short chat entry to one forum and, on success, turns the
 * server's threadItem into a MobileChatItem. setDialogData must run before the dialog is created,
 * because onCreateDialog reads the default post from it; it also supplies the forum id and an
 * adapter. On creation the dialog also fetches instructions and guidelines with a second request,
 * whose reply only updates the instruction text and the guidelines popup. Posting sends the
 * trimmed entry with the forum id. processResponse hands the new item to the OnChatPost listener
 * if one is set, or else inserts it at the top of the adapter, then closes the dialog. Errors show
 * an alert and leave the text in place for another try.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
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
import com.meldavel.androidtracker.listeners.OnChatPost;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PostChatDialog  extends AppCompatDialogFragment {

    private final static String TAG = PostChatDialog.class.getSimpleName();
    private ProgressDialog progressDialog1 = null;
    /**
     * Read only by the input-message callback, to drop a reply that arrives after the fragment has
     * detached.
     */
    private boolean isViewAttached = true;
    SpApplication appState;
    Dialog dialog;
    TextInputEditText etChatEntry;
    TextInputLayout tilChatEntry;
    Button btnCancel;
    Button btnPostChat;
    Button btnGuidlines;
    TextView tvCharsLeft;
    TextView tvInstructions;
    /**
     * Used only when no OnChatPost listener is set; its items list takes the new post at index 0.
     */
    MobileChatReplyListAdapter mobileChatAdapter;
    OnChatPost mOnChatPost;
    AlertDialog guidlinesDialog;
    /**
     * Default forum id; replaced by setDialogData and sent as forumId with every post.
     */
    int intForumId = 175;
    /**
     * Must not be null when onCreateDialog runs, because isEmpty is called on it.
     */
    String strDefaultPost = "";
    /**
     * Used only by the character counter; the post itself sends the entry whatever its length.
     */
    int intMaxChars = 250;
    /**
     * Local text for the guidelines popup until a server reply supplies its own.
     */
    String strGuidlines="Mobile Chat is designed for short chats with other mobile users. It is not connected to the ExampleFit Message Boards, and our staff does not reply to questions in these topics. Please adhere to the following guidelines when posting:\n\nRespect everyone's opinions\nNo profanity, explicit content or attacks on other members\nNo advertising or product promotion";

    /**
     * Call before the dialog is shown, because the default post is read once in onCreateDialog.
     */
    public void setDialogData(MobileChatReplyListAdapter mobileChatAdapter,int intForumId,String strDefaultPost){
        this.mobileChatAdapter = mobileChatAdapter;
        this.intForumId = intForumId;
        this.strDefaultPost = strDefaultPost;
    }
    /**
     * Sets the OnChatPost listener; when set, it receives the new item instead of the adapter.
     */
    public void setOnProfileUpdateListener(OnChatPost listener){
        mOnChatPost = listener;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isViewAttached = true;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        isViewAttached=false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;
        if (progressDialog1 != null && progressDialog1.isShowing())
            progressDialog1.dismiss();
    }
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Dismisses the dialog each time the fragment's state is saved; super is not called and
        // outState is left untouched.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_postchat, null);
        root.setFocusable(true);

        appState = ((SpApplication) getActivity().getApplicationContext());

        builder.setView(root);
        dialog = builder.create();
        // A stray tap outside the dialog does not discard the draft.
        dialog.setCanceledOnTouchOutside(false);
        btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if(dialog != null)
                    dialog.dismiss();
            }
        });

        // Built once per onCreateDialog and reused by every Guidelines click; its message is
        // replaced later if the server sends guidelines.
        guidlinesDialog = new AlertDialog.Builder(getActivity()).create();
        guidlinesDialog.setTitle("Chat Guidelines");
        guidlinesDialog.setMessage(strGuidlines);
        guidlinesDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        btnGuidlines = (Button) root.findViewById(R.id.btnGuidlines);
        btnGuidlines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!getActivity().isFinishing())
                    guidlinesDialog.show();
            }
        });
        etChatEntry = (TextInputEditText) root.findViewById(R.id.etChatEntry);
        etChatEntry.addTextChangedListener(etChatEntry_TextWatcher);
        tvCharsLeft = (TextView) root.findViewById(R.id.tvCharsLeft);
        tvInstructions = (TextView) root.findViewById(R.id.tvInstructions);

        // request focus
        etChatEntry.requestFocus();
        // force the softkeyboard to pop up
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so typing can start at once; Cancel and Post hide it again
        // from their own views.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // The text set here fires the watcher, so the counter includes the leading space: a
        // 9-character default gives length 10 and shows 240 characters left.
        if(!strDefaultPost.isEmpty())
            etChatEntry.setText(" "+strDefaultPost);
        btnPostChat = (Button) root.findViewById(R.id.btnPostChat);
        btnPostChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post starts first and then the keyboard is hidden; the dialog stays open
                // until processResponse sees success.
                postThreadedHTTPChat();

                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        //get input message from server
        getThreadedHTTPInputMessage();
        return dialog;
    }

    private void postThreadedHTTPChat() {
        // Reuses a progress dialog that is already showing and skips it while the activity
        // finishes; it cannot be cancelled, so it stays up until the callback.
        if ((progressDialog1==null || !progressDialog1.isShowing()) && !getActivity().isFinishing())
            progressDialog1 = ProgressDialog.show(getActivity(), "","Posting Chat...", true, false);

        String strEntry = etChatEntry.getText().toString().trim();
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new NameValuePair("a", "postchat"));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("forumId", String.valueOf(intForumId)));
        params.add(new NameValuePair("txtMessageEntry", strEntry));

        String requestURL = "/mobile-chat/chat_handler.asp?"+appState.session_ID+"&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The reply is dropped when the activity is gone, and the progress dialog is then
                // left for onDestroy.
                if (getActivity() == null || getActivity().isFinishing()) return;
                try {
                    processResponse(result);
                } catch (JSONException e) {
                    Log.e(TAG,"json parse exception : " + e.toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage("A server error occurred. Please try again.");
                    builder.setPositiveButton("ok", null);
                    builder.show();
                }
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };
        // Three arguments here, against the five-argument multipart form in the photo dialog; the
        // entry and forumId travel in params.
        spNetworkTask.execute(requestURL, "POST", params);
    }
    private void processResponse(String response) throws JSONException {
        // json
        if(response.length() > 0) {

            Object objResp = new JSONTokener(response).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                // Only this branch closes the dialog, and it does so even when no threadItem comes
                // back, in which case nothing is added anywhere.
                if (joResp.has("success") && joResp.getInt("success") == 1) { //successfully sent mobile chat entry
                    if(joResp.has("threadItem")) {
                        JSONObject row = joResp.getJSONObject("threadItem");

                        String editeddate="";
                        long usernumber = 0;
                        if(joResp.has("user_number"))
                            usernumber = Utilities.safeParseLong(joResp.getString("user_number"));
                        final int forumId = row.getInt("forumid");
                        // All of these keys are required. A missing one throws JSONException,
                        // which gets an alert, and the dialog stays open with nothing added.
                        final MobileChatItem mci = new MobileChatItem(row.getLong("threadid"),
                                row.getString("threadentry"),
                                row.getString("imageUrl"),
                                row.getString("username"),
                                row.getString("threadDate"),
                                row.getInt("totalreplies"),
                                forumId,
                                1,
                                editeddate,usernumber);

                        // The listener and the adapter are alternatives: with a listener set, the
                        // adapter is left untouched even if one was given.
                        if(mOnChatPost != null)
                            mOnChatPost.OnChatPost(mci);
                        else if (mobileChatAdapter != null) {
                            // add new item to the top of the adapter and refresh it
                            mobileChatAdapter.items.add(0,mci);
                            mobileChatAdapter.notifyDataSetChanged();
                        }
                    }
                    if (dialog != null)
                        dialog.dismiss();
                }
                else { //error sending mobile chat entry
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        // A non-empty msg from the server replaces the default text.
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                            errMsg = joResp.getString("msg");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);
                        if(!getActivity().isFinishing())
                            builder.show();
                    }
                }
            }else {
                // Any non-object reply, such as a JSON array, gets the generic alert.
                String errMsg = "A server error occurred. Please try again.";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok",null);
                if(!getActivity().isFinishing())
                    builder.show();
            }
        }
    }
    private void getThreadedHTTPInputMessage() {
        final String requestURL = "/mobile-chat/chat_handler.asp?a=loadinputmessage&reqNative=1&"+appState.session_ID+"&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Checks attachment rather than getActivity, and on a parse error only logs, so a
                // failure just keeps the local instructions and guidelines.
                if (!isViewAttached )
                    return;
                try {
                    processThreadDataResponse(result);
                } catch (JSONException e) {
                    Log.e(TAG,"json parse exception : " + e.toString());
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }
    private void processThreadDataResponse(String response) throws JSONException {
        // json
        if(response.length() > 0) {
            try{
                Object objResp = new JSONTokener(response).nextValue();
                // The cast throws when the reply is not an object; that exception, like any other
                // here, is caught below and ignored, so this method never actually propagates
                // JSONException.
                JSONObject joResp = (JSONObject) objResp;
                if(joResp.has("success")) {
                    int intUploadSuccess = joResp.getInt("success");
                    // Only success 1 applies the reply; instructions and guidelines are each
                    // optional and each replaces its shown text independently.
                    if(intUploadSuccess == 1) {
                        if(joResp.has("instructions"))
                            tvInstructions.setText(joResp.getString("instructions"));
                        if(joResp.has("guidelines")) {
                            strGuidlines = joResp.getString("guidelines");
                            // Updating the existing popup means a later Guidelines click shows the
                            // server text.
                            guidlinesDialog.setMessage(strGuidlines);
                        }
                    }
                }
            } catch (Exception e){
            }
        }
    }
    /**
     * Only onTextChanged does work, and it recomputes from the full length each time, so pastes
     * and deletions are counted correctly.
     */
    private final TextWatcher etChatEntry_TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // At exactly 250 characters the label shows 0 characters left; at 260 it shows 10
        // characters over limit.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // show chars left text
            int intStrLen = s.length();
            // At 40 characters the label shows "210 characters left". Above the limit the label
            // shows how many characters are over, and posting is not blocked.
            if(intStrLen <=intMaxChars)
                tvCharsLeft.setText(  String.valueOf(intMaxChars - s.length()) + " characters left");
            else
                tvCharsLeft.setText(  String.valueOf(intStrLen - intMaxChars) + " characters over limit");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
