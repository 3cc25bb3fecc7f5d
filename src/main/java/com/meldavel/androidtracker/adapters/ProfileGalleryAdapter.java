/*
 * Binds a caller-owned list of profile photo items to RecyclerView grid cells. Each bind resets
 * the recycled cell, loads the item's URL through the caller's ImageDownloaderCache and installs a
 * tap handler that reports the holder's position at tap time. Binding the final position calls
 * OnLoadMoreListener.
 */
package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.listeners.OnPhotoSelected;
import com.meldavel.androidtracker.models.ProfileGalleryItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;

import java.util.ArrayList;

/**
 * Grid of a profile's photos. Tapping a photo reports its position to OnPhotoSelected; binding
 * the last cell asks for the next page.
 */
public class ProfileGalleryAdapter extends RecyclerView.Adapter<ProfileGalleryAdapter.ViewHolder> {

    /**
     * The caller's own list object, held by reference and only read here, so items the caller
     * appends are what getItemCount and later binds see.
     */
    private final ArrayList<ProfileGalleryItem> rvItemList;
    private final ImageDownloaderCache imgDownloader;
    private final OnLoadMoreListener mLoadMoreListener;
    private final OnPhotoSelected mPhotoSelectedListener;

    /**
     * The downloader is supplied by the caller rather than created here, so one instance can serve
     * this grid and other views.
     */
    public ProfileGalleryAdapter(Activity context, ArrayList<ProfileGalleryItem> itemList, ImageDownloaderCache imageDownloader,
                                 OnLoadMoreListener loadMoreListener, OnPhotoSelected photoSelectedListener) {
        rvItemList = itemList;
        imgDownloader = imageDownloader;
        mLoadMoreListener = loadMoreListener;
        mPhotoSelectedListener = photoSelectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_gallery_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        // Cleared first so a recycled cell does not show the previous photo while loading.
        holder.ivPhoto.setImageDrawable(null);
        holder.ivPhoto.setContentDescription(holder.mItem.caption);
        // A null or empty URL skips loading, leaving the cell blank after the clear above.
        if (holder.mItem.photoUrl != null && !holder.mItem.photoUrl.isEmpty()) {
            imgDownloader.loadBitmap(holder.mItem.photoUrl, holder.ivPhoto, false);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPhotoSelectedListener != null) {
                    // The position is read at tap time rather than captured at bind, so it stays
                    // correct if items shift after binding; a holder being removed reports
                    // RecyclerView.NO_POSITION, which is -1.
                    mPhotoSelectedListener.onPhotoSelected(holder.getAdapterPosition());
                }
            }
        });

        // Check load more items here.
        if (position >= getItemCount() - 1 && mLoadMoreListener != null) {
            // Fires on every bind of the last position: with 30 items, each time position 29 is
            // bound. An empty list binds nothing, so it never fires from here.
            mLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivPhoto;
        public ProfileGalleryItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // Child views are looked up once per created cell and reused across rebinds.
            ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
