/*
 * Loads a list of incidents from the server each time the fragment resumes and shows them in a
 * RecyclerView. GetOverviewAsyncTask fetches the JSON text in the background and sends the session
 * cookies from SettingsHandler. Back on the UI thread, it clears and refills the fragment's cases
 * list and notifies the adapter. The adapter holds that same list object, so refilling it is what
 * changes the screen. Tapping a row that has a person id opens PersonOverviewActivity with the
 * person and check ids.
 */
package de.quaviren.sic.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;
import de.quaviren.sic.Classes.BadgeState;
import de.quaviren.sic.Classes.ConnectionHelper;
import de.quaviren.sic.Classes.InvalidBadgeCaseForOverview;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Overview extends Fragment {
    View mView;
    RecyclerView overviewLayout;
    SettingsHandler settings;
    /**
     * Shared with OverviewAdapter by reference; only its contents change, so assigning a new list
     * here would leave the adapter showing the old one.
     */
    ArrayList<InvalidBadgeCaseForOverview> cases = new ArrayList<>();

    LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_overview, container, false);
        settings = SettingsHandler.getInstance(getContext());

        overviewLayout = (RecyclerView) mView.findViewById(R.id.overview_layout);
        // Item changes do not resize the RecyclerView itself, so updates skip a full relayout of
        // the parent.
        overviewLayout.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        // With a reversed vertical layout, index 0 is drawn at the bottom, so the last entry of
        // the server's array appears at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        overviewLayout.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(overviewLayout.getContext(), layoutManager.getOrientation());
        overviewLayout.addItemDecoration(dividerItemDecoration);

        OverviewAdapter adapter = new OverviewAdapter(cases);
        overviewLayout.setAdapter(adapter);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching in onResume reloads the list each time the fragment comes back, for example
        // after returning from PersonOverviewActivity.
        fetchOverviewData();
    }

    public void fetchOverviewData() {
        // The page name is appended directly to the stored base URL, so the base must end where a
        // page name can follow.
        new GetOverviewAsyncTask(getContext(), R.string.fetching_data).execute(settings.getURL() + "wss_vorfaelle.asp");
    }

    public class OverviewAdapter extends RecyclerView.Adapter<OverviewAdapter.ViewHolder> {
        /**
         * The constructor replaces this empty list with the fragment's own list object.
         */
        ArrayList<InvalidBadgeCaseForOverview> cases = new ArrayList<>();

        public OverviewAdapter(ArrayList<InvalidBadgeCaseForOverview> cases) {
            this.cases = cases;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView nameTV;
            TextView companyTV;
            TextView timeStampTV;
            TextView locationTV;
            TextView badgeStateTV;
            ImageView badgeStateIV;
            ImageView handledIV;

            public ViewHolder(View itemView) {
                super(itemView);
                nameTV = (TextView) itemView.findViewById(R.id.name);
                companyTV = (TextView) itemView.findViewById(R.id.nav_company);
                timeStampTV = (TextView) itemView.findViewById(R.id.timestamp);
                locationTV = (TextView) itemView.findViewById(R.id.location);
                badgeStateTV = (TextView) itemView.findViewById(R.id.badge_state);
                badgeStateIV = (ImageView) itemView.findViewById(R.id.badge_state_img);
                handledIV = (ImageView) itemView.findViewById(R.id.icon_check);
            }
        }

        @Override
        public OverviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_list_item, parent, false);
            return new ViewHolder(listItem);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // final so that the click listener below can capture the case.
            final InvalidBadgeCaseForOverview currentCase = cases.get(position);
            holder.nameTV.setText(currentCase.getFirstName() + " " + currentCase.getLastName());
            holder.companyTV.setText(currentCase.getCompany());
            holder.timeStampTV.setText(currentCase.getTimestamp());
            holder.locationTV.setText(currentCase.getLocation());
            // BadgeState maps the numeric status to a string resource and a drawable, so the text
            // and icon always come from the same status value.
            holder.badgeStateTV.setText(getString(BadgeState.getStringForBadgeState(currentCase.getBadgeState())));
            holder.badgeStateIV.setImageResource(BadgeState.getImgRessourcesIdForBadgeState(currentCase.getBadgeState()));
            // The check icon shows only when the case has a non-empty incident id.
            holder.handledIV.setVisibility(currentCase.getIncidentId().equals("") ? View.INVISIBLE : View.VISIBLE);

            // Rows are recycled, so a row without a person id must have its listener cleared;
            // otherwise it would keep the listener of the case it showed before and open that
            // person.
            if(!currentCase.getPersonId().equals("")) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PersonOverviewActivity.class);
                        intent.putExtra("de.quaviren.sic.PERSON_ID", currentCase.getPersonId());
                        intent.putExtra("de.quaviren.sic.CHECK_ID", currentCase.getCheckId());
                        Log.w("OverviewFragment", "Activity Started with PersonId: " + currentCase.getPersonId() + " and checkId " + currentCase.getCheckId());
                        startActivity(intent);
                    }
                });
            }else{
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return cases.size();
        }
    }

    public class GetOverviewAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;

        /**
         * The dialog is built from the given context, and its message is read from the string
         * resource at construction time.
         */
        public GetOverviewAsyncTask(Context ctx, int stringResourceId) {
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
            try {
                String urlString = params[0];
                URL url = new URL(urlString);
                String response = "";
                // The cast requires an https URL; any other scheme throws, lands in the generic
                // catch and yields an empty result.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                urlConnection.setRequestMethod("GET");
                // 5 * 1000 = 5000 ms to establish the connection; exceeding it raises
                // SocketTimeoutException.
                urlConnection.setConnectTimeout(5 * 1000);
                // The stored cookies are joined with ";" into one header, e.g. two cookies give
                // "a=1;b=2".
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", SettingsHandler.getInstance(getActivity()).getCookieManager().getCookieStore().getCookies()));
                urlConnection.connect();

                // Only status 200 fills the body. Every other status returns an empty string, and
                // 404 additionally calls handleError.
                if(urlConnection.getResponseCode() == 200) {
                    // The body is decoded as ISO-8859-1, and readLine strips line breaks, so the
                    // lines are joined without separators.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();

                }else if (urlConnection.getResponseCode() == 404){
                    ((MainActivity)getActivity()).handleError();
                }

                Log.w(urlConnection.getResponseCode() + " ", response);
                urlConnection.disconnect();
                return response;
            }catch(SocketTimeoutException e){
                ((MainActivity)getActivity()).handleError();
                e.printStackTrace();
            }catch(ConnectException e){
                ((MainActivity)getActivity()).handleError();
                e.printStackTrace();
            }catch (Exception e) {
                ((MainActivity)getActivity()).handleError();
                e.printStackTrace();
            }
            // Reached only after an exception. The empty string fails JSON parsing in
            // onPostExecute, which leaves the list empty.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            // Clearing before parsing means a failed parse shows only the entries read before the
            // failure, or none.
            cases.clear();
            try {
                // The body must be an object holding the array "Ereignisse". getString and getInt
                // throw when a key is missing, which stops the loop at that entry.
                JSONArray incidents = (new JSONObject(s)).getJSONArray("Ereignisse");

                for (int i = 0; i < incidents.length(); i++) {
                    JSONObject currentIncident = incidents.getJSONObject(i);

                    String personId = currentIncident.getString("PersonId");
                    String firstName = currentIncident.getString("Vorname");
                    String lastName = currentIncident.getString("Nachname");
                    String company = currentIncident.getString("Firma");
                    String location = currentIncident.getString("OrtName");
                    String incidentId = currentIncident.getString("VorfallId");
                    String checkId = currentIncident.getString("CheckId");
                    Log.w("IncidentOverview", "Incidentid is " + incidentId );
                    // The raw timestamp is reformatted by ConnectionHelper.formatDate before it is
                    // stored.
                    String timeStamp = ConnectionHelper.formatDate(currentIncident.getString("Zeitpunkt"));
                    int badgeState = currentIncident.getInt("Status");

                    cases.add(new InvalidBadgeCaseForOverview(checkId, personId, firstName, lastName, company, timeStamp, badgeState, location, incidentId));
                    // Each posted refresh runs after onPostExecute has returned, so these
                    // notifications come after the one in finally.
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            overviewLayout.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // the cleared or refilled list is always redrawn
                overviewLayout.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling hides the dialog instead of dismissing it.
            dialog.hide();
        }
    }
}
