/*
 * Supplies article items to a ViewPager as pages. Each page shows the article title and an image
 * that ImageDownloader loads into the ImageView. A tap either moves to an in-app screen through
 * the MainActivity's MenuControl, or opens the article link in a browser with app query parameters
 * and, when the link has none, the session ID added. The context must be an AppCompatActivity, and
 * for taps a MainActivity, and its application context must be an SpApplication; otherwise the
 * casts here throw.
 */
package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.SPArtcileItem;
import com.meldavel.androidtracker.utils.ImageDownloader;

import java.util.ArrayList;

public class ArticlePagerAdapter extends PagerAdapter {
	
	private static final float INITIAL_ITEMS_COUNT = 1.3f;
    private static final String TAG = ArticlePagerAdapter.class.getSimpleName();
	private ArrayList<SPArtcileItem> dataList;
	private Activity context;
	private boolean doNotifyDataSetChangedOnce = false;
	SpApplication appState;
	final int imageWidth;

	public ArticlePagerAdapter(Activity context, ArrayList<SPArtcileItem> list) {
        this.context = context;
        this.dataList = list;
        appState = ((SpApplication)getActivity().getApplicationContext());
        //Resizing of the ViewPager items
		DisplayMetrics displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The screen width is divided by 1.3 and truncated, so a 1080 px wide display gives 1080 /
		// 1.3 = 830.77, stored as 830.
		imageWidth = (int)(displayMetrics.widthPixels / INITIAL_ITEMS_COUNT);
    }
	
    @Override
    public int getCount() {
    	// The flag is cleared before notifyDataSetChanged, so a getCount call made back from that
    	// notification does not trigger it again.
    	if (this.doNotifyDataSetChangedOnce) {
			this.doNotifyDataSetChangedOnce = false;
			notifyDataSetChanged();
		}
        return this.dataList.size();
    }
    
    @Override
    /* each page takes 70% of the width, so the next article is partly visible */
    public float getPageWidth(int position) {
        return 0.7f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root View, because instantiateItem returns the
        // inflated view.
        return view == object;
    }
		
	/**
	 * The id is just the position, so it changes if items move in dataList.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	public SPArtcileItem getItem(int pos) {
		return this.dataList.get(pos);
	}

	@Override
    public Object instantiateItem(ViewGroup  container, int pos){
        final SPArtcileItem aItem = getItem(pos);
        
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		View view = layoutInflater.inflate(R.layout.home_article_wrapper, container, false);

		ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
		ivImage.setContentDescription(aItem.strTitle);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText(aItem.strTitle);
        
		// set the image
		ImageDownloader.loadDrawableOnThread(aItem.strImageURL, ivImage);
		
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MenuControl menuControl = ((MainActivity)getActivity()).menuControl;
				// The empty check runs first, so an empty link never reaches URL building. Because
				// contains is used, the marker matches anywhere in the link.
				if (aItem.strLinkURL.isEmpty() || aItem.strLinkURL.contains("js-frame:iOSAction_openTopStories")) {
					menuControl.gotoSreen(19, null, null); // go to top stories tab
				} else {
					String viewURL = aItem.strLinkURL.replace("js-frame:", ""); // remove the "js-frame:" part of the string
					// The separator depends on whether a query already exists. "page?id=5" becomes
					// "page?id=5&b=no&fromApp=tracker&bApp=true", and "page" becomes
					// "page?b=no&fromApp=tracker&bApp=true".
					viewURL += viewURL.contains("?") ? "&" : "?";
					viewURL += "b=no&fromApp=tracker&bApp=true";
			    	// The session ID is appended as it stands after '&', so it must already be in
			    	// name=value form. It is skipped when the link carries either session
			    	// parameter itself.
			    	if (!viewURL.contains("sidn=") && !viewURL.contains("sidqsip=")) {
						viewURL += "&" + appState.session_ID;
			    	}
			    	// This implicit view intent is resolved by the system to an app that can open
			    	// the URL.
			    	Intent intent = new Intent();
			    	intent.setAction(Intent.ACTION_VIEW);
			    	intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	intent.setData(Uri.parse(viewURL));
			    	getActivity().startActivity(intent);	
				}
			}
		});
        
        // The ViewPager expects instantiateItem to add the page to the container itself before
        // returning it.
        container.addView(view);	

		return view;
    }
    
	@Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored here rather than passed to the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

	/**
	 * Removes the view that instantiateItem added. The collection argument is cast to ViewPager.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}
	
	/**
	 * Casts the stored Activity on every call and throws ClassCastException if it is not an
	 * AppCompatActivity.
	 */
	public AppCompatActivity getActivity() {
		return (AppCompatActivity)this.context;
	}

}
