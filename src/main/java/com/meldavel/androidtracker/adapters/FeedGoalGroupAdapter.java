/*
 * Shows a list of goal groups, each row with an icon and a name, and lets at most one group with
 * child items be expanded at a time to reveal a nested list built by FeedGoalItemAdapter. The
 * expanded row is tracked by adapter position in selectedPos, and a tap on an expandable row
 * changes that position and rebinds every row, animated through TransitionManager on the
 * RecyclerView recorded in onAttachedToRecyclerView. Groups without children show no arrow and no
 * nested list, and only the one whose id is "1" reacts to a tap, by moving to another screen
 * through MenuControl. Taps on goal items are passed on to the listener given at construction.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.meldavel.androidtracker.FeedPostActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.FeedGoalGroup;

import java.util.ArrayList;

public class FeedGoalGroupAdapter extends RecyclerView.Adapter<FeedGoalGroupAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<FeedGoalGroup> rvItemList;
    private final FeedPostActivity.OnGoalItemClickListener itemOnGoalItemClickListener;

    public FeedGoalGroupAdapter(Context context, ArrayList<FeedGoalGroup> itemList, FeedPostActivity.OnGoalItemClickListener onItemClickListener) {
        this.context = context;
        rvItemList = itemList;
        itemOnGoalItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(com.meldavel.androidtracker.R.layout.activity_feed_post_goalgroup, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);
        holder.mItem.bToggleOpen = false;

        holder.tvIcon.setText(holder.mItem.icon);
        holder.tvName.setText(holder.mItem.name);

        // Holders are recycled, so the nested list is hidden first and shown again below only for
        // the expanded row.
        holder.rvGoalItemList.setVisibility(View.GONE);

        if (holder.mItem.goalItemList.size() == 0) {
            holder.ivExpand.setVisibility(View.GONE);
            holder.rvGoalItemList.setVisibility(View.GONE);
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
            if (holder.rlItemMarginOuter.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) holder.rlItemMarginOuter.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            // Drops any toggle listener left from an earlier bind of this recycled holder, so an
            // empty group does nothing on tap unless the id check below gives it a handler.
            holder.rlItemMargin.setOnClickListener(null);

            // id must be non-null here, or equalsIgnoreCase throws; the comparison ignores case.
            if (holder.mItem.id.equalsIgnoreCase("1")) {
                holder.rlItemMargin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // GOTO Activity Screen.
                        MenuControl menuControl = new MenuControl(getActivity(), null);
                        Bundle extras = new Bundle();
                        extras.putInt("com.meldavel.app.fromIntentFeed", 39);
                        menuControl.gotoSreen(6, extras, "6");
                    }
                });
            }

        } else {
            holder.rlItem.setClickable(true);

            // Captured per bind and read by the click listener below; because every click ends in
            // notifyDataSetChanged and a rebind, the captured value matches the current state when
            // the next tap arrives.
            final boolean isExpanded = position == selectedPos;
            if (isExpanded) {
                holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent500));
                holder.ivExpand.setImageResource(com.meldavel.androidtracker.R.drawable.ic_keyboard_arrow_up_black_24dp);
                holder.ivExpand.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent500));

                holder.rvGoalItemList.setVisibility(View.VISIBLE);

                if (holder.rlItemMarginOuter.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.rlItemMarginOuter.getLayoutParams();
                    // Converts 4 dp to pixels with the screen density and truncates; at density
                    // 2.0 this gives 8 px, at 1.5 it gives 6 px.
                    int space4dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
                    params.setMargins(space4dp, space4dp, space4dp, space4dp);
                }
            } else {
                holder.rvGoalItemList.setVisibility(View.GONE);
                holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
                holder.ivExpand.setImageResource(com.meldavel.androidtracker.R.drawable.ic_keyboard_arrow_down_black_24dp);
                holder.ivExpand.setColorFilter(ContextCompat.getColor(context, R.color.colorSecondaryText));

                if (holder.rlItemMarginOuter.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.rlItemMarginOuter.getLayoutParams();
                    // Margins must be reset here as well, since a recycled holder may still carry
                    // the 4 dp margins of an expanded row.
                    params.setMargins(0, 0, 0, 0);
                }
            }
            holder.ivExpand.setVisibility(View.VISIBLE);

            // A new layout manager and child adapter are made on every bind, collapsed or not, so
            // the nested list always shows this group's goalItemList.
            holder.rvGoalItemList.setLayoutManager(new LinearLayoutManager(holder.mView.getContext()));
            holder.rvGoalItemList.setAdapter(new FeedGoalItemAdapter(context, holder.mItem.goalItemList, itemOnGoalItemClickListener));

            holder.rlItemMargin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Animates the layout changes that the rebind below causes, using the
                    // RecyclerView saved when the adapter was attached.
                    TransitionManager.beginDelayedTransition(mRecyclerView);
                    // Tapping the open group sets -1 and collapses it; tapping another stores its
                    // position, which also closes the previous one. Example: group 2 open, tap
                    // group 4, selectedPos becomes 4 and group 2 rebinds collapsed.
                    selectedPos = isExpanded ? -1 : holder.getAdapterPosition();
                    // A full rebind is used because both the old and the new expanded rows change.
                    notifyDataSetChanged();
                }
            });
        }


    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    /**
     * -1 means no group is expanded; any other value is an adapter position compared in
     * onBindViewHolder.
     */
    private int selectedPos = -1;

    /**
     * Does not notify the adapter, so the new position only shows once rows are bound again.
     */
    public void setSelectedPos(int pos) {
        selectedPos = pos;
    }

    RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RelativeLayout rlItemMarginOuter;
        public final RelativeLayout rlItem;
        public final RelativeLayout rlItemMargin;
        public final TextView tvIcon;
        public final TextView tvName;
        public final ImageView ivExpand;
        public final RecyclerView rvGoalItemList;

        public FeedGoalGroup mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            rlItemMarginOuter = (RelativeLayout) view.findViewById(R.id.rlItemMarginOuter);
            rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
            rlItemMargin = (RelativeLayout) view.findViewById(R.id.rlItemMargin);
            tvIcon = (TextView) view.findViewById(R.id.tvIcon);
            tvName = (TextView) view.findViewById(R.id.tvName);
            ivExpand = (ImageView) view.findViewById(R.id.ivExpand);
            rvGoalItemList = (RecyclerView) view.findViewById(R.id.rvGoalItemList);
        }

        @Override
        public String toString() {
            // mItem stays null until the holder is first bound, so calling this earlier throws.
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }

    /**
     * The context passed to the constructor must be an AppCompatActivity, or this cast throws
     * ClassCastException.
     */
    public AppCompatActivity getActivity() {
        return (AppCompatActivity) context;
    }

}
