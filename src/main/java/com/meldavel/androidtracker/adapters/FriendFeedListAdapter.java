/*
 * Renders friend feed entries as rows, either through the ArrayAdapter getView path or by
 * InflateRows, which builds every row at once into a plain ViewGroup. Each clickable view in a row
 * is tagged with the row position. Three shared click listeners read that tag back to look up the
 * FriendFeedItem and ask MainActivity's MenuControl to switch to a profile page, the feed screen
 * or a blog page. The context passed in must be the MainActivity, since getActivity and the
 * listeners cast it.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.FriendFeedItem;
import com.meldavel.androidtracker.utils.ImageDownloader;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;

public class FriendFeedListAdapter extends ArrayAdapter<FriendFeedItem> {
    private final Context context;
    private ArrayList<FriendFeedItem> items;

    public FriendFeedListAdapter(Context context, int textViewResourceId, ArrayList<FriendFeedItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Each row is freshly built and inserted at its own index, so rows already in the container
     * are pushed after the new ones.
     */
    public void InflateRows(ViewGroup vgParent) {
        for(int idx = 0; idx < items.size(); idx++) {
            View nRow = getView(idx, null, vgParent);
            nRow.setTag(idx);
            vgParent.addView(nRow, idx);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may be a row recycled from another position, so every view below is set or
        // reset explicitly.
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listview_friendfeed_item, parent, false);
        }

        FriendFeedItem item = items.get(position);
        if (item != null) {
            ImageView ivProfieImg = (ImageView) row.findViewById(R.id.ivProfieImg);
            ivProfieImg.setContentDescription(item.username);
            // The position tags on the image, name, likes, comments and blog views are how the
            // listeners find the item, so they must stay the adapter index.
            ivProfieImg.setTag(position);
            ivProfieImg.setOnClickListener(gotoProfile_OnClickListener);
            ImageDownloader.loadBitmapOnThread(item.profileImgURL, ivProfieImg, true);

            TextView tvUsername = (TextView) row.findViewById(R.id.tvUsername);
            tvUsername.setText(item.username);
            tvUsername.setTag(position);
            tvUsername.setOnClickListener(gotoProfile_OnClickListener);

            TextView tvDate = (TextView) row.findViewById(R.id.tvDate);
            tvDate.setText(Utilities.formatDaysBack(item.ffdate));

            ImageView ivType = (ImageView) row.findViewById(R.id.ivType);
            Drawable imgType = FriendFeedItem.GetTypeImage(item, getActivity());
            // When GetTypeImage gives null, the icon is removed from the layout rather than left
            // empty.
            if(imgType == null) {
                ivType.setVisibility(View.GONE);
            }
            else {
                ivType.setVisibility(View.VISIBLE);
                ivType.setImageDrawable(imgType);
            }

            ImageView ivFFImg = (ImageView) row.findViewById(R.id.ivFFImg);
            // An empty URL hides the image. ffImageUrl must not be null, because isEmpty is called
            // on it.
            if(item.ffImageUrl.isEmpty()) {
                ivFFImg.setVisibility(View.GONE);
            }
            else {
                ivFFImg.setVisibility(View.VISIBLE);
                ivFFImg.setTag(position);
                ivFFImg.setOnClickListener(gotoFriendFeed_OnClickListener);

                ImageDownloader.loadDrawableOnThread(item.ffImageUrl, ivFFImg);
            }

            TextView tvFFEntry = (TextView) row.findViewById(R.id.tvFFEntry);
            // ffentry is parsed as HTML, so markup in it renders as formatting.
            tvFFEntry.setText(Html.fromHtml(item.ffentry));

            Button btnFFLikes = (Button)row.findViewById(R.id.btnFFLikes);
            String strLikes = item.likes + " Likes";
            // Only a count of exactly 1 takes the singular, so 0 reads as "0 Likes".
            if(item.likes == 1) {
                strLikes = item.likes + " Like";
            }
            btnFFLikes.setText(strLikes);
            btnFFLikes.setTag(position);
            btnFFLikes.setOnClickListener(gotoFriendFeed_OnClickListener);

            Button tvFFComments = (Button) row.findViewById(R.id.btnFFComments);
            tvFFComments.setText(item.comments + "");
            tvFFComments.setTag(position);
            tvFFComments.setOnClickListener(gotoFriendFeed_OnClickListener);

            TextView tvViewBlog = (TextView) row.findViewById(R.id.tvViewBlog);
            // Hidden before the type check so that a recycled row from a type-3 entry stops
            // showing the link. Only fftype 3 turns it on and attaches the blog listener.
            tvViewBlog.setVisibility(View.GONE);
            tvViewBlog.setTag(position);
            if(item.fftype == 3) {
                tvViewBlog.setVisibility(View.VISIBLE);
                tvViewBlog.setText("View Blog");
                tvViewBlog.setOnClickListener(gotoBlog_OnClickListener);
            }

            View vdDividerH = row.findViewById(R.id.vdDividerH);
            // The last row drops its divider so the list ends without a trailing line.
            if(position == items.size() - 1) {
                vdDividerH.setVisibility(View.GONE);
            }
            else {
                vdDividerH.setVisibility(View.VISIBLE);
            }
        }

        return row;
    }


    private View.OnClickListener gotoProfile_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the position tag set in getView, so the clicked view must carry an Integer
            // tag.
            int pos = (int)v.getTag();
            FriendFeedItem item = items.get(pos);
            if(item != null) {
                MenuControl menuControl = ((MainActivity) getActivity()).menuControl;
                // Builds a relative address from the username and passes it in the bundle with
                // webviewIndex 14 and showBack 1.
                String vurl = "/mobile-chat/profile.asp?id=" + item.username;

                Bundle bundle = new Bundle();
                bundle.putInt("com.meldavel.androidtracker.webviewIndex", 14);
                bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                bundle.putString("com.meldavel.androidtracker.viewurl", vurl);
                menuControl.gotoSreen(24, bundle, "MOBILECHAT");
            }
        }
    };


    private View.OnClickListener gotoFriendFeed_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int)v.getTag();
            FriendFeedItem item = items.get(pos);
            if(item != null) {
                MenuControl menuControl = ((MainActivity) getActivity()).menuControl;
                // The entry image and the likes and comments buttons all land here and open screen
                // 25 with no bundle. The item is looked up only to check that it is not null.
                menuControl.gotoSreen(25, null, null);
            }
        }
    };


    private View.OnClickListener gotoBlog_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int)v.getTag();
            FriendFeedItem item = items.get(pos);
            if(item != null) {
                MenuControl menuControl = ((MainActivity) getActivity()).menuControl;
                // Uses actionId as the blog id. Unlike the profile click, this also passes
                // tabIndex 1 and targets screen 23.
                String vurl = "/mobile-chat/blog-detail.asp?id=" + item.actionId;

                Bundle bundle = new Bundle();
                bundle.putInt("com.meldavel.androidtracker.webviewIndex", 14);
                bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                bundle.putInt("com.meldavel.androidtracker.tabIndex", 1);
                bundle.putString("com.meldavel.androidtracker.viewurl", vurl);
                menuControl.gotoSreen(23, bundle, "MEMEBRBLOGS");
            }
        }
    };


    /**
     * Casts the constructor context, so a context that is not an AppCompatActivity fails here.
     */
    public AppCompatActivity getActivity() {
        return (AppCompatActivity)context;
    }
}
