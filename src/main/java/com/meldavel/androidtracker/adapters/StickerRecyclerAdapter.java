package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.R;

import java.util.ArrayList;

/**
 * Horizontal strip of sticker images on the photo editor. Each item is a drawable name; the tapped
 * image carries that name as its tag, which the click listener reads to add the sticker.
 */
public class StickerRecyclerAdapter extends RecyclerView.Adapter<StickerRecyclerAdapter.ViewHolder> {

    private final Activity context;
    private final ArrayList<String> rvItemList;
    private final View.OnClickListener itemOnClickListener;

    public StickerRecyclerAdapter(Activity context, ArrayList<String> itemList, View.OnClickListener onClickListener) {
        this.context = context;
        rvItemList = itemList;
        itemOnClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_strip_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        // getIdentifier returns 0 for an unknown name, which clears the image.
        int resId = context.getResources().getIdentifier(holder.mItem, "drawable", context.getPackageName());
        holder.ivSticker.setImageResource(resId);
        holder.ivSticker.setContentDescription(holder.mItem);

        holder.ivSticker.setTag(holder.mItem);
        holder.ivSticker.setOnClickListener(itemOnClickListener);
    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivSticker;
        public String mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivSticker = (ImageView) view.findViewById(R.id.ivSticker);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem + "'";
        }
    }
}
