/*
 * Binds a caller-owned list of profile photo items to one-page-each RecyclerView cells. Each bind
 * resets the photo, loads its URL through the caller's ImageDownloaderCache, sets caption and
 * arrow visibility from the item and its position, and wires three tap handlers. The comment count
 * hands a detail URL built from imageId and viewUsernumber to MenuControl. The arrows report a
 * neighbouring adapter position to OnPhotoSwitch.
 */
package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.listeners.OnPhotoSwitch;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.ProfileGalleryItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;

import java.util.ArrayList;

/**
 * One-photo-per-page view of a profile's photos: the photo, its caption, previous/next arrows
 * (reported to OnPhotoSwitch) and the comment count, which opens the photo's comment page.
 * Binding the last page asks for the next set.
 */
public class ProfilePhotoAdapter extends RecyclerView.Adapter<ProfilePhotoAdapter.ViewHolder> {

    /**
     * Used only to build the MenuControl that opens the comment page.
     */
    private final Activity context;
    private final ArrayList<ProfileGalleryItem> rvItemList;
    private final ImageDownloaderCache imgDownloader;
    private final OnLoadMoreListener mLoadMoreListener;
    /**
     * Sent unchanged as the pageuser parameter of the comment-page URL.
     */
    private final String viewUsernumber;
    private final OnPhotoSwitch mPhotoSwitchListener;

    public ProfilePhotoAdapter(Activity context, ArrayList<ProfileGalleryItem> itemList, ImageDownloaderCache imageDownloader,
                               OnLoadMoreListener loadMoreListener, String viewUsernumber, OnPhotoSwitch photoSwitchListener) {
        this.context = context;
        rvItemList = itemList;
        imgDownloader = imageDownloader;
        mLoadMoreListener = loadMoreListener;
        this.viewUsernumber = viewUsernumber;
        mPhotoSwitchListener = photoSwitchListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_photo_page_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        holder.ivPhoto.setImageDrawable(null);
        holder.ivPhoto.setContentDescription(holder.mItem.caption);
        // A null or empty URL leaves the cleared image blank instead of loading.
        if (holder.mItem.photoUrl != null && !holder.mItem.photoUrl.isEmpty()) {
            imgDownloader.loadBitmap(holder.mItem.photoUrl, holder.ivPhoto, false);
        }

        holder.tvCaption.setText(holder.mItem.caption);
        // GONE rather than INVISIBLE, so a page without a caption gives that space up entirely.
        holder.tvCaption.setVisibility(holder.mItem.caption == null || holder.mItem.caption.isEmpty() ? View.GONE : View.VISIBLE);

        // Singular only for exactly one: 0 gives "0 Comments", 1 gives "1 Comment", 12 gives "12
        // Comments".
        holder.tvComments.setText(holder.mItem.commentCnt == 1 ? "1 Comment" : holder.mItem.commentCnt + " Comments");
        holder.tvComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Photo detail page with its comments.
                Bundle extras = new Bundle();
                // The item is read from the holder at tap time, so the URL uses whichever item was
                // bound last. With imageId 57 and viewUsernumber "1001" the query ends
                // "?id=57&pageuser=1001".
                extras.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/picture-detail.asp?id="
                        + holder.mItem.imageId + "&pageuser=" + viewUsernumber);
                new MenuControl(context, null).gotoSreen(49, extras, "PHOTODETAIL");
            }
        });

        // The arrows show only where there is a neighbouring photo.
        holder.ivPrev.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        // INVISIBLE keeps each arrow's space, so the photo does not shift between pages. With 5
        // items, position 0 hides prev and position 4 hides next; a single item hides both.
        holder.ivNext.setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        holder.ivPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden views take no taps, so position 0 does not reach this through the arrow.
                // The target comes from the adapter position at tap time.
                if (mPhotoSwitchListener != null) mPhotoSwitchListener.onPhotoSwitch(holder.getAdapterPosition() - 1);
            }
        });
        holder.ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upper bound is kept only by hiding this arrow on the last page; at position
                // 4 of 5 it would ask for 5.
                if (mPhotoSwitchListener != null) mPhotoSwitchListener.onPhotoSwitch(holder.getAdapterPosition() + 1);
            }
        });

        // Check load more items here.
        if (position >= getItemCount() - 1 && mLoadMoreListener != null) {
            // Runs on every bind of the final page, so paging back to it asks again.
            mLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    /**
     * The five child views are found once per created page and reused across rebinds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivPhoto;
        public final ImageView ivPrev;
        public final ImageView ivNext;
        public final TextView tvCaption;
        public final TextView tvComments;
        public ProfileGalleryItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            ivPrev = (ImageView) view.findViewById(R.id.ivPrev);
            ivNext = (ImageView) view.findViewById(R.id.ivNext);
            tvCaption = (TextView) view.findViewById(R.id.tvCaption);
            tvComments = (TextView) view.findViewById(R.id.tvComments);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
