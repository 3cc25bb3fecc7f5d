package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.FeedTagActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.HashTagItem;

import java.util.ArrayList;

/**
 * Topics tab of the community feed. Each topic is shown as a group label followed by its
 * subtopic tags; a topic without subtopics is itself a tag. Tapping a tag opens the feed for that
 * hashtag.
 */
public class TopicTagRecyclerAdapter extends RecyclerView.Adapter<TopicTagRecyclerAdapter.ViewHolder> {

    private final Activity context;
    // Topics and their subtopics flattened into display order. Built once, so the caller makes a
    // new adapter for a new topic list.
    private final ArrayList<HashTagItem> rvItemList = new ArrayList<>();

    public TopicTagRecyclerAdapter(Activity context, ArrayList<HashTagItem> itemList) {
        this.context = context;
        for (HashTagItem topic : itemList) {
            rvItemList.add(topic);
            rvItemList.addAll(topic.itemList);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_tag_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        // Subtopics (isLink 1) and topics without subtopics are tags; other topics are labels.
        if (holder.mItem.isLink == 1 || holder.mItem.itemList.isEmpty()) {
            holder.rlGroupSection.setVisibility(View.GONE);
            holder.rlMainSection.setVisibility(View.VISIBLE);
            // The "#" is added for display only; the click passes the bare tag name.
            holder.tvTag.setText("#" + holder.mItem.tagName);
            holder.rlMainSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FeedTagActivity.class);
                    intent.putExtra("com.meldavel.androidtracker.hashtag", holder.mItem.tagName);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.rlMainSection.setVisibility(View.GONE);
            holder.rlGroupSection.setVisibility(View.VISIBLE);
            holder.tvGroupLabel.setText(holder.mItem.tagName);
        }
    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RelativeLayout rlMainSection;
        public final RelativeLayout rlGroupSection;
        public final TextView tvTag;
        public final TextView tvGroupLabel;
        public HashTagItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            rlMainSection = (RelativeLayout) view.findViewById(R.id.rlMainSection);
            rlGroupSection = (RelativeLayout) view.findViewById(R.id.rlGroupSection);
            tvTag = (TextView) view.findViewById(R.id.tvTag);
            tvGroupLabel = (TextView) view.findViewById(R.id.tvGroupLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
