package com.meldavel.utils;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldavel.app.Fitness;
import com.meldavel.app.Food;
import com.meldavel.app.More;
import com.meldavel.app.Today;
import com.meldavel.app.Weight;

/**
 * Tab bar at the foot of the old screens: Today, Food, Fitness, Weight and More, in the order of
 * Constants.NAV_*. A tap opens that tab's screen; setTabActive marks the tab the screen belongs to.
 */
public class NavBar extends LinearLayout {

	private static final String[] TAB_LABELS = {"Today", "Food", "Fitness", "Weight", "More"};
	private static final Class<?>[] TAB_SCREENS = {Today.class, Food.class, Fitness.class, Weight.class, More.class};

	public NavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);

		for (int i = 0; i < TAB_LABELS.length; i++) {
			final Class<?> screen = TAB_SCREENS[i];
			Button tab = new Button(context);
			tab.setText(TAB_LABELS[i]);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An open tab screen is brought back rather than stacked again.
					Intent intent = new Intent(getContext(), screen);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					getContext().startActivity(intent);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	/**
	 * tab is one of Constants.NAV_* (0 Today ... 4 More); only that tab shows as selected.
	 */
	public void setTabActive(int tab) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == tab);
		}
	}
}
