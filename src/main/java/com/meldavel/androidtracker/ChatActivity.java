/*
 * Hosts a ChatFrag filling the content view and passes the launching intent's extras to it as
 * arguments.
 */
package com.meldavel.androidtracker;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.fragments.ChatFrag;

public class ChatActivity extends SpActivity {

    private static final String TAG = ChatActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment added earlier, so adding
        // another here would show two.
        if (savedInstanceState != null) {
            return;
        }

        Fragment chatFrag = new ChatFrag();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chatFrag.setArguments(extras);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, chatFrag, "CHATFRAG");
        ft.commit();
    }
}
