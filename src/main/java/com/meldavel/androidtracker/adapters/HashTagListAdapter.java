/*
 * Shows one row per hashtag with its post count and, when a row is tapped, opens the tag's screen
 * with the tag name passed in a bundle. Each row container carries its position as a tag so the
 * shared listener can find the item.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.HashTagItem;

import java.util.ArrayList;

public class HashTagListAdapter extends ArrayAdapter<HashTagItem> {
    private final Context context;
    private ArrayList<HashTagItem> htitems;

    public HashTagListAdapter(Context context, int textViewResourceId, ArrayList<HashTagItem> htitems) {
        super(context, textViewResourceId, htitems);
        this.context = context;
        this.htitems = htitems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listview_hashtag_item, parent, false);
        }

        // The row may be recycled, so the text, visibility and tag below are rewritten each time.
        HashTagItem htitem = htitems.get(position);
        if(htitem != null) {
            TextView tvTag = (TextView)row.findViewById(R.id.tvTag);
            tvTag.setText("#" + htitem.tagName);

            TextView tvCount = (TextView)row.findViewById(R.id.tvCount);
            String strCount = htitem.count + " Posts";
            // Exactly 1 gets the singular label, and a count of zero or less hides the label
            // below.
            if(htitem.count == 1) {
                strCount = htitem.count + " Post";
            }
            tvCount.setText(strCount);
            if(htitem.count <= 0) {
                tvCount.setVisibility(View.GONE);
            }
            else {
                tvCount.setVisibility(View.VISIBLE);
            }

            RelativeLayout rlHashTagItem = (RelativeLayout)row.findViewById(R.id.rlHashTagItem);
            rlHashTagItem.setOnClickListener(gotoTag_OnClickListener);
            // Stores the adapter position for gotoTag_OnClickListener to read back.
            rlHashTagItem.setTag(position);
        }
        return row;
    }


    private View.OnClickListener gotoTag_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int)v.getTag();
            HashTagItem item = htitems.get(pos);
            if(item != null) {
                Bundle bundle = new Bundle();
                bundle.putString("com.meldavel.androidtracker.hashtag", item.tagName);

                // Builds a new MenuControl from the activity with a null second argument instead
                // of using MainActivity's field, so the context only needs to be an
                // AppCompatActivity.
                MenuControl menuControl = new MenuControl(getActivity(), null);
                menuControl.gotoSreen(22, bundle, "MOBILECHATTAG");
            }
        }
    };


    public AppCompatActivity getActivity() {
        return (AppCompatActivity)context;
    }
}
