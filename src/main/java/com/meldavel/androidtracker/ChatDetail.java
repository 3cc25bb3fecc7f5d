/*
 * Shows one chat thread with its replies and reloads it on every resume and on pull-to-refresh.
 * onCreate reads the thread id from the intent, defaulting to 0, binds the list and wires the
 * refresh gesture. Both triggers call getThreadedHTTPData, whose background task shows raw error
 * text in a dialog or passes the JSON to processResponse. processResponse clears and refills the
 * shared adapterList with a single MobileChatItem that carries the replies, then sets a new
 * adapter on the list.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.widget.ListView;

import com.meldavel.androidtracker.adapters.MobileChatReplyListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatDetail extends SpActivity {

    private static final String TAG = ChatDetail.class.getSimpleName();

    private ProgressDialog progressDialog1 = null;

    ListView lvChatList;
    MobileChatReplyListAdapter mobileChatAdapter;
    /**
     * After a successful parse it holds exactly one item, the thread itself; the replies hang off
     * that item's replyList.
     */
    List<MobileChatItem> adapterList = new ArrayList<MobileChatItem>();

    long threadId;
    int intForumId = 0;

    private SwipeRefreshLayout swlContainer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        activityName = "Mobile Chat Detail";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Chat Detail");

        // Stays 0 when the extra is absent, and the request is then sent with threadid=0.
        threadId = 0;

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("com.meldavel.androidtracker.threadid")) {
                threadId = extras.getLong("com.meldavel.androidtracker.threadid", threadId);
                threadId = extras.getLong("com.meldavel.androidtracker.threadid", threadId);
            }
        }

          lvChatList = (ListView) findViewById(R.id.lvChatList);

          swlContainer = (SwipeRefreshLayout) findViewById(R.id.swlContainer);
          // Pull-to-refresh runs the same fetch; onPostExecute turns the spinner off.
          swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               getThreadedHTTPData();
            }
          });
    }

    @Override
    public void onResume(){
        super.onResume();

        // Set before fetching because onPostExecute ignores the result while this flag is false.
        isViewAttached = true;

        // Runs on every resume, including the first one after onCreate, so the thread is reloaded
        // each time the screen comes back.
        getThreadedHTTPData();
    }

    private void getThreadedHTTPData(){

        // appContext.session_ID is placed as its own query segment between ampersands, followed by
        // fixed device, version and app parameters.
        final String requestURL = "/mobile-chat/chat_handler.asp?a=getthreaddetail&reqNative=1&threadid=" + threadId + "&" + appContext.session_ID +"&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask()
        {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (isViewAttached) {

                    // Only text that contains "Error:" and does not start with "{" once trimmed is
                    // shown raw. JSON that contains "Error:" inside a field still goes to
                    // processResponse.
                    if (result.contains("Error:") && !result.trim().startsWith("{")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatDetail.this.getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (ChatDetail.this.getActivity().isFinishing() == false) {
                            builder.show();
                        }
                    } else {
                        try {
                            processResponse(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(ChatDetail.this.getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);
                            if (ChatDetail.this.getActivity().isFinishing() == false) {
                                builder.show();
                            }
                        }
                    }
                }
                // The spinner is stopped even when the view is detached, so it never keeps
                // spinning.
                swlContainer.setRefreshing(false);
                if (isViewAttached) {
                    if (progressDialog1 != null && progressDialog1.isShowing())
                    {
                        progressDialog1.dismiss();
                    }
                }
            }
        };


        spNetworkTask.execute(requestURL);
    }

    /**
     * Rebuilds the list from the thread JSON. An empty response does nothing and shows no dialog.
     * A missing required key, such as forumid or threadid, throws to the caller, which logs it
     * and shows an error dialog.
     */
    private void processResponse(String response) throws JSONException{
        if (response.length() > 0) {

            // Cleared before parsing, so a failed parse after this leaves the list empty rather
            // than showing the old thread.
            adapterList.clear();

            Object objResp = new JSONTokener(response).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;

                // The success key must be present and equal 1; otherwise the server's msg, if
                // non-empty, is shown in a dialog.
                if (joResp.has("success") && joResp.getInt("success")==1) {
                    String editeddate = "";
                    // edit_date and user_number are optional and default to "" and 0; user_number
                    // arrives as a string and goes through safeParseLong.
                    if (joResp.has("edit_date")) {
                        editeddate = joResp.getString("edit_date");
                    }
                    long usernumber = 0;
                    if (joResp.has("user_number")) {
                        usernumber = Utilities.safeParseLong(joResp.getString("user_number"));
                    }

                    // Read once from the thread and passed to every reply, so all replies carry
                    // the thread's forum id.
                    int forumId = joResp.getInt("forumid");

                    MobileChatItem mci = new MobileChatItem(
                            joResp.getLong("threadid"),
                            joResp.getString("threadentry"),
                            joResp.getString("imageUrl"),
                            joResp.getString("username"),
                            joResp.getString("threadDate"),
                            joResp.getInt("totalreplies"),
                            forumId,1,editeddate,usernumber);

                    // Without replyList the thread still shows, with no replies.
                    if (joResp.has("replyList")) {
                        JSONArray jsonReplyList = joResp.getJSONArray("replyList");

                        for (int idx2 = 0; idx2 < jsonReplyList.length(); idx2++) {
                            JSONObject rowReply = jsonReplyList.getJSONObject(idx2);

                            // Reset for each reply so that a reply lacking these keys does not
                            // inherit the previous reply's values.
                            editeddate = "";
                            if (rowReply.has("edit_date")) {
                                editeddate = rowReply.getString("edit_date");
                            }
                            usernumber = 0;
                            if (rowReply.has("user_number")) {
                                usernumber = Utilities.safeParseLong(rowReply.getString("user_number"));
                            }

                            MobileChatReplyItem mcri = new MobileChatReplyItem(
                                    rowReply.getLong("replyid"),
                                    rowReply.getString("replyentry"),
                                    rowReply.getString("username"),
                                    rowReply.getString("replyDate"),
                                    editeddate,
                                    usernumber,
                                    forumId);

                            mci.replyList.add(mcri);

                        }
                    }
                    adapterList.add(mci);

                    if (!adapterList.isEmpty()) {
                        // A fresh adapter is built on each parse; the cast holds because
                        // adapterList is created as an ArrayList.
                        mobileChatAdapter = new MobileChatReplyListAdapter(getActivity(), R.layout.listview_mobilechat_item, (ArrayList<MobileChatItem>)adapterList);
                        lvChatList.setAdapter(mobileChatAdapter);
                    }
                }
                else {
                    if (getActivity() != null)
                    {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if ((joResp.has("msg")) && (joResp.getString("msg").isEmpty() == false)){
                            // Show proper msg to user.
                            errMsg = "Error:  " + joResp.getString("msg");
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);
                        if (getActivity().isFinishing() == false) {
                            builder.show();
                        }
                    }
                }
            }
            else {
                // A top-level array or bare value instead of an object is reported as a server
                // error.
                if (getActivity() != null)
                {
                    String errMsg = "A server error occurred. Please try again.";
                    // Show msg to user.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (this.isFinishing() == false) {
                        builder.show();
                    }
                }
            }
        }
    }

}
