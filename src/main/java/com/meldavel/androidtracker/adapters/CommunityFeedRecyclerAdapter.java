/*
 * Binds the community feed into a RecyclerView: row 0 is an optional header, and each later row is
 * one post from the caller's list, offset by headerCount. Header binding reads the public fields
 * the owning screen sets (prompt item, instructions, post prompt, filter label, tag mode) and
 * routes clicks to the add-post and filter listeners. Post binding fills the row and wires likes,
 * comments, reports, profile links and #tag links. Likes and like lists go through
 * SPNetworkAsyncTask, and comments through the FeedEdit dialog. Their replies update the
 * MobileChatItem in place and refresh that row with notifyItemChanged. Binding the final row calls
 * the load-more listener.
 */
package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.meldavel.androidtracker.FeedTagActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.FeedEdit;
import com.meldavel.androidtracker.dialogs.FeedReport;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnAddFeedPostListener;
import com.meldavel.androidtracker.listeners.OnFeedEdit;
import com.meldavel.androidtracker.listeners.OnFilterFeedListener;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.FeedLikeItem;
import com.meldavel.androidtracker.models.FeedPrompt;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Community feed list. An optional header row holds the moderator prompt, the instructions, the
 * post prompt that opens the post screen and the current filter; every other row is a post with
 * its goal, photo, latest comments and Like / Comment / Report buttons; its likes count lists who
 * liked it. Binding the last row asks for the next page.
 */
public class CommunityFeedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CommunityFeedRecyclerAdapter";
    /**
     * Header rows use type 0 and post rows type 1; onCreateViewHolder inflates a separate layout
     * for each.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_POST = 1;
    /**
     * Filter labels by filter code, the order CommunityFeedFrag uses.
     */
    private static final String[] FILTER_LABELS = {"Trending", "People I Follow", "New Posts", "Goal Posts", "My Posts"};
    /**
     * Matches # followed by ASCII letters or digits; group 1 is the tag without #. Example: in Day
     * 3 #run5k! the match is #run5k and the tag is run5k.
     */
    private static final Pattern tagMatcher = Pattern.compile("#([A-Za-z0-9]+)");

    /**
     * An Activity, used to start screens and to show dialogs and Snackbars. Cast to
     * AppCompatActivity, it also gives the fragment manager for the dialogs.
     */
    private final Activity context;
    /**
     * The same list object the caller passed in; post rows read it on every bind.
     */
    private final ArrayList<MobileChatItem> rvItemList;
    private final OnLoadMoreListener mLoadMoreListener;
    private final OnAddFeedPostListener mAddFeedPostListener;
    private final OnFilterFeedListener mFilterFeedListener;
    /**
     * One image loader per adapter, shared by the prompt image, profile pictures and feed photos.
     */
    private final ImageDownloaderCache imgDownloader;
    private SpApplication appContext;
    /**
     * Set through setAdManager, or created on the first post bind when none was given.
     */
    private SpAdManager spam;

    /**
     * When null the prompt block is hidden; otherwise its fields fill the block and its click
     * targets.
     */
    public FeedPrompt feedPromptItem;
    /**
     * Decides what the prompt button does; see the click handler in bindHeader.
     */
    public boolean bShowingTag = false;
    /**
     * Changing it shifts every post row by one position, so the whole list needs rebinding
     * afterwards.
     */
    public boolean bIncludeHeader = true;
    public String headerInstructions = "";
    public String headerPrompt = "";
    /**
     * Text of the filter control; choosing from the filter menu does not change it here.
     */
    public String filterLabel = FILTER_LABELS[0];

    /**
     * The filter listener may be null; the header then shows no filter option.
     */
    public CommunityFeedRecyclerAdapter(Activity context, ArrayList<MobileChatItem> itemList, OnLoadMoreListener loadMoreListener,
                                        OnAddFeedPostListener addFeedPostListener, OnFilterFeedListener filterFeedListener) {
        this.context = context;
        rvItemList = itemList;
        mLoadMoreListener = loadMoreListener;
        mAddFeedPostListener = addFeedPostListener;
        mFilterFeedListener = filterFeedListener;
        imgDownloader = new ImageDownloaderCache();
        // The application object supplies the session query part and the current member's number.
        appContext = (SpApplication) context.getApplicationContext();
    }

    public void setAdManager(SpAdManager spAdMan) {
        spam = spAdMan;
    }

    /**
     * Offset of the first post row.
     */
    private int headerCount() {
        return bIncludeHeader ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with the header: position 0 is the header and position 1 is post index 0.
        // Without the header, position 0 is post index 0.
        return position < headerCount() ? VIEW_TYPE_HEADER : VIEW_TYPE_POST;
    }

    @Override
    public int getItemCount() {
        return rvItemList.size() + headerCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.feed_recycler_header, parent, false));
        }
        return new PostViewHolder(inflater.inflate(R.layout.feed_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) viewHolder);
        } else {
            // The header offset is removed here, so bindPost receives an index into rvItemList.
            bindPost((PostViewHolder) viewHolder, position - headerCount());
        }

        // Check load more items here.
        if (position >= getItemCount() - 1 && mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore();
        }
    }

    private void bindHeader(HeaderViewHolder holder) {
        if (feedPromptItem != null) {
            holder.llPrompt.setVisibility(View.VISIBLE);
            // Cleared first because the holder is recycled, so an old image does not stay when
            // this prompt has none.
            holder.ivPromptImg.setImageDrawable(null);
            if (feedPromptItem.ImageURL != null && !feedPromptItem.ImageURL.isEmpty()) {
                imgDownloader.loadBitmap(feedPromptItem.ImageURL, holder.ivPromptImg, false);
            }
            setTextOrHide(holder.tvPromptCopy, feedPromptItem.PromptCopy);
            setTextOrHide(holder.tvBranded, feedPromptItem.BrandedDestinationCopy);
            holder.btnPrompt.setText(feedPromptItem.ButtonText);
            holder.btnPrompt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On the prompt's own tag feed the button posts; elsewhere it opens that tag
                    // feed with the post screen.
                    if (bShowingTag) {
                        if (mAddFeedPostListener != null) mAddFeedPostListener.onAddPost();
                    } else {
                        // Every # in the prompt's hashtag is removed before the tag is passed.
                        openTag(feedPromptItem.PromptHashTag.replace("#", ""), 1);
                    }
                }
            });
            holder.ivPromptImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a non-empty details URL opens anything; it goes to menu screen 24 with
                    // showBack 1.
                    if (feedPromptItem.DetailsLinkURL != null && !feedPromptItem.DetailsLinkURL.isEmpty()) {
                        Bundle extras = new Bundle();
                        extras.putInt("com.meldavel.androidtracker.showBack", 1);
                        extras.putString("com.meldavel.androidtracker.viewurl", feedPromptItem.DetailsLinkURL);
                        new MenuControl(context, null).gotoSreen(24, extras, "FEEDPROMPT");
                    }
                }
            });
        } else {
            holder.llPrompt.setVisibility(View.GONE);
        }

        setTextOrHide(holder.tvInstructions, headerInstructions);
        setTextOrHide(holder.tvPostPrompt, headerPrompt);
        // The post prompt and, in tag mode, the prompt button both call onAddPost; nothing happens
        // without an add-post listener.
        holder.tvPostPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAddFeedPostListener != null) mAddFeedPostListener.onAddPost();
            }
        });

        if (mFilterFeedListener == null) {
            holder.tvFilter.setVisibility(View.GONE);
        } else {
            holder.tvFilter.setVisibility(View.VISIBLE);
            holder.tvFilter.setText(filterLabel);
            holder.tvFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, view);
                    for (int i = 0; i < FILTER_LABELS.length; i++) {
                        // Each menu item's id and order are its index in FILTER_LABELS, and that
                        // index is the filter code passed to onFilterFeed. Example: My Posts is
                        // code 4.
                        popup.getMenu().add(0, i, i, FILTER_LABELS[i]);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            mFilterFeedListener.onFilterFeed(item.getItemId());
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    private void bindPost(final PostViewHolder holder, int index) {
        // index already has the header removed. The item is kept on the holder so click handlers
        // and the profile listener read the current post.
        holder.mItem = rvItemList.get(index);

        holder.ivProfieImg.setContentDescription(holder.mItem.username);
        // The placeholder is set before any download, so a recycled row never shows the previous
        // poster's picture while loading or when there is no URL.
        holder.ivProfieImg.setImageResource(R.drawable.ic_account_circle_black_24dp);
        if (holder.mItem.profileImgURL != null && !holder.mItem.profileImgURL.isEmpty()) {
            imgDownloader.loadBitmap(holder.mItem.profileImgURL, holder.ivProfieImg, true);
        }
        holder.ivProfieImg.setOnClickListener(gotoProfile_OnClickListener);
        // Both profile targets carry the holder as their tag; the shared listener reads the post
        // from it.
        holder.ivProfieImg.setTag(holder);
        holder.tvUsername.setText(holder.mItem.username);
        holder.tvUsername.setOnClickListener(gotoProfile_OnClickListener);
        holder.tvUsername.setTag(holder);
        holder.tvDate.setText(Utilities.formatDaysBack(holder.mItem.threaddate));

        if (holder.mItem.goaltext != null && !holder.mItem.goaltext.isEmpty()) {
            holder.tvGoal.setVisibility(View.VISIBLE);
            // A null icon gives no prefix; the goal line is shown only for a non-empty goal text.
            holder.tvGoal.setText((holder.mItem.feedGoalIcon == null ? "" : holder.mItem.feedGoalIcon + " ") + holder.mItem.goaltext);
        } else {
            holder.tvGoal.setVisibility(View.GONE);
        }

        holder.tvEntry.setText(linkTags(holder.mItem.threadentry));
        // LinkMovementMethod lets the ClickableSpans from linkTags receive taps.
        holder.tvEntry.setMovementMethod(LinkMovementMethod.getInstance());

        // Cleared so a recycled row does not show another post's photo.
        holder.ivFeedPhoto.setImageDrawable(null);
        if (holder.mItem.feedPhotoUrl != null && !holder.mItem.feedPhotoUrl.isEmpty()) {
            holder.ivFeedPhoto.setVisibility(View.VISIBLE);
            imgDownloader.loadBitmap(holder.mItem.feedPhotoUrl, holder.ivFeedPhoto, false);
        } else {
            holder.ivFeedPhoto.setVisibility(View.GONE);
        }

        // Example: 1 gives 1 Like, 0 gives 0 Likes and 3 gives 3 Likes; comments follow the same
        // rule.
        holder.tvLikes.setText(holder.mItem.likes == 1 ? "1 Like" : holder.mItem.likes + " Likes");
        holder.tvLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The likes list is fetched only when the count is above zero.
                if (holder.mItem.likes > 0) showLikes(holder.mItem);
            }
        });
        holder.tvComments.setText(holder.mItem.replies == 1 ? "1 Comment" : holder.mItem.replies + " Comments");
        holder.btnLike.setText(holder.mItem.isPostLiked ? "Liked" : "Like");
        // Liked posts use the accent colour, others the secondary text colour.
        holder.btnLike.setTextColor(ContextCompat.getColor(context, holder.mItem.isPostLiked ? R.color.colorAccent500 : R.color.colorSecondaryText));
        holder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postLike(holder);
            }
        });
        holder.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentDialog(holder, null);
            }
        });
        holder.btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The report dialog gets both ids of the post; it is not shown once the activity
                // is finishing.
                args.putLong("feedPostId", holder.mItem.feedpostid);
                args.putLong("externalId", holder.mItem.threadid);
                FeedReport feedReport = new FeedReport();
                feedReport.setArguments(args);
                if (!context.isFinishing()) {
                    feedReport.show(((AppCompatActivity) context).getSupportFragmentManager(), "FEEDREPORTDIALOG");
                }
            }
        });

        // The latest comments, each as a bold username and its text; the member's own open for editing.
        SpannableStringBuilder replies = new SpannableStringBuilder();
        for (final MobileChatReplyItem reply : holder.mItem.replyList) {
            if (replies.length() > 0) replies.append("\n");
            int start = replies.length();
            // start marks where this comment begins. The bold span covers only the user name, and
            // the click span covers the whole comment.
            replies.append(reply.username);
            replies.setSpan(new StyleSpan(Typeface.BOLD), start, replies.length(), 0);
            replies.append(" ").append(reply.replyentry);
            // Only comments whose user number matches the signed-in member's become clickable for
            // editing. 0 is excluded, so comments with no known number, such as ones added without
            // user_number, never match.
            if (reply.usernumber > 0 && reply.usernumber == appContext.getUserNumber()) {
                replies.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        showCommentDialog(holder, reply);
                    }
                }, start, replies.length(), 0);
            }
        }
        holder.tvReplies.setText(replies);
        holder.tvReplies.setMovementMethod(LinkMovementMethod.getInstance());
        // Hidden when the post has no comments in its list.
        holder.tvReplies.setVisibility(replies.length() > 0 ? View.VISIBLE : View.GONE);

        // Hidden until the ad manager has an ad for this placement. Placement names are 1-based by
        // post index, as in the chat list.
        holder.rlSPAd.setVisibility(View.GONE);
        // Created lazily here when setAdManager was never called; later binds reuse it.
        if (spam == null) {
            spam = new SpAdManager(context);
        }
        spam.displayNativeAds("adPlacementFeedNative" + (index + 1), holder.rlSPAd);
    }

    /**
     * Likes or unlikes the post and flips the button and count when the server confirms.
     */
    private void postLike(final PostViewHolder holder) {
        final MobileChatItem item = holder.mItem;
        // The target state is the opposite of the state when tapped; the URL picks likepost or
        // unlikepost to match.
        final boolean like = !item.isPostLiked;
        String url = "/mobile-chat/chat_handler.asp?a=" + (item.isPostLiked ? "unlikepost" : "likepost")
                + "&reqNative=1"
                + "&feedpostid=" + item.feedpostid
                + "&externalid=" + item.threadid
                + "&" + appContext.session_ID
                + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply is ignored once the activity is finishing.
                if (context.isFinishing()) return;

                if (result.contains("Error:")) {
                    // Error text from the request is shown as is in a long Snackbar, and the like
                    // state stays unchanged.
                    Snackbar.make(context.findViewById(android.R.id.content), result, Snackbar.LENGTH_LONG).show();
                    return;
                }
                try {
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject jso = (JSONObject) json;
                        if (jso.has("success") && jso.getInt("success") == 1) {
                            // Example: 4 likes, not liked, and no totallikes in the reply: changed
                            // is true and the count becomes 5. If the item already holds the
                            // target state when the reply comes, changed is false and the count
                            // stays.
                            boolean changed = item.isPostLiked != like;
                            item.isPostLiked = like;
                            // The server's count wins; without one the count moves by one when the state changed.
                            item.likes = jso.has("totallikes") ? jso.getInt("totallikes") : item.likes + (changed ? (like ? 1 : -1) : 0);
                            // Refreshes only this row, so the button text, colour and count are
                            // rebound from the item.
                            notifyItemChanged(holder.getAdapterPosition());
                        } else if (jso.has("msg") && !jso.getString("msg").isEmpty()) {
                            // A refusal with a non-empty msg shows it; one without a msg shows
                            // nothing.
                            Snackbar.make(context.findViewById(android.R.id.content), jso.getString("msg"), Snackbar.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "json parse exception : " + ex.toString());
                }
            }
        }.execute(url);
    }

    /**
     * Opens the comment sheet for the post, or for editing one of the member's comments. A saved
     * comment is added under the post; an edited one takes the saved text.
     */
    private void showCommentDialog(final PostViewHolder holder, final MobileChatReplyItem edited) {
        // The holder's current item is captured now, so the callback updates that post even if the
        // row is later rebound to another.
        final MobileChatItem item = holder.mItem;
        Bundle args = new Bundle();
        args.putLong("feedPostId", item.feedpostid);
        args.putLong("externalId", item.threadid);
        // messageId 0 marks a new comment; editing passes the comment's id and its current text.
        args.putLong("messageId", edited == null ? 0 : edited.replyid);
        if (edited != null) args.putString("txtMessageEntry", edited.replyentry);
        args.putString("postype", "feedcomment");
        // The position goes to the dialog and comes back as pos in OnFeedEdit, and that is the row
        // refreshed.
        args.putInt("position", holder.getAdapterPosition());
        args.putString("feedType", item.feedPostType);

        FeedEdit feedEdit = new FeedEdit();
        feedEdit.setArguments(args);
        feedEdit.setOnFeedEditListener(new OnFeedEdit() {
            @Override
            public void OnFeedEdit(int pos, String body) {
                try {
                    JSONObject jso = new JSONObject(body);
                    if (edited != null) {
                        // An edit keeps the old text when the reply has no replyItem; the comment
                        // count does not change.
                        if (jso.has("replyItem")) edited.replyentry = jso.getJSONObject("replyItem").getString("replyentry");
                        notifyItemChanged(pos);
                        return;
                    }
                    // The comment count rises even when the reply has no replyItem, in which case
                    // nothing is added to the list.
                    item.replies++;
                    if (jso.has("replyItem")) {
                        JSONObject reply = jso.getJSONObject("replyItem");
                        // A missing user_number becomes 0, so the new comment is not clickable for
                        // editing.
                        item.replyList.add(new MobileChatReplyItem(reply.getLong("replyid"),
                                reply.getString("replyentry"),
                                reply.getString("username"),
                                reply.getString("replyDate"),
                                "",
                                reply.has("user_number") ? Utilities.safeParseLong(reply.getString("user_number")) : 0L,
                                0,
                                reply.has("profileImageUrl") ? reply.getString("profileImageUrl") : ""));
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "json parse exception : " + ex.toString());
                }
                // The row is refreshed even when the body failed to parse.
                notifyItemChanged(pos);
            }
        });
        // The sheet is not shown once the activity is finishing.
        if (!context.isFinishing()) {
            feedEdit.show(((AppCompatActivity) context).getSupportFragmentManager(), "FEEDCOMMENTDIALOG");
        }
    }

    /**
     * Lists who liked the post; each can be followed or unfollowed from the list.
     */
    private void showLikes(MobileChatItem item) {
        String url = "/mobile-chat/chat_handler.asp?a=getfeedlikes&reqNative=1"
                + "&feedpostid=" + item.feedpostid
                + "&externalid=" + item.threadid
                + "&" + appContext.session_ID
                + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (context.isFinishing()) return;

                if (result.contains("Error:")) {
                    Snackbar.make(context.findViewById(android.R.id.content), result, Snackbar.LENGTH_LONG).show();
                    return;
                }
                try {
                    Object json = new JSONTokener(result).nextValue();
                    // optInt gives 0 for a missing success, so only 1 opens the list.
                    if (json instanceof JSONObject && ((JSONObject) json).optInt("success") == 1) {
                        ArrayList<FeedLikeItem> likes = new ArrayList<>();
                        JSONArray likeList = ((JSONObject) json).getJSONArray("likeList");
                        for (int i = 0; i < likeList.length(); i++) {
                            JSONObject like = likeList.getJSONObject(i);
                            // likeid, usernumber, username, profileImageUrl and isUserFriend are
                            // all required; a missing one throws and no dialog appears.
                            likes.add(new FeedLikeItem(like.getLong("likeid"), Utilities.safeParseLong(like.getString("usernumber")),
                                    like.getString("username"), like.getString("profileImageUrl"), like.getBoolean("isUserFriend")));
                        }
                        // A RecyclerView built in code serves as the dialog's content.
                        RecyclerView rvLikes = new RecyclerView(context);
                        rvLikes.setLayoutManager(new LinearLayoutManager(context));
                        rvLikes.setAdapter(new FeedLikesAdapter(context, likes, null));
                        // The list sits in a plain dialog with a single ok button.
                        new AlertDialog.Builder(context).setTitle("Likes").setView(rvLikes).setPositiveButton("ok", null).show();
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "json parse exception : " + ex.toString());
                }
            }
        }.execute(url);
    }

    /**
     * Makes every #tag in the text open the feed for that tag.
     */
    private CharSequence linkTags(String text) {
        // A null entry gives an empty span, so tvEntry shows nothing.
        SpannableString span = new SpannableString(text == null ? "" : text);
        Matcher matcher = tagMatcher.matcher(span);
        // Example: Day 3 #run #5k gets two spans, over #run and #5k, opening the tags run and 5k.
        while (matcher.find()) {
            final String tag = matcher.group(1);
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    openTag(tag, 0);
                }
            }, matcher.start(), matcher.end(), 0);
        }
        return span;
    }

    /**
     * showdialog is 0 for tags tapped in post text and 1 for the prompt button.
     */
    private void openTag(String tag, int showDialog) {
        Intent intent = new Intent(context, FeedTagActivity.class);
        intent.putExtra("com.meldavel.androidtracker.hashtag", tag);
        intent.putExtra("com.meldavel.androidtracker.showdialog", showDialog);
        context.startActivity(intent);
    }

    /**
     * Text is set before the visibility check, so a null or empty value also clears any old text.
     */
    private static void setTextOrHide(TextView tv, String text) {
        tv.setText(text);
        tv.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private View.OnClickListener gotoProfile_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in bindPost; a view without a holder tag does nothing.
            PostViewHolder holder = (PostViewHolder) view.getTag();
            if (holder != null) {
                Bundle extras = new Bundle();
                extras.putString("com.meldavel.androidtracker.profileusername", holder.mItem.username);
                // Opens menu screen 48 for the poster's user name.
                new MenuControl(context, null).gotoSreen(48, extras, "OTHERPROFILE");
            }
        }
    };

    /**
     * Holds the header row's views, found once when the row is inflated.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout llPrompt;
        public final ImageView ivPromptImg;
        public final TextView tvPromptCopy;
        public final TextView tvBranded;
        public final Button btnPrompt;
        public final TextView tvInstructions;
        public final TextView tvPostPrompt;
        public final TextView tvFilter;

        public HeaderViewHolder(View view) {
            super(view);
            llPrompt = (LinearLayout) view.findViewById(R.id.llPrompt);
            ivPromptImg = (ImageView) view.findViewById(R.id.ivPromptImg);
            tvPromptCopy = (TextView) view.findViewById(R.id.tvPromptCopy);
            tvBranded = (TextView) view.findViewById(R.id.tvBranded);
            btnPrompt = (Button) view.findViewById(R.id.btnPrompt);
            tvInstructions = (TextView) view.findViewById(R.id.tvInstructions);
            tvPostPrompt = (TextView) view.findViewById(R.id.tvPostPrompt);
            tvFilter = (TextView) view.findViewById(R.id.tvFilter);
        }
    }

    /**
     * Holds one post row's views; mItem is replaced on each bind.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivProfieImg;
        public final TextView tvUsername;
        public final TextView tvDate;
        public final TextView tvGoal;
        public final TextView tvEntry;
        public final ImageView ivFeedPhoto;
        public final TextView tvLikes;
        public final TextView tvComments;
        public final Button btnLike;
        public final Button btnComment;
        public final Button btnReport;
        public final TextView tvReplies;
        /**
         * Container for the native ad; bindPost hides it and hands it to the ad manager.
         */
        public final RelativeLayout rlSPAd;

        public MobileChatItem mItem;

        public PostViewHolder(View view) {
            super(view);
            mView = view;
            ivProfieImg = (ImageView) view.findViewById(R.id.ivProfieImg);
            tvUsername = (TextView) view.findViewById(R.id.tvUsername);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvGoal = (TextView) view.findViewById(R.id.tvGoal);
            tvEntry = (TextView) view.findViewById(R.id.tvEntry);
            ivFeedPhoto = (ImageView) view.findViewById(R.id.ivFeedPhoto);
            tvLikes = (TextView) view.findViewById(R.id.tvLikes);
            tvComments = (TextView) view.findViewById(R.id.tvComments);
            btnLike = (Button) view.findViewById(R.id.btnLike);
            btnComment = (Button) view.findViewById(R.id.btnComment);
            btnReport = (Button) view.findViewById(R.id.btnReport);
            tvReplies = (TextView) view.findViewById(R.id.tvReplies);
            rlSPAd = (RelativeLayout) view.findViewById(R.id.rlSPAd);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
