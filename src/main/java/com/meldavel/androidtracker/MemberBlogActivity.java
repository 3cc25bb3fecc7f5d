/*
 * Hosts a MemberBlogFrag directly in the activity's content view, passing any intent extras to it
 * as the fragment's arguments. On first creation it adds the fragment under the tag CHATFRAG. On
 * recreation the fragment manager restores the existing fragment instead.
 */
package com.meldavel.androidtracker;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.fragments.MemberBlogFrag;

public class MemberBlogActivity extends SpActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Fragment blogFrag = new MemberBlogFrag();
        Bundle extras = getIntent().getExtras();
        if ( extras != null) {
            blogFrag.setArguments(extras);
        }
        // Returning here avoids adding a second copy on top of the restored fragment. The fragment
        // built above is then unused.
        if (savedInstanceState != null) return;
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, blogFrag, "CHATFRAG");
        ft.commit();

    }
}
