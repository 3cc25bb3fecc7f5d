/*
 * Composes a community feed post and uploads it. onCreate reads the optional extras: prefilled
 * text, a goal text, and a flag that opens the photo picker at once. It then wires three buttons.
 * The goal button toggles a picker whose groups are loaded on first open; the photo button starts
 * GalleryActivity for a result; the post button sends the text, the goal fields and the chosen
 * bitmap as a multipart POST. Choosing a goal updates the shared goal strings and may add its
 * hashtag to the text. A successful upload finishes with the raw reply returned to the caller, and
 * any failure shows a dialog.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.adapters.FeedGoalGroupAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.models.FeedGoalGroup;
import com.meldavel.androidtracker.models.FeedGoalItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Writes a new community feed post: text (prefilled from the defaultpost extra), an optional goal
 * from the goal picker (or the goaltext extra) and an optional photo from the gallery. It is
 * started for result; on success it returns RESULT_OK with the server's reply in "json_resp".
 */
public class FeedPostActivity extends SpActivity {

    private static final String TAG = FeedPostActivity.class.getSimpleName();
    /**
     * Matches the gallery request in onActivityResult; both photo launches use it.
     */
    private static final int GALLERY_REQUEST_CODE = 1;
    // The feed forum both feed screens request.
    private static final int FEED_FORUM_ID = 175;

    /**
     * Receives the goal picked in the goal picker.
     */
    public interface OnGoalItemClickListener {
        void onClick(FeedGoalItem item);
    }

    EditText etPost;
    TextView tvGoal;
    Button btnGoal, btnPhoto, btnPost;
    ImageView ivPhoto;
    RecyclerView rvGoalGroups;
    /**
     * Shown while the upload runs; kept in a field so the task's reply and onDestroy can dismiss
     * it.
     */
    private ProgressDialog progressDialog1 = null;

    /**
     * Filled by getGoalGroupsThreadedHTTP. While it is empty, each opening of the picker requests
     * the groups again.
     */
    private ArrayList<FeedGoalGroup> goalGroupList = new ArrayList<>();
    /**
     * The goal fields start empty and are posted as they stand, so a post without a goal sends
     * empty strings. A goal text from the goaltext extra has no id or icon.
     */
    private String strGoalText = "";
    private String strGoalIcon = "";
    private String strGoalId = "";
    /**
     * The chosen photo, downsampled. It is null when no photo is chosen or decoding failed, and it
     * is sent as is with the upload.
     */
    private Bitmap mBM = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Community Feed Post";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_post);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Post");

        etPost = (EditText) findViewById(R.id.etPost);
        tvGoal = (TextView) findViewById(R.id.tvGoal);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        rvGoalGroups = (RecyclerView) findViewById(R.id.rvGoalGroups);
        rvGoalGroups.setLayoutManager(new LinearLayoutManager(getActivity()));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String defaultPost = extras.getString("com.meldavel.androidtracker.defaultpost", "");
            if (!defaultPost.isEmpty()) {
                // A space is added and the cursor moved to the end, so typing continues after the
                // prefilled text.
                etPost.setText(defaultPost + " ");
                etPost.setSelection(etPost.getText().length());
            }
            strGoalText = extras.getString("com.meldavel.androidtracker.goaltext", strGoalText);
            // from the profile gallery's add button: the photo picker opens at once
            if (extras.getBoolean("com.meldavel.androidtracker.openaddphoto")) {
                startActivityForResult(new Intent(getActivity(), GalleryActivity.class), GALLERY_REQUEST_CODE);
            }
        }
        showGoal();

        // The picker opens and closes; its groups are fetched the first time.
        btnGoal = (Button) findViewById(R.id.btnGoal);
        btnGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rvGoalGroups.getVisibility() == View.VISIBLE) {
                    rvGoalGroups.setVisibility(View.GONE);
                } else {
                    rvGoalGroups.setVisibility(View.VISIBLE);
                    // Example: the first open finds the list empty and loads it; later opens after
                    // a successful load just show the existing list.
                    if (goalGroupList.isEmpty()) getGoalGroupsThreadedHTTP();
                }
            }
        });

        btnPhoto = (Button) findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), GalleryActivity.class), GALLERY_REQUEST_CODE);
            }
        });

        btnPost = (Button) findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postThreadedHTTPFeed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A progress dialog still showing when the activity is destroyed is dismissed here. The
        // upload callback returns early once the activity is finishing and leaves the dismissal to
        // this method.
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery result with data is used; a cancelled pick leaves any earlier
        // photo in place.
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("image_path");
            if (path != null && !path.isEmpty()) {
                // Decoded to fit ImageDownloaderCache.maxImageSize on both sides. A new pick
                // replaces the earlier bitmap. A failed decode sets it to null and hides the
                // preview, so no photo is uploaded.
                mBM = ImageDownloaderCache.decodeSampledBitmapFromPath(path, ImageDownloaderCache.maxImageSize, ImageDownloaderCache.maxImageSize, false);
                ivPhoto.setImageBitmap(mBM);
                ivPhoto.setVisibility(mBM != null ? View.VISIBLE : View.GONE);
            }
        }
    }

    private final OnGoalItemClickListener goalItem_OnGoalItemClickListener = new OnGoalItemClickListener() {
        @Override
        public void onClick(FeedGoalItem item) {
            // Picking a goal replaces all three goal fields, so a goal text that came from the
            // extra is overwritten.
            strGoalId = item.id;
            strGoalText = item.name;
            strGoalIcon = item.icon;
            showGoal();

            // The goal's hashtag is added to the text once, and its prompt becomes the hint.
            if (item.hashtag != null && !item.hashtag.isEmpty()) {
                // Example: hashtag run becomes #run, and the text Hi becomes Hi #run followed by a
                // space. Picking the same goal again adds nothing, because the text already
                // contains #run.
                String tag = item.hashtag.startsWith("#") ? item.hashtag : "#" + item.hashtag;
                if (!etPost.getText().toString().contains(tag)) {
                    etPost.append((etPost.getText().length() > 0 ? " " : "") + tag + " ");
                }
            }
            if (item.prompt != null && !item.prompt.isEmpty()) {
                etPost.setHint(item.prompt);
            }
            rvGoalGroups.setVisibility(View.GONE);
        }
    };

    private void showGoal() {
        // Example: icon X and text Walk show as X Walk. With an empty goal text the line is hidden
        // even if an icon is set.
        tvGoal.setText((strGoalIcon.isEmpty() ? "" : strGoalIcon + " ") + strGoalText);
        tvGoal.setVisibility(strGoalText.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the goal groups for the picker.
     */
    private void getGoalGroupsThreadedHTTP() {
        String url = "/mobile-chat/chat_handler.asp?a=getfeedgoals&reqNative=1&" + appContext.session_ID
                + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        new SPNetworkAsyncTask(getActivity()) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Nothing is touched once the view is detached or the activity is finishing.
                if (!isViewAttached || isFinishing()) return;

                if (result.contains("Error:")) {
                    alert(result);
                    return;
                }
                try {
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONObject && ((JSONObject) json).optInt("success") == 1) {
                        // Cleared before refilling so a repeated load does not duplicate groups.
                        goalGroupList.clear();
                        JSONArray groups = ((JSONObject) json).getJSONArray("goalGroupList");
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject group = groups.getJSONObject(i);
                            // id, name and icon are required: a missing one throws and ends the
                            // parse in the catch below. hashtag and prompt use optString, which
                            // gives an empty string when absent.
                            FeedGoalGroup goalGroup = new FeedGoalGroup(group.getString("id"), group.getString("name"),
                                    group.getString("icon"), group.optString("hashtag"), group.optString("prompt"));
                            JSONArray goals = group.optJSONArray("goalList");
                            // A group without a goalList array gets no goal items.
                            for (int k = 0; goals != null && k < goals.length(); k++) {
                                JSONObject goal = goals.getJSONObject(k);
                                goalGroup.goalItemList.add(new FeedGoalItem(goal.getString("id"), goalGroup.id, goal.getString("name"),
                                        goal.getString("icon"), goal.optString("hashtag"), goal.optString("prompt")));
                            }
                            goalGroupList.add(goalGroup);
                        }
                        // A new adapter is set on each successful load, wired to the goal click
                        // listener above.
                        rvGoalGroups.setAdapter(new FeedGoalGroupAdapter(getActivity(), goalGroupList, goalItem_OnGoalItemClickListener));
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "json parse exception : " + ex.toString());
                }
            }
        }.execute(url);
    }

    /**
     * Uploads the post with its goal and photo. The reply is handed back to the caller as it came.
     */
    private void postThreadedHTTPFeed() {
        // A second tap while the dialog shows does not open another. The dialog is indeterminate
        // and cannot be cancelled by the user.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
            progressDialog1 = ProgressDialog.show(getActivity(), "", "Posting...", true, false);
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("aupload", "savefeedpost"));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("forumId", String.valueOf(FEED_FORUM_ID)));
        params.add(new NameValuePair("txtMessageEntry", etPost.getText().toString().trim()));
        params.add(new NameValuePair("goalid", strGoalId));
        params.add(new NameValuePair("goaltext", strGoalText));
        params.add(new NameValuePair("goalicon", strGoalIcon));
        String url = "/mobile-chat/chat_upload_handler.asp?" + appContext.session_ID
                + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        // Sent as a POST with the parameter list, the mutipart mode string and mBM, which is null
        // when no photo was chosen.
        new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (isFinishing()) return;
                if (progressDialog1 != null && progressDialog1.isShowing()) progressDialog1.dismiss();

                // A failed request comes back as text containing "Error:", shown as it is.
                String errMsg = result.contains("Error:") ? result : "A server error occurred. Please try again.";
                try {
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject jso = (JSONObject) json;
                        // Only success 1 counts: the raw reply goes back to the caller under
                        // json_resp, and the screen closes without showing anything.
                        if (jso.has("success") && jso.getInt("success") == 1) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("json_resp", result);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                            return;
                        }
                        // A JSON reply without success 1 shows its msg as is, or the generic
                        // message when msg is missing or empty. A non-JSON reply keeps the message
                        // chosen above.
                        errMsg = jso.has("msg") && !jso.getString("msg").isEmpty() ? jso.getString("msg")
                                : "An error occurred. Please make sure you are connected and try again.";
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "json parse exception : " + ex.toString());
                }
                // Reached for every failure, including a reply that failed to parse.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok", null);
                builder.show();
            }
        }.execute(url, "POST", params, "mutipart", mBM);
    }
}
