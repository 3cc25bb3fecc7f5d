/*
 * Hosts a CommunityFeedFrag as the whole content view, passing the launching intent's extras to it
 * as fragment arguments, with the action bar's up button enabled.
 */
package com.meldavel.androidtracker;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.fragments.CommunityFeedFrag;

public class FeedActivity extends SpActivity {

    //region :[ Local vars... ]
    private static final String TAG = "FeedActivity";
    //endregion

    //region :[ Overrides... ]

    /**
     * Default onCreate routine, called when the Activity is created.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // With saved state the fragment manager restores the fragment added earlier, so adding one
        // here would put a second copy on screen.
        if (saved != null) {
            return;
        }

        CommunityFeedFrag nextFrag = new CommunityFeedFrag();

        // Extras are forwarded only when present, so a plain launch gives the fragment no
        // arguments at all.
        Bundle mBunExtras = getIntent().getExtras();
        if (mBunExtras != null) {
            nextFrag.setArguments(mBunExtras);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, nextFrag, "FEEDFRAG");
        ft.commit();

    }
    //endregion
}
