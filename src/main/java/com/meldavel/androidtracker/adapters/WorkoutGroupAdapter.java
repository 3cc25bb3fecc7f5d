/*
 * Shows a list of WorkoutItem objects as rows with an image and a title, and opens a workout
 * detail screen when a row is tapped. Each bind fills a recycled ViewHolder, clears its old image,
 * then starts an image load through one ImageDownloaderCache shared by every row. A tap passes the
 * bound item's id to MenuControl inside a Bundle. The Context passed in must be an
 * AppCompatActivity, because getActivity casts it.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.WorkoutItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;

import java.util.ArrayList;

public class WorkoutGroupAdapter extends RecyclerView.Adapter<com.meldavel.androidtracker.adapters.WorkoutGroupAdapter.ViewHolder> {
    ImageDownloaderCache imgDownloader;
    private static final String TAG = "WorkoutGroupAdapter";
    private final Context context;
    private ArrayList<WorkoutItem> rvItemList;
    private SpApplication appContext;

    public WorkoutGroupAdapter(Context context, ArrayList<WorkoutItem> rvItemList) {
        this.context = context;
        this.rvItemList = rvItemList;
        this.imgDownloader = new ImageDownloaderCache();

        // The cast in getActivity throws ClassCastException here if the context is not an
        // AppCompatActivity.
        if(getActivity() != null)
            this.appContext = (SpApplication)getActivity().getApplicationContext();
    }


    public AppCompatActivity getActivity() {
        return (AppCompatActivity) context;
    }

    @Override
    public int getItemCount()
    {
        return rvItemList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_workoutitem, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);
        holder.ivWorkoutImg.setContentDescription(holder.mItem.desc);
        // Holders are recycled, so the previous row's image is cleared first; otherwise it would
        // stay visible while the new image loads or when the new item has no URL.
        holder.ivWorkoutImg.setImageBitmap(null);
        holder.ivWorkoutImg.setImageDrawable(null);
        // A null or empty URL leaves the image blank.
        if(holder.mItem.imgUrl != null && (!(holder.mItem.imgUrl.isEmpty()))) {
            imgDownloader.loadBitmap(holder.mItem.imgUrl, holder.ivWorkoutImg, false, true);
        }
        holder.tvWorkoutName.setText(holder.mItem.title);
        // The listener reads holder.mItem when the tap happens, so it uses whichever item the
        // holder is bound to at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuControl mc = new MenuControl(getActivity(), null);
                Bundle b = new Bundle();
                b.putLong("com.meldavel.androidtracker.workoutid", holder.mItem.id);
                mc.gotoSreen(66, b, "WORKOUTDETAIL");
            }
        });
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivWorkoutImg;
        public final TextView tvWorkoutName;
        /**
         * Set on each bind and null until the holder is first bound.
         */
        public WorkoutItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivWorkoutImg = (ImageView) view.findViewById(R.id.ivWorkoutImg);
            tvWorkoutName = (TextView) view.findViewById(R.id.tvWorkoutName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
