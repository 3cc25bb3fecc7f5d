/*
 * Lists emails sent to a coach with subject, date and one of three status labels: needs
 * clarification, view answer, or awaiting response. A tap routes by the same flags, opening screen
 * 12 to edit or screen 16 to view the answer, through a new MenuControl. Both getView and the
 * listener check clarificationFlag before repliedFlag, so an email with both flags set counts as
 * needing clarification. The row position is stored as a tag on the clickable layout so that the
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
import com.meldavel.androidtracker.models.EmailCoachItem;

import java.util.ArrayList;

public class EmailCoachListAdapter extends ArrayAdapter<EmailCoachItem> {
	private final Context context;
	private ArrayList<EmailCoachItem> ecitems;
	
	/**
	 * Routing follows the same priority as the labels. clarificationFlag 1 with repliedFlag 1 goes
	 * to screen 12, and only repliedFlag 1 goes to screen 16.
	 */
	private View.OnClickListener gotoDetail_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			EmailCoachItem ecitem = EmailCoachListAdapter.this.ecitems.get(pos);
			if (ecitem != null) {
				// The third argument to gotoSreen is a title string that differs per branch.
				MenuControl menuControl = new MenuControl(getActivity(), null);
				if (ecitem.clarificationFlag == 1) {
					// 1. go to edit so that they can edit the email and resend
					Bundle bundle = new Bundle();
					bundle.putInt("com.meldavel.androidtracker.emailid", ecitem.qid);
					menuControl.gotoSreen(12, bundle, "Email Coach - Edit Email");
				} else if (ecitem.repliedFlag == 1) {
					// 2. go to the answer view for the particular email answer
					Bundle bundle = new Bundle();
					// Here the id is stored with putLong under the same key, so whatever reads it
					// for screen 16 must fetch it as a long.
					bundle.putLong("com.meldavel.androidtracker.emailid", ecitem.qid);
					menuControl.gotoSreen(16, bundle, "Email Coach - Email Details");
				} else {
					// 3. any other email goes to edit-email
					Bundle bundle = new Bundle();
					bundle.putInt("com.meldavel.androidtracker.emailid", ecitem.qid);
					menuControl.gotoSreen(12, bundle, "Email Coach - Edit Email");
				}
			}
		}
	};

	public EmailCoachListAdapter(Context pContext, int pTextViewResourceId, ArrayList<EmailCoachItem> pItems) {
		super(pContext, pTextViewResourceId, pItems);
		this.context = pContext;
		this.ecitems = pItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			row = layoutInflater.inflate(R.layout.listview_emailcoach_item, parent, false);
		}  
		
		EmailCoachItem ecitem = this.ecitems.get(position);
		if (ecitem != null) {
			RelativeLayout rlEmailCoachItem = (RelativeLayout) row.findViewById(R.id.rlEmailCoachItem);
			// The listener and tag are reset on each bind because rows are reused.
			rlEmailCoachItem.setOnClickListener(gotoDetail_OnClickListener);
			rlEmailCoachItem.setTag(position);
			
			TextView tvSubject = (TextView) row.findViewById(R.id.tvSubject);
			tvSubject.setText(ecitem.subject);
			
			TextView tvEmailDate = (TextView) row.findViewById(R.id.tvEmailDate);
			tvEmailDate.setText(ecitem.emailDate);
			
			TextView tvAwaitingResponse = (TextView) row.findViewById(R.id.tvAwaitingResponse);
			TextView tvViewAnswer = (TextView) row.findViewById(R.id.tvViewAnswer);
			TextView tvNeedsClarification = (TextView) row.findViewById(R.id.tvNeedsClarification);
			// Exactly one label ends up visible. Each branch sets all three because a reused row
			// may have shown another status.
			if (ecitem.clarificationFlag == 1) {
				tvViewAnswer.setVisibility(View.GONE);
				tvAwaitingResponse.setVisibility(View.GONE);
				tvNeedsClarification.setVisibility(View.VISIBLE);
			} else if (ecitem.repliedFlag == 1) {
				tvViewAnswer.setVisibility(View.VISIBLE);
				tvAwaitingResponse.setVisibility(View.GONE);
				tvNeedsClarification.setVisibility(View.GONE);
			} else {
				tvViewAnswer.setVisibility(View.GONE);
				tvAwaitingResponse.setVisibility(View.VISIBLE);				
				tvNeedsClarification.setVisibility(View.GONE);
			}
		}
        
		return row;

	}
	/**
	 * Casts the stored context for MenuControl and throws ClassCastException if it is not an
	 * AppCompatActivity.
	 */
	public AppCompatActivity getActivity() {
		return (AppCompatActivity)this.context;
	}

}
