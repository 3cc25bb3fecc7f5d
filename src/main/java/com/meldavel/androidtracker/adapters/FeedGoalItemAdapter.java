/*
 * Binds each goal item's icon and name into a row and, on a tap on that row, hands the bound item
 * to the listener given at construction.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.FeedPostActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.FeedGoalItem;

import java.util.ArrayList;

/**
 * Child list of goal items shown inside an expanded goal group.
 */
public class FeedGoalItemAdapter extends RecyclerView.Adapter<FeedGoalItemAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<FeedGoalItem> rvItemList;
    private final FeedPostActivity.OnGoalItemClickListener itemOnGoalItemClickListener;

    /**
     * The list is kept by reference, so its size and contents are read at bind time and changes
     * made elsewhere need a notify call to show.
     */
    public FeedGoalItemAdapter(Context context, ArrayList<FeedGoalItem> itemList, FeedPostActivity.OnGoalItemClickListener onItemClickListener) {
        this.context = context;
        rvItemList = itemList;
        itemOnGoalItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(com.meldavel.androidtracker.R.layout.activity_feed_post_goalitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        holder.tvIcon.setText(holder.mItem.icon);
        holder.tvName.setText(holder.mItem.name);

        // The listener reads holder.mItem when clicked, so a recycled holder reports whatever item
        // it shows then; the listener passed in must be non-null or the tap throws.
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemOnGoalItemClickListener.onClick(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RelativeLayout rlItem;
        public final TextView tvIcon;
        public final TextView tvName;
        public FeedGoalItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
            tvIcon = (TextView) view.findViewById(R.id.tvIcon);
            tvName = (TextView) view.findViewById(R.id.tvName);
        }

        @Override
        public String toString() {
            // mItem is null before the first bind, so this throws if called earlier.
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
