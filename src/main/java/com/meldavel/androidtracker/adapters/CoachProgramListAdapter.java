/*
 * Lists coaching programs with name, description, a current-program badge, an optional
 * previous-progress line, and two buttons. The past-days button opens screen 14 with the program
 * id. The change/restart button shows a ChangeProgramDialog built from the item's program_id,
 * is_current_program and ever_enrolled. Each button carries its row position as a tag, which is
 * how the two shared listeners find their item in cpitems. The context must be an
 * AppCompatActivity whose application is an SpApplication.
 */
package com.meldavel.androidtracker.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.ChangeProgramDialog;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.CoachProgramItem;

import java.util.ArrayList;

public class CoachProgramListAdapter extends ArrayAdapter<CoachProgramItem> {
	private final Context context;
	private static final String TAG = CoachProgramListAdapter.class.getSimpleName();
	private ArrayList<CoachProgramItem> cpitems;
	
	private ProgressDialog progressDialog1 = null;
	private int curItemPos = 0;
	int selReset = 0;
	SpApplication appContext;

	public CoachProgramListAdapter(Context pContext, int pTextViewResourceId, ArrayList<CoachProgramItem> pItems) {
		super(pContext, pTextViewResourceId, pItems);
		this.context = pContext;
		this.cpitems = pItems;
		// getActivity() is already used here, so a context that is not an AppCompatActivity fails
		// at construction.
		this.appContext = (SpApplication)getActivity().getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			row = layoutInflater.inflate(R.layout.listview_coachprogram_item, parent, false);
		}  
		
		CoachProgramItem cpitem = this.cpitems.get(position);
		if (cpitem != null) {
			RelativeLayout rlCoachProgramItem = (RelativeLayout) row.findViewById(R.id.rlCoachProgramItem);
			
			TextView tvName = (TextView) row.findViewById(R.id.tvName);
			tvName.setText(cpitem.name);
			
			TextView tvCurrentProgram = (TextView) row.findViewById(R.id.tvCurrentProgram);
			// Only the value 1 counts as current; any other value hides the badge. Both branches
			// set visibility because rows are reused.
			if (cpitem.is_current_program == 1) {
				tvCurrentProgram.setVisibility(View.VISIBLE);
			} else {
				tvCurrentProgram.setVisibility(View.GONE);
			}
			
			TextView tvDescription = (TextView) row.findViewById(R.id.tvDescription);
			tvDescription.setText(cpitem.description);
			
			TextView tvPreviousProgress = (TextView) row.findViewById(R.id.tvPreviousProgress);
			// The hidden branch leaves the text alone, so the visible branch must set both text
			// and visibility. For example, progress_day 4 shows "Previous Progress: Day 4".
			if (cpitem.progress_day == 0) {
				tvPreviousProgress.setVisibility(View.GONE); // if there is no previous progress, don't show the previous progress string
			} else {
				tvPreviousProgress.setText("Previous Progress: Day " + cpitem.progress_day);
				tvPreviousProgress.setVisibility(View.VISIBLE);
			}
			
			Button btnPastDays = (Button) row.findViewById(R.id.btnPastDays);
			btnPastDays.setText(cpitem.past_days_button_title);
			// The position tag is refreshed on each bind so the shared listener reads the row now
			// shown, not the one a reused view held before.
			btnPastDays.setTag(position);
			btnPastDays.setOnClickListener(btnPastDays_OnClickListener);
			// Only exactly 1 shows the button. The listener is attached either way, but a hidden
			// button cannot be tapped.
			if (cpitem.ever_enrolled == 1) { // if it was never enrolled, don't show the past days button, since there are no past days
				btnPastDays.setVisibility(View.VISIBLE);
			} else {
				btnPastDays.setVisibility(View.GONE);
			}
			
			// Unlike past days, this button is always visible, and its label comes from the item.
			Button btnChangeRestart = (Button) row.findViewById(R.id.btnChangeRestart);
			btnChangeRestart.setText(cpitem.change_restart_button_title);
			btnChangeRestart.setTag(position);
			btnChangeRestart.setOnClickListener(btnChangeRestart_OnClickListener);
		}
        
		return row;

	}
	
	/**
	 * Reads the Integer position tag set in getView. A row without that tag would fail the cast.
	 */
	private View.OnClickListener btnPastDays_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			CoachProgramItem cpitem = CoachProgramListAdapter.this.cpitems.get(pos);
			if (cpitem != null) {
				Bundle bundle = new Bundle();
				// program_id is converted to a String, so 7 becomes "7".
				bundle.putString("com.meldavel.androidtracker.programid", ""+cpitem.program_id);

				MenuControl menuControl = new MenuControl(getActivity(), null);
				menuControl.gotoSreen(14, bundle, null);
			}
			
		}
	};
	
	/**
	 * Opens the change/restart dialog for the tapped program. Its three values are passed as ints
	 * in the arguments Bundle, which must be set before show.
	 */
	private View.OnClickListener btnChangeRestart_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			CoachProgramItem cpitem = CoachProgramListAdapter.this.cpitems.get(pos);
			if (cpitem != null) {
				ChangeProgramDialog changeProgramDialog = new ChangeProgramDialog();
				Bundle bArgs = new Bundle();
				bArgs.putInt("program_id", cpitem.program_id);
				bArgs.putInt("is_current_program", cpitem.is_current_program);
				bArgs.putInt("ever_enrolled", cpitem.ever_enrolled);
				changeProgramDialog.setArguments(bArgs);
				
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The dialog is shown on the activity's support FragmentManager under the tag
				// "CHANGEPROGRAMDIALOG".
				changeProgramDialog.show(fm, "CHANGEPROGRAMDIALOG");			
			}
			
		}
	};
	
	/**
	 * Casts the stored context on each call and throws ClassCastException if it is not an
	 * AppCompatActivity.
	 */
	public AppCompatActivity getActivity() {
		return (AppCompatActivity)this.context;
	}
}
