/*
 * Lists workout groups as rows, each with a title and its own horizontal list of workouts;
 * onCreateViewHolder gives every new row's inner list a horizontal LinearLayoutManager, and
 * onBindViewHolder fills in the group's title and gives the inner list a child adapter over that
 * group's workouts.
 */
package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.WorkoutGroup;

import java.util.ArrayList;

/**
 * Workout finder list: one row per workout group, with the group title over a horizontal list of
 * its workouts (WorkoutGroupAdapter).
 */
public class WorkoutFinderAdapter extends RecyclerView.Adapter<WorkoutFinderAdapter.ViewHolder> {

    private final Activity context;
    private final ArrayList<WorkoutGroup> rvItemList;

    public WorkoutFinderAdapter(Activity context, ArrayList<WorkoutGroup> itemList) {
        this.context = context;
        // The caller's list is kept, not copied, so later changes to it show only after the caller
        // notifies this adapter.
        rvItemList = itemList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_finder_group, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The layout manager is set once per inflated row rather than on each bind, so a recycled
        // row keeps it and its inner list can lay out items as soon as an adapter arrives.
        holder.rvWorkouts.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        // A row may be recycled from another group, so each bind replaces both the title and the
        // child adapter and no workouts from the earlier group remain.
        holder.tvGroupTitle.setText(holder.mItem.title);
        // The child adapter shares the group's workout list.
        holder.rvWorkouts.setAdapter(new WorkoutGroupAdapter(context, holder.mItem.workoutList));
    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvGroupTitle;
        public final RecyclerView rvWorkouts;
        public WorkoutGroup mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvGroupTitle = (TextView) view.findViewById(R.id.tvGroupTitle);
            rvWorkouts = (RecyclerView) view.findViewById(R.id.rvGroupWorkouts);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
