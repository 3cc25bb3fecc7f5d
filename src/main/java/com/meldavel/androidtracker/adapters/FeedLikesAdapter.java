/*
 * Lists users who liked a feed post, each with a profile image, a username and a follow or
 * following button. Tapping the image or name opens that user's profile through MenuControl;
 * tapping a button sends a follow or unfollow request with SPNetworkAsyncTask and, when the JSON
 * reply reports success, flips the item's isUserFriend flag and its buttons. Binding the last row
 * asks the OnLoadMoreListener for more items. The two shared click listeners find their row
 * through the view tag, which onBindViewHolder sets to the holder.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.FeedLikeItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedLikesAdapter extends RecyclerView.Adapter<FeedLikesAdapter.ViewHolder> {

    private static final String TAG = "FeedLikesAdapter";
    private final OnLoadMoreListener mLoadMoreListener;
    private final Context context;
    private ArrayList<FeedLikeItem> rvItemList;
    private ImageDownloaderCache imgDownloader;
    SpApplication appContext;

    public FeedLikesAdapter(Context context, ArrayList<FeedLikeItem> itemList, OnLoadMoreListener loadMoreListener) {
        this.context = context;
        rvItemList = itemList;
        // One image cache per adapter, used for every profile image this adapter loads.
        imgDownloader = new ImageDownloaderCache();
        mLoadMoreListener = loadMoreListener;
        // appContext is only set when the context is an activity; onBindViewHolder and the follow
        // listener read it without a null check.
        if (getActivity() != null) appContext = (SpApplication) getActivity().getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_feedlikeitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        // Populate item UI.
        holder.ivProfieImg.setContentDescription(holder.mItem.username);
        // The placeholder is set before the download starts, so a recycled view does not keep
        // showing the previous user's image.
        holder.ivProfieImg.setImageResource(R.drawable.ic_account_circle_black_24dp);
        if (holder.mItem.profileImgURL != null && !holder.mItem.profileImgURL.isEmpty()) {
            imgDownloader.loadBitmap(holder.mItem.profileImgURL, holder.ivProfieImg, true);
        } else {
            holder.ivProfieImg.setImageResource(R.drawable.ic_account_circle_black_24dp);
        }

        // Act as Simply Post Profile Image button.
        holder.ivProfieImg.setTag(holder);
        // Both the image and the username carry the holder as tag, which is how
        // gotoProfile_OnClickListener finds the row's item.
        holder.ivProfieImg.setOnClickListener(gotoProfile_OnClickListener);

        // Act as Simply Post Profile Username button.
        holder.tvUsername.setText(holder.mItem.username);

        holder.tvUsername.setTag(holder);
        holder.tvUsername.setOnClickListener(gotoProfile_OnClickListener);

        // Set property for Simply Post Follow an option based on oder MeldaVel or follower (friend) of MeldaVel.
        if (appContext.getUserNumber() == holder.mItem.usernumber) {
            holder.btnFollow.setVisibility(View.GONE);
            holder.btnFollowing.setVisibility(View.GONE);

        } else if (holder.mItem.isUserFriend) {
            holder.btnFollow.setVisibility(View.GONE);
            holder.btnFollowing.setVisibility(View.VISIBLE);

            // The same listener serves both buttons; it picks follow or unfollow from isUserFriend
            // at click time.
            holder.btnFollowing.setTag(holder);
            holder.btnFollowing.setOnClickListener(btnFollow_OnClickListener);

        } else {
            holder.btnFollowing.setVisibility(View.GONE);
            holder.btnFollow.setVisibility(View.VISIBLE);

            holder.btnFollow.setTag(holder);
            holder.btnFollow.setOnClickListener(btnFollow_OnClickListener);
        }

        // Check load more items here.
        if (position >= getItemCount() - 1 && mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore();
        }

    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    private View.OnClickListener btnFollow_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final ViewHolder holder = (ViewHolder) view.getTag();
            // Kept so that, when the reply arrives, the code can check whether the holder still
            // shows this same item.
            final FeedLikeItem item = holder.mItem;

            // A friend gets an unfollow request and anyone else a follow request, built as a
            // relative path carrying the user number and session data.
            String followActionURL = "/mobile-chat/chat_handler.asp?a="
                    + (holder.mItem.isUserFriend ? "unfollow" : "follow")
                    + "&reqNative=1"
                    + "&followuser=" + holder.mItem.usernumber
                    + "&" + appContext.session_ID
                    + "&did=android"
                    + "&ver=4_86"
                    + "&app_type=f"
                    + "&app_name=tracker"
                    + "&session_key="
                    + "&session_id="
                    ;

            SPNetworkAsyncTask networkTask = new SPNetworkAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // The reply can arrive after the activity is gone, so nothing is shown in that
                    // case.
                    if (getActivity() == null) return;   // Do nothing without an activity.

                    // A reply containing "Error:" is shown to the user as it is, without JSON
                    // parsing.
                    if (result.contains("Error:")) {
                        if (!getActivity().isFinishing())
                            Snackbar.make(getActivity().findViewById(android.R.id.content), result, Snackbar.LENGTH_LONG).show();

                    } else {
                        // Response is few different kind of JSON pattern.

                        try {
                            JSONTokener tokener = new JSONTokener(result);
                            // nextValue returns whatever JSON value begins the text, so replies
                            // that are arrays or bare strings fail the check below and are
                            // ignored.
                            Object jsonResult = tokener.nextValue();

                            if (jsonResult instanceof JSONObject) {
                                JSONObject json = (JSONObject) jsonResult;

                                // Any non-empty msg is shown, whether or not the request
                                // succeeded.
                                if (json.has("msg") && !json.getString("msg").isEmpty()) {
                                    String msg = json.getString("msg");

                                    if (!getActivity().isFinishing())
                                        Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                                }

                                // Only success equal to 1 changes state; a non-numeric value
                                // throws JSONException, which the catch below swallows.
                                if (json.has("success") && json.getInt("success") == 1) {
                                    String eventName = "follow";
                                    if (item.isUserFriend) {
                                        eventName = "unfollow";
                                        // While the request ran, the holder may have been recycled
                                        // for another user, so its buttons change only if it still
                                        // shows this item.
                                        if (holder.mItem == item) {
                                            holder.btnFollowing.setVisibility(View.GONE);
                                            holder.btnFollow.setVisibility(View.VISIBLE);
                                        }
                                        item.isUserFriend = false;
                                    } else {
                                        if (holder.mItem == item) {
                                            holder.btnFollow.setVisibility(View.GONE);
                                            holder.btnFollowing.setVisibility(View.VISIBLE);
                                        }
                                        item.isUserFriend = true;
                                    }
                                    // Rebinds the row so its buttons and listener match the new
                                    // flag; indexOf returns -1 if the item has left the list, and
                                    // then nothing is notified.
                                    int index = rvItemList.indexOf(item);
                                    if (index >= 0) notifyItemChanged(index);


                                    // Send event to Firebase
                                    if (appContext.mFirebaseAnalytics != null) {
                                        Bundle event = new Bundle();
                                        event.putString("label", "community_feed");
                                        event.putString("follow_usernumber", String.valueOf(item.usernumber));

                                        appContext.mFirebaseAnalytics.logEvent(eventName, event);
                                    }
                                }

                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }
            };

            // The request runs in the background and onPostExecute above handles the reply.
            networkTask.execute(followActionURL);
        }
    };
    private View.OnClickListener gotoProfile_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ViewHolder holder = (ViewHolder) view.getTag();
            // Views without a holder tag are ignored.
            if (holder != null) {
                String username = holder.mItem.username;

                // GOTO Activity Screen.
                MenuControl menuControl = new MenuControl(getActivity(), null);

                Bundle extras = new Bundle();
                extras.putString("com.meldavel.androidtracker.profileusername", username);
                menuControl.gotoSreen(48, extras, "OTHERPROFILE");
            }
        }
    };

    /**
     * The context must be an AppCompatActivity or this cast throws; because it casts directly,
     * this never returns null for a non-null context.
     */
    public AppCompatActivity getActivity() {
        return (AppCompatActivity) this.context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivProfieImg;
        public final TextView tvUsername;
        public final Button btnFollow;
        public final Button btnFollowing;

        public FeedLikeItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivProfieImg = (ImageView) view.findViewById(R.id.ivProfieImg);
            tvUsername = (TextView) view.findViewById(R.id.tvUsername);
            btnFollow = (Button) view.findViewById(R.id.btnFollow);
            btnFollowing = (Button) view.findViewById(R.id.btnFollowing);
        }

        @Override
        public String toString() {
            // mItem is null before the first bind, so this throws if called earlier.
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }

}
