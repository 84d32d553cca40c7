/*
 * Loads one person's details, authorizations and badge history from the server and shows them
 * read-only. onCreate takes the person and check ids from the intent and starts
 * GetPersonOverviewAsyncTask, which sends a GET to wss_person.asp with the stored session cookies.
 * The response is read in the background, then parsed as JSON in onPostExecute, which fills the
 * three lists and builds the checkbox rows, the history table and the header. On network or parse
 * failures the task shows a toast and restarts at LoginActivity with a cleared task stack. The
 * incident menu action passes the ids and the header texts on to IncidentActivity.
 */
package de.quaviren.sic.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.quaviren.sic.Classes.Authorization;
import de.quaviren.sic.Classes.BadgeState;
import de.quaviren.sic.Classes.ConnectionHelper;
import de.quaviren.sic.Classes.PersonOverviewState;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonOverviewActivity extends AppCompatActivity {
    /**
     * Extra keys read in onCreate and reused as the keys when passing the same ids on to
     * IncidentActivity.
     */
    public final static String INTENT_KEY_PERSON_ID = "de.quaviren.sic.PERSON_ID";
    public final static String INTENT_KEY_CHECK_ID = "de.quaviren.sic.CHECK_ID";

    /**
     * Set from the intent in onCreate; getStringExtra yields null when the extra is absent, and
     * that null is then sent as the PersonId value.
     */
    public String personId;
    public String checkId;
    public SettingsHandler settings;

    public LinearLayout dayAuthLayout;
    public LinearLayout authLayout;
    public TableLayout stateLayout;
    /**
     * These three lists are only appended to, in onPostExecute, and never cleared, so they match
     * the screen only while the task runs once per activity instance.
     */
    public ArrayList<Authorization> dayAuthorizations = new ArrayList<>();
    public ArrayList<Authorization> authorizations = new ArrayList<>();
    /**
     * After parsing, this list is reversed, so index 0 holds the last history entry of the
     * response, which the header uses as the current state.
     */
    public ArrayList<PersonOverviewState> states = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_overview);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.person_overview));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init settings handler
        settings = SettingsHandler.getInstance(this);

        // Save data from intent
        personId = getIntent().getStringExtra(INTENT_KEY_PERSON_ID);
        // checkId is not part of the request; it is only forwarded to IncidentActivity.
        checkId = getIntent().getStringExtra(INTENT_KEY_CHECK_ID);

        // Hide check icon
        findViewById(R.id.icon_check).setVisibility(View.INVISIBLE);

        // Layouts for dynamic content
        dayAuthLayout = (LinearLayout) findViewById(R.id.day_authorization_layout);
        authLayout = (LinearLayout) findViewById(R.id.authorization_layout);
        stateLayout = (TableLayout) findViewById(R.id.state_layout);

        // Start fetching details
        Map<String, String> values = new HashMap();
        values.put("PersonId", personId);
        // The URL and the encoded parameter string travel as two separate params; doInBackground
        // joins them with "?", so the request is a GET despite the helper's name.
        new GetPersonOverviewAsyncTask(PersonOverviewActivity.this, R.string.fetching_details).execute(settings.getURL() + "wss_person.asp",ConnectionHelper.hashMapToPostParams(values));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.person_overview, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base result is ignored; only action_incident is handled here, and every other item,
        // home/up included, returns false after the base call.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == R.id.action_incident) {
            openNewIncident();
            return true;
        }

        return false;
    }

    /**
     * Initializes details
     */
    private void initPersonDetails(String firstName, String lastName, String company, String comment, String currentLocation, int badgeState, int badgeCount){
        // Init name
        ((TextView) findViewById(R.id.name)).setText(firstName + " " + lastName);

        // Init company
        ((TextView) findViewById(R.id.nav_company)).setText(company);

        // Init comment
        ((TextView) findViewById(R.id.person_comment)).setText(comment);

        // Init current location
        ((TextView) findViewById(R.id.location)).setText(currentLocation);

        // Hide timestamp
        findViewById(R.id.timestamp).setVisibility(View.GONE);

        // Init Badge State
        ((TextView) findViewById(R.id.badge_state)).setText(BadgeState.getStringForBadgeState(badgeState));

        // Init badge count
        ((TextView) findViewById(R.id.badge_count)).setText(getString(R.string.badge_count) + " " + badgeCount);

        // Init badge state icon
        ((ImageView) findViewById(R.id.badge_state_img)).setImageResource(BadgeState.getImgRessourcesIdForBadgeState(badgeState));
    }

    /**
     * Initializes a list of authorizations in a given layout
     */
    private void initAuthorizationLayout(ArrayList<Authorization> authorizations, LinearLayout authLayout){
        // Tags run 0, 1, 2… in list order and restart at 0 on each call, so day and normal
        // authorization boxes can share tags.
        int authId = 0;

        for(Authorization authorization : authorizations){
            CheckBox cbx = new CheckBox(this);
            // Disabled because the boxes only display the Berechtigt flag and never send changes
            // back.
            cbx.setEnabled(false);
            cbx.setChecked(authorization.isChecked());
            cbx.setText(authorization.getAuthDescription());
            cbx.setTag(authId++);
            // Views are appended, not replaced, so calling this twice for the same layout shows
            // every authorization twice.
            authLayout.addView(cbx);
        }
    }

    /**
     * Adds one TableRow per state in list order; since states is reversed before this runs, the
     * newest row ends up on top.
     */
    private void initPersonOverviewStateLayout()
    {
        // Each row is inflated with attachToRoot false and added explicitly at the end of the
        // loop.
        for(PersonOverviewState state : states)
        {
            // Prepare layout element
            TableRow li = (TableRow) LayoutInflater.from(this).inflate(R.layout.state_list_item, stateLayout, false);

            // Init time
            ((TextView)li.findViewById(R.id.time)).setText(state.getTime());


            // Init location

            ((TextView)li.findViewById(R.id.location)).setText(state.getLocation());

            // Init badge

            ((TextView)li.findViewById(R.id.badge)).setText(state.getBadge());


            // Init badge state

            ((TextView)li.findViewById(R.id.state)).setText(BadgeState.getStringForBadgeState(state.getBadgeState()));

            // Deactivated badges get the invalid color; every other status is shown in gray.
            if(state.getBadgeState() == BadgeState.BADGE_DEACTIVATED)
            {
                ((TextView) li.findViewById(R.id.state)).setTextColor(getResources().getColor(R.color.colorInvalid));
            }
            else
            {
                ((TextView) li.findViewById(R.id.state)).setTextColor(Color.GRAY);
            }

            // Add to view
            stateLayout.addView(li);

        }
    }


    /**
     * Opens and sets up Incident Activity
     */
    private void openNewIncident(){
        // Name, comment and company are read back from the TextViews, so before the fetch finishes
        // they hold the layout's initial texts.
        Intent intent = new Intent(this, IncidentActivity.class);
        // Pass meta data
        intent.putExtra(INTENT_KEY_PERSON_ID, personId);
        intent.putExtra(INTENT_KEY_CHECK_ID, checkId);
        // getText returns a CharSequence, so these are stored as CharSequence extras, not plain
        // Strings.
        intent.putExtra("NAME", ((TextView)findViewById(R.id.name)).getText());
        intent.putExtra("COMMENT", ((TextView)findViewById(R.id.person_comment)).getText());
        intent.putExtra("COMPANY", ((TextView)findViewById(R.id.nav_company)).getText());

        Log.w("PersonOverviewActivity","Activity Started with PersonId: " + personId + " and checkId: " + checkId);
        // Start activity
        startActivity(intent);

    }

    /**
     * Takes two String params, the base URL and the query string, and yields the raw response body
     * as a String.
     */
    public class GetPersonOverviewAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;
        /**
         * Written from the background thread in doInBackground and read again on the UI thread
         * when parsing fails in onPostExecute.
         */
        boolean errorHandled;

        /**
         * The dialog is shown in onPreExecute and dismissed in onPostExecute or onCancelled.
         */
        public GetPersonOverviewAsyncTask(Context ctx,int stringResourceId) {
            // Init progress dialog
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(stringResourceId));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            dialog.show();
        }

        /**
         * Shows an error toast and clears the task back to LoginActivity; later calls on the same
         * task instance do nothing.
         */
        public void handleError(){
            // A failed fetch also ends in a parse error; the error is handled once
            if (errorHandled)
                return;
            errorHandled = true;
            // Called from the background thread, so switch to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PersonOverviewActivity.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
                    // Redirect to LoginActivity
                    startActivity(new Intent(PersonOverviewActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty unless the server answers 200.
            String response = "";
            try {
                // Append url (params[0]) and url parameters (params[1])
                String urlString = params[0]+"?"+params[1];
                Log.w("Search function", urlString);
                URL url = new URL(urlString);
                // The cast requires an https URL; any other scheme throws here, which the generic
                // catch swallows, so the empty result only fails later during parsing.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Only the connect timeout is set to 5000 ms; reading the body uses the
                // connection's default read timeout.
                urlConnection.setConnectTimeout(5000);

                // Set cookie
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", SettingsHandler.getInstance(PersonOverviewActivity.this).getCookieManager().getCookieStore().getCookies()));
                urlConnection.connect();

                // Handle response
                if (urlConnection.getResponseCode() == 200) {
                    // If response code = 200 (= OK)

                    // Create reader and read line by line
                    BufferedReader br =new BufferedReader( new InputStreamReader (urlConnection.getInputStream(), "ISO-8859-1"));
                    String line = null;

                    while ((line = br.readLine()) != null){
                        response += line;
                    }
                    br.close();
                } else if (urlConnection.getResponseCode() == 404){
                    // Handle not found errors
                    handleError();
                }

                Log.w(urlConnection.getResponseCode()+" ", response);
                urlConnection.disconnect();
                return response;
            }
            catch (SocketTimeoutException ste){
                handleError();
                ste.printStackTrace();
            }catch (ConnectException ce){
                handleError();ce.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after any caught exception; the empty string makes JSON parsing fail in
            // onPostExecute, which in turn calls handleError.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed before parsing so the dialog closes on both the success and the error
            // path.
            dialog.dismiss();

            try {
                // Get JSON object
                final JSONObject person = new JSONObject(result).getJSONObject("Person");
                final String firstName = person.getString("Vorname");
                final String lastName = person.getString("Nachname");
                final String company = person.getString("Firma");
                final String comment = person.getString("Bemerkung");

                // Day authorizations
                JSONArray jsonDayAuthorizations = person.getJSONArray("Tagesberechtigungen");
                for (int i = 0; i < jsonDayAuthorizations.length(); i++) {
                    JSONObject jsonDayAuthorization = jsonDayAuthorizations.getJSONObject(i);
                    // The array index becomes the authorization id, so ids are "0", "1", … per
                    // array.
                    dayAuthorizations.add(new Authorization(String.valueOf(i), jsonDayAuthorization.getBoolean("Berechtigt"), jsonDayAuthorization.getString("Beschreibung")));
                }

                // Authorizations
                JSONArray jsonAuthorizations = person.getJSONArray("Berechtigungen");
                for (int i = 0; i < jsonAuthorizations.length(); i++) {
                    JSONObject jsonAuthoritation = jsonAuthorizations.getJSONObject(i);
                    authorizations.add(new Authorization(String.valueOf(i), jsonAuthoritation.getBoolean("Berechtigt"), jsonAuthoritation.getString("Beschreibung")));
                }

                // History
                JSONArray jsonHistory = person.getJSONArray("Historie");

                // Count Badges
                final ArrayList<String> numberOfDifferentBadges = new ArrayList<String>();

                for (int i = 0; i < jsonHistory.length(); i++) {

                    JSONObject historyElement = jsonHistory.getJSONObject(i);

                    // Zeitpunkt is reformatted by ConnectionHelper.formatDate before it is stored
                    // as the row time.
                    states.add(new PersonOverviewState(ConnectionHelper.formatDate(historyElement.getString("Zeitpunkt")),

                            historyElement.getString("OrtName"),

                            historyElement.getString("AusweisId"),

                            historyElement.getInt("Status")));

                    // Empty badge ids are left out of the badge count but still appear as history
                    // rows.
                    if (!"".equals(historyElement.getString("AusweisId"))) {

                        // Both checks test membership, so the list ends up with the distinct
                        // non-empty AusweisId values; for example, the ids "A", "", "A", "B" give
                        // a count of 2.
                        if (!numberOfDifferentBadges.contains(historyElement.getString("AusweisId"))) {

                            boolean containsNotEqual = true;
                            for (int u = 0; u < numberOfDifferentBadges.size(); u++) {
                                if (historyElement.getString("AusweisId").equals(numberOfDifferentBadges.get(u))) {
                                    containsNotEqual = false;
                                    break;
                                }
                            }

                            if (containsNotEqual) {
                                numberOfDifferentBadges.add(historyElement.getString("AusweisId"));
                            }
                        }
                    }

                }

                // Reverse state list so the newest state comes first
                Collections.reverse(states);

                // onPostExecute already runs on the UI thread, so runOnUiThread executes this
                // Runnable immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Init authorization Lists
                        initAuthorizationLayout(dayAuthorizations, dayAuthLayout);
                        initAuthorizationLayout(authorizations, authLayout);

                        initPersonOverviewStateLayout();

                        // The header shows the location and badge state of the newest entry plus
                        // the number of distinct badges.
                        if (states.size() > 0) {
                            PersonOverviewState lastState = states.get(0);
                            // A '|' in Bemerkung marks a line break; e.g. "a|b" is shown as two
                            // lines.
                            initPersonDetails(firstName, lastName, company, comment.replace('|', '\n'), lastState.getLocation(), lastState.getBadgeState(), numberOfDifferentBadges.size());
                        } else {
                            Log.w("PersonOverviewActivity","states is less than zero");
                            // With no history, the header shows an empty location, BADGE_OK and a
                            // count of 0.
                            initPersonDetails(firstName, lastName, company, comment.replace('|', '\n'), "", BadgeState.BADGE_OK, 0);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                // Parsing may stop partway, after some authorizations or states have been added,
                // but the layouts are built only on success.
                handleError();
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancellation only the dialog is closed; onPostExecute does not run, so no views
            // are filled.
            dialog.dismiss();
        }
    }
}
