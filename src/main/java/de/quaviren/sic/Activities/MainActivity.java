/*
 * Sets up the control panel and loads the data its pages need. onCreate wires the toolbar, drawer
 * and header from the sign-in intent's extras, then starts GetMasterDataAsyncTask. That task
 * fetches the master data over HTTPS with the session cookies. When the reply parses, it stores
 * the locations and incident actions in the shared SettingsHandler and shows the start page
 * through selectFragment. Drawer taps also go through selectFragment, which swaps a freshly built
 * page into content_frame. A reply that does not parse ends in handleError, which shows a toast
 * and returns to the sign-in screen.
 */
package de.quaviren.sic.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.quaviren.sic.Classes.EventLocation;
import de.quaviren.sic.Classes.IncidentChoice;
import de.quaviren.sic.Classes.MikConnectionKeys;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.Fragments.Evaluation;
import de.quaviren.sic.Fragments.Incident;
import de.quaviren.sic.Fragments.List;
import de.quaviren.sic.Fragments.Location;
import de.quaviren.sic.Fragments.Overview;
import de.quaviren.sic.Fragments.Scan;
import de.quaviren.sic.Fragments.Search;
import de.quaviren.sic.Fragments.Settings;
import de.quaviren.sic.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Control panel opened by the sign-in: loads the event's locations and incident actions, then shows
 * the start page; the navigation drawer moves between the eight pages.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared SettingsHandler instance: supplies the server URL, the session cookies and the start
     * page, and receives the loaded locations and incident actions.
     */
    SettingsHandler settings;
    DrawerLayout drawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        settings = SettingsHandler.getInstance(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's menu button; syncState after adding the
        // listener makes the icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Show the signed-in person and the event in the drawer header
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.name)).setText(getIntent().getStringExtra("firstName") + " " + getIntent().getStringExtra("lastName"));
        ((TextView) header.findViewById(R.id.nav_company)).setText(getIntent().getStringExtra("company"));
        ((TextView) header.findViewById(R.id.event_name)).setText(getIntent().getStringExtra("eventName"));

        // The pages read the locations and actions, so the start page is shown once they are loaded
        new GetMasterDataAsyncTask(this, R.string.fetching_data).execute(settings.getURL() + "wss_stammdaten.asp");
    }

    /**
     * Keeps the newest intent so a tag delivered while this activity is already running replaces
     * the old one instead of being lost.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Scan reads a delivered tag from getIntent() in onResume
        setIntent(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer items are ordered by page id
        selectFragment(item.getOrder());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows the page with the given id (SettingsHandler.PAGE_ID_*) and marks its drawer item
     */
    public void selectFragment(int pageId) {
        Fragment fragment;
        // Ids not matched by any case, including unknown ones, fall back to the List page.
        switch (pageId) {
            case SettingsHandler.PAGE_ID_SCAN:
                fragment = new Scan();
                break;
            case SettingsHandler.PAGE_ID_SEARCH:
                fragment = new Search();
                break;
            case SettingsHandler.PAGE_ID_INCIDENT:
                fragment = new Incident();
                break;
            case SettingsHandler.PAGE_ID_OVERVIEW:
                fragment = new Overview();
                break;
            case SettingsHandler.PAGE_ID_EVALUATION:
                fragment = new Evaluation();
                break;
            case SettingsHandler.PAGE_ID_SETTINGS:
                fragment = new Settings();
                break;
            case SettingsHandler.PAGE_ID_LOCATION:
                fragment = new Location();
                break;
            default:
                fragment = new List();
        }
        // The page is replaced without a back stack entry, so Back leaves the activity instead of
        // returning to the previous page.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        // Uses the page id directly as the menu index, so pageId must be a valid position in the
        // drawer menu or this call fails after the page has already been swapped.
        navigationView.getMenu().getItem(pageId).setChecked(true);
    }

    /**
     * Shows the name of the active location below the title
     */
    public void showActiveLocation() {
        getSupportActionBar().setSubtitle(settings.getCurrentActiveLocationName());
    }

    /**
     * Clearing the task with NEW_TASK and CLEAR_TASK finishes this panel, so LoginActivity is left
     * as the only screen and a fresh sign-in rebuilds the session.
     */
    public void handleError() {
        // may be called from background tasks, so run on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(MainActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
    }

    /**
     * Loads the event's locations and incident actions into the settings handler
     */
    public class GetMasterDataAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Built with the given context in the constructor, shown in onPreExecute and dismissed in
         * onPostExecute before parsing, so it also closes when parsing fails.
         */
        ProgressDialog dialog;

        public GetMasterDataAsyncTask(Context ctx, int stringResourceId) {
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(stringResourceId));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                // Only the first parameter is used, as the full URL of the master data script.
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(params[0]).openConnection();
                urlConnection.setRequestMethod("GET");
                // Waits at most 5000 ms, that is five seconds, for the connection to open.
                urlConnection.setConnectTimeout(5000);
                // Sends the session cookies from sign-in as one header; with cookies A=1 and B=2
                // the value becomes "A=1;B=2".
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", settings.getCookieManager().getCookieStore().getCookies()));
                urlConnection.connect();

                // The body is read only on status 200; any other status leaves the reply empty.
                if (urlConnection.getResponseCode() == 200) {
                    // Decodes as ISO-8859-1 and joins the lines without separators, which is
                    // harmless for JSON because line breaks inside it are only whitespace.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Not found, timeout, refused connection and any other failure leave the reply empty
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {
                // An empty reply from a failed request makes this constructor throw, so it ends in
                // handleError like malformed data.
                JSONObject masterData = new JSONObject(result);

                ArrayList<EventLocation> locations = new ArrayList<>();
                // getJSONArray throws when the key is missing, which aborts the whole load before
                // anything is stored.
                JSONArray jsonLocations = masterData.getJSONArray(MikConnectionKeys.ORTE);
                for (int i = 0; i < jsonLocations.length(); i++) {
                    JSONObject jsonLocation = jsonLocations.getJSONObject(i);
                    locations.add(new EventLocation(jsonLocation.getInt(MikConnectionKeys.ORT_ID), jsonLocation.getString(MikConnectionKeys.ORT_NAME)));
                }

                ArrayList<IncidentChoice> choices = new ArrayList<>();
                JSONArray jsonActions = masterData.getJSONArray(MikConnectionKeys.AKTIONEN);
                for (int i = 0; i < jsonActions.length(); i++) {
                    JSONObject jsonAction = jsonActions.getJSONObject(i);
                    // Each action starts unchecked; the id and description are required, so an
                    // action without them aborts the load.
                    IncidentChoice choice = new IncidentChoice(false, jsonAction.getString(MikConnectionKeys.AKTION_ID), jsonAction.getString(MikConnectionKeys.BESCHREIBUNG));
                    // optString yields an empty string when a colour is missing, so the colours
                    // are never null.
                    choice.setColor(jsonAction.optString(MikConnectionKeys.FARBE));
                    choice.setBackgroundColor(jsonAction.optString(MikConnectionKeys.HINTERGRUNDFARBE));
                    choices.add(choice);
                }

                // Both lists are stored only after both loops have finished, so a partial parse
                // never reaches the settings.
                settings.setEventLocations(locations);
                settings.setIncidentChoices(choices);
                // Runs only after the data is stored, because the pages read the locations and
                // actions when they are built.
                selectFragment(settings.getStartPageId());
                showActiveLocation();
            } catch (JSONException e) {
                e.printStackTrace();
                handleError();
            }
        }
    }
}
