/*
 * Turns a list of chat threads into one flat list of rows. Each thread gets a main row, one row
 * per loaded reply and a footer row. getCount, getItem, getItemViewType and getView all walk the
 * threads and subtract each thread's block size (loaded replies + 2) to find which thread and
 * which row within it a flat position falls on. Clickable child views carry a thread index or a
 * model object as their tag, and the listeners read it back to open profile, detail, reply, report
 * or edit screens. "Show more" clicks request further replies over the network; processResponse
 * puts them at the head of that thread's replyList and refreshes the list. Footer rows also host a
 * native ad through SpAdManager.
 */
package com.meldavel.androidtracker.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.EditChatDialog;
import com.meldavel.androidtracker.dialogs.ReplyChatDialog;
import com.meldavel.androidtracker.dialogs.ReportChatDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * This Adapter tries to make the main thread appear in the listview as its own thread
 * similar to the website.  The main thread includes its own replies.
 * The following are considered different sections for each MobileChatItem
 * Main Thread (main threads only appear once.
 * Reply Thread (this can be repeated for each reply for the thread
 * Footer Thread (this marks the end of the thread list and the end of replies.
 */
public class MobileChatReplyListAdapter extends BaseAdapter {
	
	/**
	 * Used as the log tag when a reply response fails to parse as JSON.
	 */
	private static final String TAG = MobileChatReplyListAdapter.class.getSimpleName();
	
	private final Context context;
	/**
	 * The constructor replaces this initial list with the caller's list reference, so the caller
	 * and this adapter work on the same list.
	 */
	public ArrayList<MobileChatItem> items = new ArrayList<MobileChatItem>();
	private int textViewResourceId;
	/**
	 * Dismissed at the end of every reply-load response if it is showing.
	 */
	private ProgressDialog progressDialog1 = null;
	/**
	 * Loads profile pictures into thread rows asynchronously, so the row is returned before its
	 * image arrives.
	 */
	private ImageDownloaderCache imgDownloader;
	/**
	 * Index into items of the thread whose replies are being loaded. Each response sets it to the
	 * thread its request was sent for before processResponse reads it.
	 */
	private int curItemPos=0;	

	//These values are used to indicate each individual section of a MobileChatItem
	private static int TYPE_SECTION_MAINTHREAD=0; //Main Thread (main threads only appear once.
	private static int TYPE_SECTION_REPLYTHREAD=1; //Reply Thread (this can be repeated for each reply for the thread
	private static int TYPE_SECTION_MAINFOOTER=2; //Footer Thread (this marks the end of the list and the end of replies.
	
	/**
	 * Linkify puts newActivityURL in front of each match, so "#abc" links to the chattag content
	 * URI followed by "#abc".
	 */
	public final Pattern tagMatcher = Pattern.compile("#([A-Za-z0-9]+)");
	public final String newActivityURL = "content://com.meldavel.androidtracker.chattag/";

	public final Pattern urlMatcherHttp = Pattern.compile("(?i)(http:\\/\\/)?(?i)(((www.|recipes.)?fitsite.example)|((www.)?cookingsite.example)|((www.)?videosite.example))\\b([-a-zA-Z0-9@:%_\\+.~#?&/\\/=]*)");
	public final String urlSchemeURLHttp = "http://";
	public final Pattern urlMatcherHttps = Pattern.compile("(?i)(https:\\/\\/)?(?i)(((www.|recipes.)?fitsite.example)|((www.)?cookingsite.example)|((www.)?videosite.example))\\b([-a-zA-Z0-9@:%_\\+.~#?&/\\/=]*)");
	public final String urlSchemeURLHttps = "https://";
	/**
	 * Taken from the activity's application context in the constructor; supplies the signed-in
	 * user number for edit controls and the session id for reply requests.
	 */
	SpApplication appState; //the Application State object
	/**
	 * If this is still null when a footer is drawn, getFooterView creates one from the activity.
	 */
	public SpAdManager spam; // Ad manager class to handle ads in this view

	/**
	 * The context must be an AppCompatActivity, because getActivity casts it to that type.
	 */
	public MobileChatReplyListAdapter(Context context, int textViewResourceId, ArrayList<MobileChatItem> items) {

		this.context = context;
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		this.imgDownloader = new ImageDownloaderCache();
		if(this.getActivity()!=null)
			appState = ((SpApplication) this.getActivity().getApplicationContext());
	}
	
	//this is so we can  reference it inside some view listeners
	public MobileChatReplyListAdapter getAdaptor() { return this; }
	
	/**
	 * Casting means a context that is not an AppCompatActivity throws ClassCastException here.
	 */
	public  AppCompatActivity getActivity() { return (AppCompatActivity) this.context; }
	
	//this is to set the AdManager that will be used when we add ads...
	public void setAdManager(SpAdManager spAdMan) {
		spam=spAdMan;
	}

	/**
	 * Each thread contributes its main row, its loaded replies and its footer. Example: threads
	 * with 0 and 3 loaded replies give 2 + 5 = 7 rows.
	 */
	@Override
	public int getCount() {
		int count=0;
		for (MobileChatItem item : this.items) {
			count+=item.replyList.size()+2;
		}
		return count;
	}

	/**
	 * Main and footer rows both return the MobileChatItem; reply rows return the
	 * MobileChatReplyItem. Example: threads A (1 reply) and B (0 replies) at position 4: A's block
	 * is 3, 4 is neither 0 nor 2 nor below 3, so it becomes 1; B's block is 2, and 1 is B's
	 * footer, so B is returned. Positions past the end give null.
	 */
	@Override
	public Object getItem(int position) {
		for (MobileChatItem item : this.items) {
			if( position == 0 ) {
				return item;
			}
			
			final int replysize=item.replyList.size()+2;
			if( position == replysize-1 )
				return item;
			
			if( position < replysize ) {
				return item.replyList.get(position-1);
			} 
			// Makes position relative to the start of the next thread's block.
			position -= replysize;
		}
		return null;
	}
	
	/**
	 * Returns 3 plus one per thread, so even an empty list reports at least 3 types, enough for
	 * the three section constants that getItemViewType returns.
	 */
	@Override
	public int getViewTypeCount(){
		int count=3;
		for (MobileChatItem item : this.items) {
			count++;
		}
		return count;	
	}
	
	/**
	 * Uses the same block walk as getItem and returns one of the three section constants, or -1
	 * when the position lies past the last thread.
	 */
	@Override
	public int getItemViewType(int position) {
		for (MobileChatItem item : this.items) {
			if( position == 0 ) {
				return TYPE_SECTION_MAINTHREAD;
			}
			
			final int replysize=item.replyList.size()+2;
			if( position == replysize-1 ) {
				return TYPE_SECTION_MAINFOOTER;
			}
			
			if( position < replysize ) {
				return TYPE_SECTION_REPLYTHREAD;
			} 
			position -= replysize;
		}
		return -1;
    }
	
	public boolean areAllItemsSelectable() { return false; }
	
	@Override
    public boolean areAllItemsEnabled() { return false; }
 
    /**
     * No row is selectable as a list item; all interaction goes through listeners on child views.
     */
    @Override
    public boolean isEnabled(int position) { return false; }

	/**
	 * The flat position is the id, so ids shift whenever replies are inserted above a row.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * itemnum counts the threads already passed, so thread and footer views get the thread's index
	 * in items. Reply views get the reply's offset within that thread's replyList. Example: for A
	 * (2 replies) then B, position 6 is 6 - 4 = 2 in B's block; if B has 1 reply, that row is B's
	 * footer, with itemnum 1.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemnum=0;
		for (MobileChatItem item : this.items) {
			if( position == 0 ) {
				return getThreadView(itemnum, convertView, parent, item);
			}
			
			//+2 for main and footer sections
			final int replysize=item.replyList.size()+2;
			if( position == replysize-1) {
				return getFooterView(itemnum,convertView, parent, item);
			}
			
			if( position < replysize ) {
				return getReplyView(position-1, convertView, parent, item.replyList.get(position-1));
			}
			position -= replysize;
			// This index is what the thread and footer views store as tags for their listeners.
			itemnum++;
		}
		return null;
	}

	/**
	 * Here position is the thread's index in items, not its list position. It is stored as the tag
	 * on the image, name, main section and show-replies buttons, so their listeners can call
	 * items.get(tag).
	 */
	public View getThreadView(int position, View convertView, ViewGroup parent, MobileChatItem item){
		View row = convertView;
		MobileChatReplyListAdapter.ViewHolder holder = null;

		// A recycled view may come from a reply or footer row, which holds a different holder
		// type; in that case a fresh thread row is inflated.
		if(row != null && (row.getTag() instanceof MobileChatReplyListAdapter.ViewHolder)) {
			holder = (MobileChatReplyListAdapter.ViewHolder) row.getTag();
			// Clears the previous picture so a reused row does not show another user's image while
			// the new one loads.
			holder.ivProfieImg.setImageDrawable(null);
		} else {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listview_mobilechat_item, parent, false);
			holder = new MobileChatReplyListAdapter.ViewHolder(row);
			row.setTag(holder);
		}

		holder.ivProfieImg.setContentDescription(item.username);
		// gotoProfile reads this tag only for views that are not TextViews, which here means the
		// profile image.
		holder.ivProfieImg.setTag(position);
		holder.ivProfieImg.setOnClickListener(gotoProfile_OnClickListener);
		//load the profile image async
		imgDownloader.loadBitmap(item.profileImgURL, holder.ivProfieImg, true );
		
		holder.tvUsername.setText(item.username);
		holder.tvUsername.setTag(position);
		holder.tvUsername.setOnClickListener(gotoProfile_OnClickListener);
		holder.tvDate.setText(Utilities.formatDaysBack(item.threaddate));
		holder.tvBlogEntry.setText(item.threadentry);
		// Hashtags become links to the chattag URI, and links to the listed sites get an http or
		// https scheme.
		Linkify.addLinks(holder.tvBlogEntry, tagMatcher, newActivityURL);
		Linkify.addLinks(holder.tvBlogEntry, urlMatcherHttp, urlSchemeURLHttp);
		Linkify.addLinks(holder.tvBlogEntry, urlMatcherHttps, urlSchemeURLHttps);
		holder.rlMainSection.setTag(position);
		holder.rlMainSection.setOnClickListener(gotoChat_OnClickListener);

		// A null or empty edit date hides the edited label.
		if( item.editdate!=null && !item.editdate.isEmpty() ) {
			holder.tvEdited.setVisibility(View.VISIBLE);
			holder.tvEdited.setText("~ edited "+Utilities.formatDaysBack(item.editdate));
		} else {
			holder.tvEdited.setVisibility(View.GONE);
		}

		// Example: 1 reply gives "1 Reply"; 0 or 5 replies give "0 Replies" and "5 Replies".
		String strReplies=item.replies+" Replies";
		if( item.replies==1 )
			strReplies = item.replies+" Reply";
		
		holder.btnShowReplies1.setText(strReplies);
		holder.btnShowReplies1.setTag(position);
		holder.btnShowReplies1.setOnClickListener(btnReplies_OnClickListener);
		holder.btnShowReplies1.setClickable(true);
		
		holder.btnShowReplies2.setVisibility(View.VISIBLE);
		// Server reply count minus loaded replies. Examples: 10 - 3 = 7 gives "Show 3 of 7 More
		// Replies"; 2 gives "Show 2 More Replies"; 1 gives "Show 1 More Reply". At 0 or below the
		// second button is hidden and the first stops being clickable.
		int intRepliesLeft= item.replies-item.replyList.size();
		String strRepliesLeft = "Show 3 of "+intRepliesLeft+ " More Replies";
		if( intRepliesLeft < 1) {
			strRepliesLeft= "Check for new Replies";
			holder.btnShowReplies2.setVisibility(View.GONE);	
			// Undoes the listener and clickable state set just above, which a recycled row may
			// also carry from an earlier thread.
			holder.btnShowReplies1.setOnClickListener(null);
			holder.btnShowReplies1.setClickable(false);
		} else if( intRepliesLeft == 1) {
			strRepliesLeft = "Show "+intRepliesLeft+ " More Reply";			
		} else if( intRepliesLeft < 3 ) {
			strRepliesLeft = "Show "+intRepliesLeft+ " More Replies";
		}
		holder.btnShowReplies2.setText(strRepliesLeft);	
		holder.btnShowReplies2.setTag(position);
		holder.btnShowReplies2.setOnClickListener(btnReplies_OnClickListener);

		// The reply-count section appears only when the server reports at least one reply.
		if( item.replies==0)
			holder.rlViewReply.setVisibility(View.GONE);	
		else
			holder.rlViewReply.setVisibility(View.VISIBLE);
		
		// Shown only when the signed-in user wrote the thread. Requiring a positive usernumber
		// keeps an unset 0 on both sides from counting as a match.
		if( item.usernumber > 0 && appState.getUserNumber()==item.usernumber ) {
			holder.rlReplyRow1.setVisibility(View.VISIBLE);
		} else {
			holder.rlReplyRow1.setVisibility(View.GONE);
		}
		
		// The tag is the item itself, not an index; btnEditChat_OnClickListener casts it back.
		holder.btnEdit.setTag(item);
		holder.btnEdit.setOnClickListener(btnEditChat_OnClickListener);
		
		return row;
	}
	
	/**
	 * Fills a reply row from one MobileChatReplyItem, reusing convertView only when it already
	 * holds a ViewHolderReply.
	 */
	public View getReplyView(int position, View convertView, ViewGroup parent, MobileChatReplyItem item){
		View row = convertView;
		MobileChatReplyListAdapter.ViewHolderReply holder = null;

		if(row != null && (row.getTag() instanceof MobileChatReplyListAdapter.ViewHolderReply)) {
			holder = (MobileChatReplyListAdapter.ViewHolderReply) row.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listview_mobilechat_reply_item, parent, false);
			holder = new MobileChatReplyListAdapter.ViewHolderReply(row);
			row.setTag(holder);
		}
	
		holder.tvEntry.setText(item.replyentry);
		Linkify.addLinks(holder.tvEntry, tagMatcher, newActivityURL);
		Linkify.addLinks(holder.tvEntry, urlMatcherHttp, urlSchemeURLHttp);
		Linkify.addLinks(holder.tvEntry, urlMatcherHttps, urlSchemeURLHttps);
		holder.tvDate.setText(Utilities.formatDaysBack(item.replydate)+" by ");
		
		holder.tvUsername.setText(item.username);
		// No tag is needed here: gotoProfile takes the username from a TextView's own text.
		holder.tvUsername.setOnClickListener(gotoProfile_OnClickListener);

		if( item.editdate!=null && !item.editdate.isEmpty() ) {
			holder.tvEdited.setVisibility(View.VISIBLE);
			holder.tvEdited.setText("~ edited "+Utilities.formatDaysBack(item.editdate));
		} else {
			holder.tvEdited.setVisibility(View.GONE);
		}
		
		// Same ownership rule as the thread row: the edit button appears only on the signed-in
		// user's own replies.
		if( item.usernumber > 0 && appState.getUserNumber()==item.usernumber ) {
			holder.btnEdit.setVisibility(View.VISIBLE);
		} else {
			holder.btnEdit.setVisibility(View.GONE);
		}
		
		holder.btnEdit.setTag(item);
		holder.btnEdit.setOnClickListener(btnEditReply_OnClickListener);
		
		return row;
	}
	
	/**
	 * Here position is the thread index in items; the reply and report buttons store it as their
	 * tag.
	 */
	public View getFooterView(int position, View convertView, ViewGroup parent, MobileChatItem item){
		View row = convertView;
		MobileChatReplyListAdapter.ViewHolderFooter holder = null;

		if(row != null && (row.getTag() instanceof MobileChatReplyListAdapter.ViewHolderFooter)) {
			holder = (MobileChatReplyListAdapter.ViewHolderFooter) row.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listview_mobilechat_reply_footer, parent, false);
			holder = new MobileChatReplyListAdapter.ViewHolderFooter(row);
			row.setTag(holder);
		}

		holder.btnReply2.setTag(position);
		holder.btnReply2.setOnClickListener(btnReply_OnClickListener);

		holder.btnReport.setTag(position);
		holder.btnReport.setOnClickListener(btnReport_OnClickListener);

		//Need to hide Ads until we are sure they have loaded
		holder.rlSPAd.setVisibility(View.GONE);
		// The ad placement name is 1-based: the first thread's footer uses
		// "adPlacementChatNative1".
		int adDispPos=position+1;

		if( spam ==null) {
			spam = new SpAdManager(getActivity());
		}
		spam.displayNativeAds("adPlacementChatNative"+adDispPos, holder.rlSPAd);
		
		return row;
	}
	
	/**
	 * Holds a thread row's child views so a reused row skips findViewById. Its type, kept as the
	 * row tag, also tells getThreadView which layout the row came from.
	 */
	private class ViewHolder {

				public final ImageView ivProfieImg;
				public final TextView tvUsername;
				public final TextView tvDate;
				public final TextView tvBlogEntry;
				public final RelativeLayout rlReplyRow1;
				public final RelativeLayout rlMainSection;
				public final RelativeLayout rlViewReply;
				public final TextView tvEdited;
				public final Button btnEdit;
				public final AppCompatButton btnShowReplies1;
				public final AppCompatButton btnShowReplies2;

				public ViewHolder(View row) {

					ivProfieImg = (ImageView) row.findViewById(R.id.ivProfieImg);
					tvUsername = (TextView) row.findViewById(R.id.tvUsername);
					tvDate = (TextView) row.findViewById(R.id.tvDate);
					tvBlogEntry = (TextView) row.findViewById(R.id.tvBlogEntry);
					rlReplyRow1 = (RelativeLayout) row.findViewById(R.id.rlReplyRow1);	
					btnShowReplies1 = (AppCompatButton) row.findViewById(R.id.btnShowReplies1);	
					btnShowReplies2 = (AppCompatButton) row.findViewById(R.id.btnShowReplies2);	
					tvEdited = (TextView) row.findViewById(R.id.tvEdited);		
					btnEdit = (Button) row.findViewById(R.id.btnEdit);	
					rlMainSection= (RelativeLayout) row.findViewById(R.id.rlMainSection);	
					rlViewReply= (RelativeLayout) row.findViewById(R.id.rlViewReply);	
				}
	}
	
	/**
	 * Child views of a reply row; the row tag is kept for reuse and for the layout check in
	 * getReplyView.
	 */
	private class ViewHolderReply {

				public final TextView tvUsername;
				public final TextView tvDate;
				public final TextView tvEdited;			
				public final TextView tvEntry;
				public final Button btnEdit;
				
				public ViewHolderReply(View row) {

					tvEntry = (TextView) row.findViewById(R.id.tvEntry);
					tvUsername = (TextView) row.findViewById(R.id.tvUsername);
					tvDate = (TextView) row.findViewById(R.id.tvDate);
					tvEdited = (TextView) row.findViewById(R.id.tvEdited);		
					btnEdit = (Button) row.findViewById(R.id.btnEdit);	
				}
	}
	
	/**
	 * Child views of a footer row: the reply and report buttons and the ad container.
	 */
	private class ViewHolderFooter {

				public final Button btnReply2;
				public final Button btnReport;
				public final LinearLayout rlSPAd;
				
				public ViewHolderFooter(View row) {

					btnReply2 = (Button) row.findViewById(R.id.btnReply2);
					btnReport = (Button) row.findViewById(R.id.btnReport);
					rlSPAd = (LinearLayout) row.findViewById(R.id.rlSPAd);
				}
	}
	

	/**
	 * Open the profile of the clicked user
	 */
	private View.OnClickListener gotoProfile_OnClickListener = new View.OnClickListener() {
		// A TextView gives the username as its text; any other view gives a thread index tag,
		// looked up in items. Then it opens the profile page URL for that username through
		// MenuControl.
		@Override
		public void onClick(View v) {
				
			String strUserName="";
			if(v instanceof TextView) 
				strUserName=((TextView)v).getText().toString();
			else{
				final int pos = (Integer) v.getTag();
				final MobileChatItem item = items.get(pos);
				strUserName=item.username;
			}

			MenuControl menuClkHandler = new MenuControl(getActivity(), null);
			String vurl = "/mobile-chat/profile.asp?id="+strUserName;
			Bundle bundle = new Bundle();
			bundle.putInt("com.meldavel.androidtracker.webviewIndex", 12);
			bundle.putInt("com.meldavel.androidtracker.showBack", 1);
			bundle.putString("com.meldavel.androidtracker.viewurl", vurl);
			menuClkHandler.gotoSreen(24, bundle, "MOBILECHAT");
		}
	};	
	
	/**
	 * Show reply dialog
	 */
	private View.OnClickListener btnReply_OnClickListener = new View.OnClickListener() {
		// The tag is the thread index set in getFooterView. The dialog gets this adapter and the
		// thread, and is not shown while the activity is finishing.
		@Override
		public void onClick(View v) {
			final int pos = (Integer) v.getTag();
			final MobileChatItem mci = items.get(pos);

			final ReplyChatDialog crDialog = new ReplyChatDialog();
			crDialog.setDialogData(getAdaptor(), mci);
			
			if(!getActivity().isFinishing())
	    	    crDialog.show(getActivity().getSupportFragmentManager(), "REPLYCHATDIALOG");
		}
	};	
	
	/**
	 * Show report dialog
	 */
	private View.OnClickListener btnReport_OnClickListener = new View.OnClickListener() {
		// Opens the report dialog for the thread whose footer was clicked, using the thread index
		// tag set in getFooterView.
		@Override
		public void onClick(View v) {
			final int pos = (Integer) v.getTag();
			final MobileChatItem mci = items.get(pos);

			final ReportChatDialog reportDialog = new ReportChatDialog();
			reportDialog.setDialogData(getAdaptor(), mci);
			
			if(!getActivity().isFinishing())
				reportDialog.show(getActivity().getSupportFragmentManager(), "REPLYCHATDIALOG");
		}
	};	
	
	/**
	 * Show the edit dialog for a reply
	 */
	private View.OnClickListener btnEditReply_OnClickListener = new View.OnClickListener() {
		// The tag is the MobileChatReplyItem set in getReplyView. Its text, id and forum id go to
		// the dialog as arguments, and the dialog also gets this adapter and the reply item.
		@Override
		public void onClick(View v) {
			final MobileChatReplyItem mcri = (MobileChatReplyItem) v.getTag();
			Bundle bArgs=new Bundle();

			bArgs.putString("postype", "postreply");	
			bArgs.putString("txtMessageEntry", mcri.replyentry);			
			bArgs.putLong("messageId", mcri.replyid);
			bArgs.putInt("forumId", mcri.forumid);

			EditChatDialog ceDialog = new EditChatDialog();
			ceDialog.setArguments(bArgs);
			ceDialog.setListAdapter(getAdaptor());
			ceDialog.setChatReplyItem(mcri);
			
			if(!getActivity().isFinishing())
	    	    ceDialog.show(getActivity().getSupportFragmentManager(), "EDITCHATDIALOG");	
		}
	};	
	
	/**
	 * Show the edit dialog for the main thread
	 */
	private View.OnClickListener btnEditChat_OnClickListener = new View.OnClickListener() {
		// Like the reply edit, but for the thread itself, with "postchat" as the post type and the
		// thread's id and text. A null tag does nothing.
		@Override
		public void onClick(View v) {
			final MobileChatItem mci = (MobileChatItem) v.getTag();
			if( mci!=null) {
				Bundle bArgs=new Bundle();

				bArgs.putString("postype", "postchat");	
				bArgs.putString("txtMessageEntry", mci.threadentry);			
				bArgs.putLong("messageId", mci.threadid);
				bArgs.putInt("forumId", mci.forumid);

				EditChatDialog ceDialog = new EditChatDialog();
				ceDialog.setArguments(bArgs);
				ceDialog.setListAdapter(getAdaptor());
				ceDialog.setChatItem(mci);
				
				if(!getActivity().isFinishing())
					ceDialog.show(getActivity().getSupportFragmentManager(), "EDITCHATDIALOG");	
			}

		}
	};	
	
	/**
	 * Load more replies for a thread from the server
	 */
	private View.OnClickListener btnReplies_OnClickListener = new View.OnClickListener() {
		// Asks for 3 more replies to the clicked thread and passes the id of the first reply in
		// replyList (0 when none are loaded) as lastRepyId. Errors are shown in a dialog; other
		// results go to processResponse.
		@Override
		public void onClick(View v) {
			final int pos = (Integer) v.getTag();
			final MobileChatItem item = items.get(pos);
			// curItemPos is shared by all loads in flight, so it is set again when this request's
			// response arrives.
			curItemPos=pos;	
			
			//reach the server to get replies to our chat 
			if(item!=null) {
				long lastRepyId=0;
				if( item.replyList.size()> 0 )
					lastRepyId=item.replyList.get(0).replyid;
				
				// The session id is appended as a raw query fragment, exactly as appState holds
				// it.
				String requestURL = "/mobile-chat/chat_handler.asp?a=getreplies&reqNative=1&threadid="+item.threadid+"&lastRepyId="+lastRepyId+"&numReplies=3&"+appState.session_ID+"&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
				SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(){
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);	
						//only do something if the activity is still there
						if(getActivity()!=null){
							// A result containing "Error:", other than a JSON object, is shown to
							// the user as is and not parsed as JSON.
							if(result.contains("Error:") && !result.trim().startsWith("{")) {
								//Alert the issue
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
								builder.setTitle("Oops");
								builder.setMessage(result);
								builder.setPositiveButton("ok", null);
								if(!getActivity().isFinishing())
				    				builder.show(); 			

							} else {		
								try {
									// Another click may have changed curItemPos since this request
									// was sent; resetting it makes processResponse add replies to
									// this request's thread.
									curItemPos=pos;
									processResponse(result);
								} catch (JSONException e) {
					            	// A parse failure is only logged; the list stays as it was.
					            	Log.e(TAG, "json parse exception : " + e.toString());
								}
							}
						}

						// The progress dialog is dismissed even when the activity is gone.
						if(MobileChatReplyListAdapter.this.progressDialog1!=null && MobileChatReplyListAdapter.this.progressDialog1.isShowing())
							MobileChatReplyListAdapter.this.progressDialog1.dismiss();	
					}
				};
				spNetworkTask.execute(requestURL);
			}
		}
	};	
	
	
	/**
	 * Open the detail screen of the clicked chat thread
	 */
	private View.OnClickListener gotoChat_OnClickListener = new View.OnClickListener() {
		// Opens the detail screen for the clicked thread, passing its threadid in the bundle.
		@Override
		public void onClick(View v) {
		
			final int pos = (Integer) v.getTag();
			final MobileChatItem item = items.get(pos);

			if(item!=null) {
				Bundle bundle = new Bundle();
				bundle.putLong("com.meldavel.androidtracker.threadid", item.threadid );
				MenuControl topmenuClkHandler = new MenuControl(getActivity(), null);
				topmenuClkHandler.gotoSreen(21 , bundle, "MOBILECHATDETAIL");

			}
				
		}
	};
	
	
	/**
	 * Process an async query sent as a string containing json return from the server
	 * @param jsonRslt the json document
	 * @throws JSONException possible exception parsing the document
	 */
	private void processResponse(String jsonRslt) throws JSONException {
		// An empty response is ignored. A JSON object whose success is not 1 shows its msg, or a
		// generic message, in an alert.
		if(jsonRslt.length()>0) {
			JSONObject joResp =  new JSONObject(jsonRslt);
			if(joResp.has("success") && joResp.getInt("success")==1) {
				if(joResp.has("replyList")) {
					//add the items to the item list
					if( this.items.size()>this.curItemPos) {
						MobileChatItem mci = items.get(this.curItemPos);
						JSONArray jsonReplyList = joResp.getJSONArray("replyList");
						for (int idx2 = 0; idx2 < jsonReplyList.length(); idx2++) {
							JSONObject rowReply = jsonReplyList.getJSONObject(idx2);
							
							// A missing edit_date stays "", which the reply row treats as not
							// edited.
							String editeddatereply="";								
							if(rowReply.has("edit_date")) 
								editeddatereply=rowReply.getString("edit_date");
							
							// A missing user_number stays 0, so the edit button stays hidden for
							// that reply.
							long usernumberreply=0;
							if(rowReply.has("user_number")) 
								usernumberreply=Utilities.safeParseLong(rowReply.getString("user_number"));		
								
							MobileChatReplyItem mcri = new MobileChatReplyItem(rowReply.getLong("replyid"),rowReply.getString("replyentry"),
									rowReply.getString("username"),rowReply.getString("replyDate"),editeddatereply,usernumberreply, mci.forumid);
							// Each batch goes in at the front, in server order. Example: [r5, r6]
							// plus the response [r2, r3, r4] gives [r2, r3, r4, r5, r6], and the
							// next request sends r2's id as lastRepyId.
							mci.replyList.add(idx2, mcri);
						}
					}
					
					//refresh the list view anyway
					notifyDataSetChanged();
				}
			} else {
				if(this.getActivity()!=null) {
					// Replaced by the server's msg when the server sends a non-empty one.
					String errMsg="An error occurred. Please make sure you are connected and try again.";
					if( joResp.has("msg") && !joResp.getString("msg").isEmpty()) 
						errMsg="Error:  "+joResp.getString("msg");

					AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity() );
					builder.setTitle("Oops");
					builder.setMessage(errMsg);
					builder.setPositiveButton("ok", null);		
					if(!this.getActivity().isFinishing())
						builder.show();
				}
			}			
		} 

	}	
}
