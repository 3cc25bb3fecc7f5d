/*
 * Binds chat thread items to list rows, either through ListView recycling in getView or by
 * inflating every row at once into a plain ViewGroup with InflateRows. getView fills a
 * ViewHolder-backed row and stores the item position as a tag on each clickable child. The two
 * click listeners read that tag back, look the item up in the shared items list, and ask the host
 * MainActivity's MenuControl to open a profile or a thread screen. The adapter's context must
 * therefore be a MainActivity.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MobileChatListAdapter extends ArrayAdapter<MobileChatItem>{
	public final String newActivityURL = "content://com.meldavel.androidtracker.chattag/";
	/**
	 * Matches hashtags such as "#Race42". Linkify turns each whole match, including the '#', into
	 * a link prefixed with newActivityURL.
	 */
	public final Pattern tagMatcher = Pattern.compile("#([A-Za-z0-9]+)");
	
	private final Context context;
	private ArrayList<MobileChatItem> items;
	private int textViewResourceId;
	
	/**
	 * One cache per adapter, shared by every row this adapter binds.
	 */
	private ImageDownloaderCache imgDownloader;	

	/**
	 * The context is later cast to AppCompatActivity and then to MainActivity when a row is
	 * clicked, so passing any other context fails at click time.
	 */
	public MobileChatListAdapter(Context context, int textViewResourceId, ArrayList<MobileChatItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.textViewResourceId = textViewResourceId;
		
		imgDownloader = new ImageDownloaderCache();
	}

    /**
     * Builds one row per item that getView builds and adds it straight to vgParent in list order. Each row's tag is
     * then replaced with its index, so it no longer holds the ViewHolder.
     */
    public void InflateRows(ViewGroup vgParent){
        View nRow;
        int added = 0;
        for(int idx=0; idx<items.size(); idx++){
            // A null convertView forces a fresh inflate and a new ViewHolder for each row. getView
            // returns null for a null item or a type-2 item, and such rows are skipped.
            nRow = getView(idx, null, vgParent);
            if(nRow == null) continue;
            nRow.setTag(idx);
            // added counts only the rows actually inserted, so indexes stay contiguous. With three
            // items where item 1 is type 2, rows for items 0 and 2 go to slots 0 and 1.
            vgParent.addView(nRow, added++);
        }
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For a null or type-2 item, convertView is returned unchanged, which may be null.
		View row = convertView;
		ViewHolder holder = null;
		
		MobileChatItem item = items.get(position);
		
		// rows of view type 2 are not bound here
		if((item!=null) && (item.viewType != 2)){
			
			if (row == null) {
	            LayoutInflater inflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(textViewResourceId, parent, false);
	 
	            holder = new ViewHolder(row);
	 
	            row.setTag(holder);
	        } else {
	            // Clearing the recycled row's old picture keeps the previous user's image from
	            // showing while the new one loads.
	            holder = (ViewHolder) row.getTag();
	            holder.ivProfieImg.setImageDrawable(null);
	        }
	
	        holder.ivProfieImg.setContentDescription(item.username);
	
	        // The position tag is what both click listeners use to find the item, so it must be
	        // reset on every bind, including for recycled rows.
	        holder.ivProfieImg.setTag(position);
	        holder.ivProfieImg.setOnClickListener(gotoProfile_OnClickListener);
	
	        imgDownloader.loadBitmap(item.profileImgURL, holder.ivProfieImg, true);
	
	        holder.tvUsername.setText(item.username);
	        holder.tvUsername.setTag(position);
	        holder.tvUsername.setOnClickListener(gotoProfile_OnClickListener);
	        
	        holder.tvDate.setText(Utilities.formatDaysBack(item.threaddate));

	        holder.tvBlogEntry.setText(item.threadentry);
	        // Must run after setText, because Linkify scans the text currently in the view.
	        Linkify.addLinks(holder.tvBlogEntry, tagMatcher, newActivityURL);
	        
	        holder.rlMainSection.setTag(position);
	        holder.rlMainSection.setOnClickListener(gotoChat_OnClickListener);

            // Only the home layout wires the join button; other layouts leave it unbound.
            if (textViewResourceId == R.layout.listview_mobilechat_item_home) {
                holder.btnJoinChat.setText("Join Chat");
                holder.btnJoinChat.setTag(position);
                holder.btnJoinChat.setOnClickListener(gotoChat_OnClickListener);
            }

	        // Concatenating with "" passes a string, so setText shows the count instead of
	        // treating an int as a resource id.
	        holder.btnComment.setText("" + item.replies);
	        if (textViewResourceId == R.layout.listview_mobilechat_item_home) {
                holder.btnComment.setTag(position);
                holder.btnComment.setOnClickListener(gotoChat_OnClickListener);
            }

            // With five items, only position 4 hides its divider. The else branch matters because
            // a recycled row may have come from the last position.
            if(position==(items.size()-1)){//is last
                holder.vdDividerH.setVisibility(View.GONE);
            }else{
                holder.vdDividerH.setVisibility(View.VISIBLE);
            }
		}
		
		return row;
	}
    private View.OnClickListener gotoProfile_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer position set in getView. A view without that tag would fail
            // this cast.
            int pos = (Integer) v.getTag();
            MobileChatItem item = items.get(pos);
            if(item!=null) {
                String vurl = "/mobile-chat/profile.asp?id=" + item.username;

                final Bundle extras = new Bundle();
                extras.putInt("com.meldavel.androidtracker.webviewIndex", 12);
                extras.putInt("com.meldavel.androidtracker.showBack", 1);
                extras.putString("com.meldavel.androidtracker.viewurl", vurl);

                MenuControl mc = ((MainActivity) getActivity()).menuControl;
                mc.gotoSreen(24, extras, "MOBILECHAT");
            }
        }
    };

    private View.OnClickListener gotoChat_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            MobileChatItem item = items.get(pos);
            if(item!=null) {
                //Launch screen
                MenuControl mc = ((MainActivity) getActivity()).menuControl;
                final Bundle extras = new Bundle();
                extras.putLong("com.meldavel.androidtracker.threadid", item.threadid);
                mc.gotoSreen(21, extras, "MOBILECHATDETAIL");
                mc.gotoSreen(20, extras, "MOBILECHATDETAIL");
            }
        }
    };
	
    /**
     * Caches the child view lookups once per inflated row, so rebinding a recycled row avoids
     * repeated findViewById calls.
     */
    private class ViewHolder {
        public final ImageView ivProfieImg;
        public final TextView tvUsername;
        public final TextView tvDate;
        public final TextView tvBlogEntry;
        public final RelativeLayout rlMainSection;
        public final Button btnJoinChat;
        public final Button btnComment;
        public final View vdDividerH;

        public ViewHolder(View row) {
            ivProfieImg = (ImageView) row.findViewById(R.id.ivProfieImg);
            tvUsername = (TextView) row.findViewById(R.id.tvUsername);
            tvDate = (TextView) row.findViewById(R.id.tvDate);
            tvBlogEntry = (TextView) row.findViewById(R.id.tvBlogEntry);
            rlMainSection = (RelativeLayout) row.findViewById(R.id.rlMainSection);
            btnJoinChat = (Button) row.findViewById(R.id.btnJoinChat);
            btnComment = (Button) row.findViewById(R.id.btnComment);
            vdDividerH = row.findViewById(R.id.vdDividerH);
        }
    }
    /**
     * Returns the constructor's context, cast to AppCompatActivity. The cast fails if the adapter
     * was built with a non-activity context.
     */
    public AppCompatActivity getActivity() {
        return (AppCompatActivity) this.context;
    }
}
