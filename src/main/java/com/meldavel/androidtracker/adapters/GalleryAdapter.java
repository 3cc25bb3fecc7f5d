package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.models.GalleryItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Image grid of the gallery picker. With single selection a tap returns the image's path to the
 * calling activity as "image_path" and closes the picker; with multiple selection taps toggle a
 * check mark and the activity reads getSelectedItems(). Binding the last cell asks for more.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private static final String TAG = "GalleryAdapter";
    private static final int THUMB_SIZE = 200;
    private final Activity context;
    private final ArrayList<GalleryItem> rvItemList;
    private final OnLoadMoreListener mLoadMoreListener;
    private final boolean bSelectMultiple;
    private final ArrayList<GalleryItem> selectedItems = new ArrayList<>();
    private final ImageDownloaderCache imgDownloader;

    public GalleryAdapter(Activity context, ArrayList<GalleryItem> itemList, OnLoadMoreListener loadMoreListener, boolean selectMultiple) {
        this.context = context;
        rvItemList = itemList;
        mLoadMoreListener = loadMoreListener;
        bSelectMultiple = selectMultiple;
        imgDownloader = new ImageDownloaderCache();
    }

    /**
     * The selected items in the order they were tapped.
     */
    public ArrayList<GalleryItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = rvItemList.get(position);

        holder.ivImage.setImageDrawable(null);
        holder.ivImage.setContentDescription(holder.mItem.displayName);
        // Profile photos are URLs; device images are files decoded at thumbnail size.
        if (holder.mItem.bProfileImage) {
            imgDownloader.loadBitmap(holder.mItem.img_uri, holder.ivImage, false);
        } else {
            holder.ivImage.setImageBitmap(ImageDownloaderCache.decodeSampledBitmapFromPath(holder.mItem.img_uri, THUMB_SIZE, THUMB_SIZE, false));
        }
        holder.ivCheck.setVisibility(selectedItems.contains(holder.mItem) ? View.VISIBLE : View.GONE);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bSelectMultiple) {
                    if (!selectedItems.remove(holder.mItem)) selectedItems.add(holder.mItem);
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("image_path", getLocalPath(holder));
                    context.setResult(Activity.RESULT_OK, returnIntent);
                    context.finish();
                }
            }
        });

        // Check load more items here.
        if (position >= getItemCount() - 1 && mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore();
        }
    }

    /**
     * Callers decode the returned path as a file, so a profile photo is written from the loaded
     * image to the cache folder. Until it has loaded, its URL is returned.
     */
    private String getLocalPath(ViewHolder holder) {
        Drawable drawable = holder.ivImage.getDrawable();
        if (!holder.mItem.bProfileImage || !(drawable instanceof BitmapDrawable)) {
            return holder.mItem.img_uri;
        }
        File file = new File(context.getCacheDir(), "gallery_" + holder.mItem.id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return holder.mItem.img_uri;
        }
    }

    @Override
    public int getItemCount() {
        return rvItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivImage;
        public final ImageView ivCheck;
        public GalleryItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivImage = (ImageView) view.findViewById(R.id.ivImage);
            ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.toString() + "'";
        }
    }
}
