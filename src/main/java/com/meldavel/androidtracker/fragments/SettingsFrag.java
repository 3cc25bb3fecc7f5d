/*
 * Shows a fixed list of settings entries and routes each tap by its text: most go straight to a
 * MenuControl screen number, one opens a web-view screen with index 9, and "Log Out" ends the
 * session. Logging out calls appState.doLogout, wipes the USERINFO preferences, logs out of
 * Facebook when a token exists, then starts Splash and finishes the activity. fragmentName is set
 * before super.onCreate, isViewAttached in onCreateView, and the list and adapter in
 * onActivityCreated.
 */
package com.meldavel.androidtracker.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.misc.MenuControl;

import java.util.ArrayList;

public class SettingsFrag extends SpFragment {

    private static final String TAG = SettingsFrag.class.getSimpleName();

    ArrayList<String> SETTINGSLIST = new ArrayList<>();

    ListView lvSettings;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        fragmentName = "Settings";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        isViewAttached = true;
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        curActivity.getSupportActionBar().setTitle("Settings");
        TabLayout tabLayout = (TabLayout) curActivity.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);

        // The list field survives view recreation, so clearing stops a second onActivityCreated
        // from adding the nine entries again.
        SETTINGSLIST.clear();
        SETTINGSLIST.add("Manage Goals");
        SETTINGSLIST.add("Notifications");
        SETTINGSLIST.add("Connect Devices");
        SETTINGSLIST.add("Account Settings");
        SETTINGSLIST.add("Invite Friends");
        SETTINGSLIST.add("About ExampleFit");
        SETTINGSLIST.add("Try Our Other Apps");
        SETTINGSLIST.add("Application Info");
        SETTINGSLIST.add("Log Out");

        lvSettings = (ListView) getView().findViewById(R.id.lvSettings);

        lvSettings.setAdapter(new SearchArrayAdapter(getActivity(), R.layout.listview_simple_row, SETTINGSLIST));
        lvSettings.setOnItemClickListener(lvSettings_OnItemClickListener);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        if (menu!=null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private AdapterView.OnItemClickListener lvSettings_OnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            // The clicked row's context must be MainActivity to reach its shared menuControl.
            MenuControl menuControl = ((MainActivity)view.getContext()).menuControl;

            String item = SETTINGSLIST.get(position);
            if (item == "Log Out") {
                appState.doLogout();

                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences settings = getActivity().getSharedPreferences("USERINFO", 0);
                SharedPreferences.Editor editor = settings.edit();
                // The editor applies clear() first on commit, whatever the call order, so the file
                // ends holding exactly these keys with empty strings and zero counters, and the
                // three removed keys are gone.
                editor.putString("USERNAME", "");
                editor.putString("PASSWORD", "");
                editor.putString("USERNUMBER", "");
                editor.putString("SIDKEY", "");
                editor.putString("EMAILKEY", "");
                editor.putInt("USER_ALLTIMELAUNCHES", 0);
                editor.putInt("USER_VERSIONLAUNCHES", 0);
                editor.remove("USER_FIRSTLAUNCHDATE");
                editor.remove("USER_LASTLAUNCHDATE");
                editor.remove("USER_LASTLAUNCHVERSION");

                // log out from local storage
                editor.clear();
                // commit writes synchronously, so the wiped values are stored before Splash
                // starts.
                editor.commit(); // commit changes

                // log out from facebook
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // A null token means no Facebook session exists, so there is nothing to log out.
                if (accessToken != null) {
                    LoginManager.getInstance().logOut();
                }

                Intent intent = new Intent(getActivity(), Splash.class);
                // CLEAR_TOP closes activities above an existing Splash in the task, and finish()
                // closes this one, so Back cannot return to the signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            } else if (item == "Manage Goals") {
                menuControl.gotoSreen(31, null, null);

            } else if (item == "About ExampleFit") {
                menuControl.gotoSreen(44, null, null);

            } else if (item == "Try Our Other Apps") {
                // Only a webviewIndex is passed, with no showBack flag, viewurl or tag.
                Bundle bundle = new Bundle();
                bundle.putInt("com.meldavel.androidtracker.webviewIndex", 9);
                menuControl.gotoSreen(24, bundle, null);

            } else if (item == "Application Info") {
                menuControl.gotoSreen(45, null, null);

            } else if (item == "Notifications") {
                menuControl.gotoSreen(35, null, null);

            } else if (item == "Connect Devices") {
                menuControl.gotoSreen(41, null, null);

            } else if (item == "Invite Friends") {
                menuControl.gotoSreen(43, null, null);

            } else if (item == "Account Settings") {
                menuControl.gotoSreen(42, null, null);

            }

        }
    };

    private class SearchArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> items;

        public SearchArrayAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.listview_simple_row, parent, false);

            String item = this.items.get(position);

            if (item != null) {
                TextView text1 = (TextView) row.findViewById(R.id.text1);
                text1.setText(item.toString());
            }

            return row;
        }
    }
}
