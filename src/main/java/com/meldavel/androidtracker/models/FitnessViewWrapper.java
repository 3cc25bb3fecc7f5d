/*
 * Caches the child views of one fitness list row and fills them from a FitnessListItem. The
 * constructor looks up each child once from the base view. populateFrom then sets the texts and
 * shows or hides the strength and device sections based on the item's type and apiType. The
 * getters call findViewById again only for a label that is still null. Because populateFrom first
 * hides both optional sections, calling it again for another item leaves nothing shown from the
 * earlier one.
 */
package com.meldavel.androidtracker.models;

import androidx.core.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class FitnessViewWrapper {
	View			base;
	TextView		fitnessNameLabel			= null;
	RelativeLayout	rlStrength					= null;
	RelativeLayout	rlDeviceApi					= null;
	TextView		fitnessMinuteLabel			= null;
	TextView		fitnessCalorieLabel			= null;
	TextView		fitnessSetLabel				= null;
	TextView		fitnessRepLabel				= null;
	TextView		fitnessWeightLabel			= null;
	TextView		tvWeight					= null;
	ImageView		ivIcon						= null;
	TextView		tvDevice					= null;

	public FitnessViewWrapper(View base) {

		this.base = base;
		fitnessNameLabel = (TextView) base.findViewById(R.id.fitnesslistnamelabel);
		fitnessMinuteLabel = (TextView) base.findViewById(R.id.fitnesslistminutelabel);
		fitnessCalorieLabel = (TextView) base.findViewById(R.id.fitnesslistcalorielabel);
		fitnessSetLabel = (TextView) base.findViewById(R.id.fitnesslistsetlabel);
		fitnessRepLabel = (TextView) base.findViewById(R.id.fitnesslistreplabel);
		fitnessWeightLabel = (TextView) base.findViewById(R.id.fitnesslistweightlabel);
		tvWeight = (TextView) base.findViewById(R.id.tvWeight);
		rlStrength = (RelativeLayout) base.findViewById(R.id.rlStrength);
		rlDeviceApi = (RelativeLayout) base.findViewById(R.id.rlDeviceApi);
		ivIcon = (ImageView) base.findViewById(R.id.ivIcon);
		tvDevice = (TextView) base.findViewById(R.id.tvDevice);
	}

	public void populateFrom(FitnessListItem fli) {
		// Defaults to imperial units, so strength weights get the "lbs." label.
		populateFrom(fli, false);
	}
	
	public void populateFrom(FitnessListItem fli, boolean isMetric) {

		// Initial Visibilities
		int type = fli.getType();
		// Both optional sections start hidden on every call. Without this, a reused row would keep
		// showing a section from a previous item.
		rlStrength.setVisibility(View.GONE);
		rlDeviceApi.setVisibility(View.GONE);

		// Always
		fitnessNameLabel.setText(fli.getExerciseName());
		// Minutes and calories are shown for every entry, whatever its type.
		fitnessMinuteLabel.setText(Integer.toString(fli.getMinutes()));
		fitnessCalorieLabel.setText(Integer.toString(fli.getCaloriesBurned()));

		// Strength
		if (type == 2) {
			rlStrength.setVisibility(View.VISIBLE);
			fitnessSetLabel.setText(Integer.toString(fli.getSets()));
			fitnessRepLabel.setText(Integer.toString(fli.getReps()));
			fitnessWeightLabel.setText(Integer.toString(fli.getWeight()));
			
			if (isMetric) {
				tvWeight.setText("kgs.");
			} else {
				tvWeight.setText("lbs.");
			}
		}

		// Devices
		int intApiType = fli.getApiType();
		// Any positive apiType overrides the strength row, even for type 2. For example, type 2
		// with apiType 3 ends with rlStrength GONE, rlDeviceApi visible and the icon for code 3.
		if (intApiType > 0) {

			rlStrength.setVisibility(View.GONE);
			rlDeviceApi.setVisibility(View.VISIBLE);
			
			// An empty api name falls back to the generic "Tracked With Device" caption.
			if (fli.getApiName().isEmpty()) {
				tvDevice.setText("Tracked With Device");
			} else {
				tvDevice.setText("Tracked With " + fli.getApiName());
			}
			
			// The icon is made visible first, then hidden again for code 2 or for any code without
			// a branch, such as 6, 9 or 10.
			ivIcon.setVisibility(View.VISIBLE);
			if (intApiType == 1) {
				// Loads the drawable from the row's own resources with a null theme.
				ivIcon.setImageDrawable(ResourcesCompat.getDrawable(base.getResources(),
						R.drawable.connect_pic_spark, null));
			}
			else if (intApiType == 2) {
				// no icon for this device
				ivIcon.setVisibility(View.GONE);
			}
			else if (intApiType == 3) {
				ivIcon.setImageDrawable(ResourcesCompat.getDrawable(base.getResources(),
						R.drawable.connect_pic_fitbit, null));
			}
			else if (intApiType == 4) {
				ivIcon.setImageDrawable(ResourcesCompat.getDrawable(base.getResources(),
						R.drawable.connect_pic_jawboneup, null));
			}
			else if (intApiType == 5) {
				ivIcon.setImageDrawable(ResourcesCompat.getDrawable(base.getResources(),
						R.drawable.connect_pic_runkeeper, null));
			}
			else if (intApiType == 7) {
				ivIcon.setImageDrawable(ResourcesCompat.getDrawable(base.getResources(),
						R.drawable.connect_pic_misfitshine, null));
			}
			else if (intApiType == 8) {
				ivIcon.setImageDrawable(ResourcesCompat.getDrawable(base.getResources(),
						R.drawable.connect_pic_garmin, null));
			}
			else if (intApiType == 11) {
				ivIcon.setImageDrawable(ResourcesCompat.getDrawable(base.getResources(),
						R.drawable.connect_pic_google_fit, null));
			}
			else {
				ivIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each getter returns the cached view. It searches base again only if the field is still null,
	 * which happens when the layout had no view with that id.
	 */
	public TextView getNameLabel() {
		if (fitnessNameLabel == null) {
			fitnessNameLabel = (TextView) base.findViewById(R.id.fitnesslistnamelabel);
		}
		return fitnessNameLabel;
	}

	public TextView getMinuteLabel() {
		if (fitnessMinuteLabel == null) {
			fitnessMinuteLabel = (TextView) base.findViewById(R.id.fitnesslistminutelabel);
		}
		return fitnessMinuteLabel;
	}

	public TextView getCalorieLabel() {
		if (fitnessCalorieLabel == null) {
			fitnessCalorieLabel = (TextView) base.findViewById(R.id.fitnesslistcalorielabel);
		}
		return fitnessCalorieLabel;
	}

	public TextView getSetLabel() {
		if (fitnessSetLabel == null) {
			fitnessSetLabel = (TextView) base.findViewById(R.id.fitnesslistsetlabel);
		}
		return fitnessSetLabel;
	}

	public TextView getRepLabel() {
		if (fitnessRepLabel == null) {
			fitnessRepLabel = (TextView) base.findViewById(R.id.fitnesslistreplabel);
		}
		return fitnessRepLabel;
	}

	public TextView getWeightLabel() {
		if (fitnessWeightLabel == null) {
			fitnessWeightLabel = (TextView) base.findViewById(R.id.fitnesslistweightlabel);
		}
		return fitnessWeightLabel;
	}
}
