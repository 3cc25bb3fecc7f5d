/*
 * Renders member blog posts as rows, either one at a time through getView or all at once with
 * InflateRows into a plain ViewGroup. Each row shows the author, date, optional image, title,
 * summary and comment count, and tags its clickable views with the row position. Two shared
 * listeners read that tag back to find the MobileBlogItem. They then send MainActivity's
 * MenuControl to screen 24 with a relative page address, either the author's profile or the post's
 * detail page.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.MobileBlogItem;
import com.meldavel.androidtracker.utils.ImageDownloader;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;

public class MobileBlogAdapter extends ArrayAdapter<MobileBlogItem> {
    private final Context context;
    private ArrayList<MobileBlogItem> items;

    public MobileBlogAdapter(Context context, int textViewResourceId, ArrayList<MobileBlogItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Each row goes in at its own index and is tagged with that index, so existing children end up
     * after the new rows.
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
        // A recycled row is fully rewritten below, including the image visibility and the divider.
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listview_mobileblog_item, parent, false);
        }

        MobileBlogItem item = items.get(position);
        if (item != null) {
            ImageView ivProfieImg = (ImageView) row.findViewById(R.id.ivProfieImg);
            ivProfieImg.setContentDescription(item.username);
            ivProfieImg.setTag(position);
            ivProfieImg.setOnClickListener(gotoProfile_OnClickListener);
            ImageDownloader.loadBitmapOnThread(item.profileImgURL, ivProfieImg, true);

            TextView tvUsername = (TextView) row.findViewById(R.id.tvUsername);
            tvUsername.setText(item.username);
            tvUsername.setTag(position);
            tvUsername.setOnClickListener(gotoProfile_OnClickListener);

            TextView tvDate = (TextView) row.findViewById(R.id.tvDate);
            tvDate.setText(Utilities.formatDaysBack(item.blogdate));

            ImageView ivBlogImg = (ImageView) row.findViewById(R.id.ivBlogImg);
            // Posts with an empty image URL hide the image view. blogImgUrl must be non-null for
            // isEmpty to work.
            if(item.blogImgUrl.isEmpty()) {
                ivBlogImg.setVisibility(View.GONE);
            }
            else {
                ivBlogImg.setVisibility(View.VISIBLE);
                ivBlogImg.setContentDescription(item.blogtitle);
                ivBlogImg.setTag(position);
                // The image, title, Read Post button and comment button all share
                // gotoBlog_OnClickListener, so tapping any of them opens the post.
                ivBlogImg.setOnClickListener(gotoBlog_OnClickListener);

                ImageDownloader.loadDrawableOnThread(item.blogImgUrl, ivBlogImg);
            }

            TextView tvBlogTitle = (TextView) row.findViewById(R.id.tvBlogTitle);
            tvBlogTitle.setText(item.blogtitle);
            tvBlogTitle.setTag(position);
            tvBlogTitle.setOnClickListener(gotoBlog_OnClickListener);

            TextView tvBlogEntry = (TextView) row.findViewById(R.id.tvBlogEntry);
            tvBlogEntry.setText(item.blogsummary);

            Button btnJoinChat = (Button)row.findViewById(R.id.btnJoinChat);
            // The label is set in code, overriding whatever text the layout gives this button.
            btnJoinChat.setText("Read Post");
            btnJoinChat.setTag(position);
            btnJoinChat.setOnClickListener(gotoBlog_OnClickListener);

            Button btnComment = (Button) row.findViewById(R.id.btnComment);
            btnComment.setText(item.comments + "");
            btnComment.setTag(position);
            btnComment.setOnClickListener(gotoBlog_OnClickListener);

            View vdDividerH = row.findViewById(R.id.vdDividerH);
            // The last row hides its divider, and every other row shows it again in case it was
            // recycled from the last position.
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
            // Unboxes the position tag from getView, so a view without an Integer tag would fail
            // this cast.
            int pos = (int)v.getTag();
            MobileBlogItem item = items.get(pos);
            if(item != null) {
                String vurl = "/mobile-chat/profile.asp?id=" + item.username;

                Bundle bundle = new Bundle();
                bundle.putInt("com.meldavel.androidtracker.webviewIndex", 14);
                bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                bundle.putString("com.meldavel.androidtracker.viewurl", vurl);
                ((MainActivity) getActivity()).menuControl.gotoSreen(24, bundle, "MOBILECHAT");
            }
        }
    };


    private View.OnClickListener gotoBlog_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int)v.getTag();
            MobileBlogItem item = items.get(pos);
            if(item != null) {
                // The detail page is addressed by blogid. Both listeners target screen 24 with
                // webviewIndex 14 and showBack 1 and differ only in the URL.
                String vurl = "/mobile-chat/blog-detail.asp?id=" + item.blogid;

                Bundle bundle = new Bundle();
                bundle.putInt("com.meldavel.androidtracker.webviewIndex", 14);
                bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                bundle.putString("com.meldavel.androidtracker.viewurl", vurl);
                ((MainActivity) getActivity()).menuControl.gotoSreen(24, bundle, "MOBILECHAT");
            }
        }
    };


    /**
     * Casts the constructor context. The listeners further require it to be the MainActivity.
     */
    public AppCompatActivity getActivity() {
        return (AppCompatActivity)context;
    }

}
