/*
 * Shows the invalid badge cases for the current location, fetched from the server by a GET in an
 * AsyncTask, with the newest entries placed at the top by a reversed layout. A load runs on every
 * resume and on every press of the refresh button; when auto refresh is enabled, a Handler reposts
 * a load every second until onPause removes it, and the refresh button spins meanwhile. Each reply
 * clears and refills invalidBadgeCases, which the adapter reads directly. Tapping a row opens
 * PersonOverviewActivity with that case's person id and check id.
 */
package de.quaviren.sic.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;
import de.quaviren.sic.Classes.BadgeState;
import de.quaviren.sic.Classes.ConnectionHelper;
import de.quaviren.sic.Classes.InvalidBadgeCase;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for generating view for showing a list of all invalid badges
 */
public class List extends Fragment implements View.OnClickListener
{
    View                            mView;
    RecyclerView                    badgeCaseList;
    SettingsHandler                 settings;

    /**
     * Created anew on each resume; onPause removes the pending refresh from it.
     */
    Handler                         handler;
    Runnable                        autoRefreshRunnable;
    /**
     * Delay in milliseconds between auto refresh loads.
     */
    private static final int        AUTO_REFRESH_DELAY = 1000;
    /**
     * Once true, later loads skip the progress dialog; it is only set when auto refresh is on, so
     * without it every load shows the dialog.
     */
    boolean                         loadingOnceShown = false;

    FloatingActionButton            refreshButton;
    RotateAnimation                 rotateAnimation;

    /**
     * Shared by the load task, which refills it, and the adapter, which reads it by position.
     */
    ArrayList<InvalidBadgeCase>     invalidBadgeCases = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView                           = inflater.inflate(R.layout.fragment_list, container, false);
        settings                        = SettingsHandler.getInstance(getContext());
        badgeCaseList                   = (RecyclerView) mView.findViewById(R.id.badge_case_list);
        refreshButton                   = (FloatingActionButton) mView.findViewById(R.id.list_reload_button);

        // Stack the items from the end
        // Scroll automatically if new items are added (At the top of the list)
        LinearLayoutManager     mLinearLayoutManager = new LinearLayoutManager(mView.getContext());
        // With a reversed layout item 0 sits at the bottom, so the last entry of the server's
        // array appears at the top; stacking from the end keeps the list anchored there.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);
        badgeCaseList.setLayoutManager(mLinearLayoutManager);

        // Add Divider lines
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(badgeCaseList.getContext(),
                mLinearLayoutManager.getOrientation());
        badgeCaseList.addItemDecoration(dividerItemDecoration);

        // Add Adapter containing the invalid badges
        ListItemAdapter adapter = new ListItemAdapter();
        badgeCaseList.setAdapter(adapter);

        mView.findViewById(R.id.list_reload_button).setOnClickListener(this);

        // Rotate the refresh button while the refresh built in refresh option gets enabled
        rotateAnimation                 = new RotateAnimation(0,180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        // A half turn about the button's center every 2000 ms, restarting endlessly; it is started
        // only when auto refresh is on.
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        return mView;
    }

    @Override
    public void onClick(View v)
    {
        loadInvalidBadgeCases();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume loads once immediately, whether or not auto refresh is enabled.
        loadInvalidBadgeCases();

        // Used for auto refreshing
        handler = new Handler();
        if (SettingsHandler.getInstance(mView.getContext()).getAutoRefresh())
        {
            refreshButton.startAnimation(rotateAnimation);
            // The runnable reposts itself after each load, so loads repeat every delay until its
            // callbacks are removed; each tick starts a new task whether or not the previous one
            // has finished.
            autoRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    loadInvalidBadgeCases();
                    handler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_DELAY);

                }
            };

            handler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_DELAY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop periodic refresh
        if (autoRefreshRunnable != null && handler != null)
        {
            // Removing the pending callback breaks the self-reposting chain, so no load starts
            // while the fragment is paused.
            handler.removeCallbacks(autoRefreshRunnable);
        }
    }

    /**
     * This method loads all new badge cases from the server
     */
    public void loadInvalidBadgeCases()
    {
        Map<String,String>params    = new HashMap<>();
        // The server is asked only for cases at the currently active location.
        params.put("OrtId", String.valueOf(settings.getCurrentActiveLocation()));

        LoadInvalidBadgeCasesAsyncTask task     = new LoadInvalidBadgeCasesAsyncTask(getContext(), R.string.fetching_data);
        // params[0] is the endpoint URL and params[1] the encoded parameters, which the task
        // appends as a query string.
        task.execute(settings.getURL() + "wss_rotlicht.asp", ConnectionHelper.hashMapToPostParams(params));
    }


    /**
     * This class loads all invalid badges from the server
     */
    public class LoadInvalidBadgeCasesAsyncTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog dialog;

        public LoadInvalidBadgeCasesAsyncTask(Context ctx, int stringResourceId)
        {
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(stringResourceId));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog appears on the first load and, without auto refresh, on every load; with
            // auto refresh the flag suppresses it for every later tick.
            if (!loadingOnceShown)
            {
                dialog.show();

                if (SettingsHandler.getInstance(mView.getContext()).getAutoRefresh())
                {
                    loadingOnceShown = true;
                }
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // A GET request with the parameters joined to the URL after a question mark.
                URL url = new URL(params[0] + "?" + params[1]);

                Log.w("Abfrage mit ", url.toString());

                String response = "";

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000);

                // set the cookie
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  SettingsHandler.getInstance(getContext()).getCookieManager().getCookieStore().getCookies()) );

                urlConnection.connect();

                // Only a 200 reply is read; any other code returns an empty string, which empties
                // the list in onPostExecute.
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                }
                // Error Page not found
                else if (urlConnection.getResponseCode() == 404)
                {
                    ((MainActivity) getActivity()).handleError();
                }
                Log.w(urlConnection.getResponseCode() + " ", response);
                urlConnection.disconnect();

                return response;

            } catch (SocketTimeoutException e) {
                ((MainActivity) getActivity()).handleError();
                e.printStackTrace();

            } catch (ConnectException e) {
                ((MainActivity) getActivity()).handleError();
                e.printStackTrace();

            } catch (Exception e) {
                ((MainActivity) getActivity()).handleError();
                e.printStackTrace();
            }

            // An empty result makes the JSON parse fail, so the list ends up empty.
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            dialog.dismiss();
            // Cleared before parsing, so a failed or empty reply leaves an empty list rather than
            // the old entries.
            invalidBadgeCases.clear();

            try {
                JSONObject jsonObjectResult     = new JSONObject(result);
                // A reply without an "Ereignisse" array throws and leaves the list empty.
                JSONArray jsonArrayResults      = jsonObjectResult.getJSONArray("Ereignisse");

                if (jsonArrayResults.length() > 0)
                {
                    for (int i = 0; i < jsonArrayResults.length(); i++)
                    {
                        JSONObject currentResult    = jsonArrayResults.getJSONObject(i);
                        // Each entry needs six string fields and an integer "Status"; a missing
                        // field throws and stops the loop, keeping only the entries added before
                        // it.
                        invalidBadgeCases.add(new InvalidBadgeCase(
                            currentResult.getString("CheckId"),
                            currentResult.getString("PersonId"),
                            currentResult.getString("Vorname"),
                            currentResult.getString("Nachname"),
                            currentResult.getString("Firma"),
                            currentResult.getString("Zeitpunkt"),
                            currentResult.getInt("Status")
                        ));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the view always matches the list's current
                // contents.
                badgeCaseList.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            dialog.hide();
        }
    }

    public class ListItemAdapter extends RecyclerView.Adapter<ListItemViewHolder> implements View.OnClickListener {

        public ListItemAdapter() {
        }

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //Create a new View
            View v = LayoutInflater.from(mView.getContext())
                    .inflate(R.layout.list_item, parent, false);

            // The adapter is the click listener of every row; onClick finds the row's position
            // from the clicked view.
            v.setOnClickListener(this);

            return new ListItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position)
        {
            InvalidBadgeCase invalidBadgeCase   = invalidBadgeCases.get(position);

            holder.nameTV.setText(invalidBadgeCase.getFirstName() + " " + invalidBadgeCase.getLastName());
            holder.companyTV.setText(invalidBadgeCase.getCompany());
            // The timestamp text is formatted by ConnectionHelper, and the numeric state picks
            // both the label string and the icon through BadgeState.
            holder.timestampTV.setText(ConnectionHelper.dateToTime(invalidBadgeCase.getTimestamp()));
            holder.badgeStateTV.setText(getResources().getString(BadgeState.getStringForBadgeState(invalidBadgeCase.getBadgeState())));
            holder.badgeStateIV.setImageResource(BadgeState.getImgRessourcesIdForBadgeState(invalidBadgeCase.getBadgeState()));
        }

        @Override
        public int getItemCount() {
            return invalidBadgeCases.size();
        }

        @Override
        public void onClick(final View v)
        {
            // Converts the tapped row view back into its adapter position, which indexes the same
            // list the row was bound from.
            int position = badgeCaseList.getChildLayoutPosition(v);

            Intent intent = new Intent(getActivity(), PersonOverviewActivity.class);
            // Both ids are passed as string extras under package-prefixed keys for
            // PersonOverviewActivity to read.
            intent.putExtra("de.quaviren.sic.PERSON_ID",invalidBadgeCases.get(position).getPersonId());
            intent.putExtra("de.quaviren.sic.CHECK_ID",invalidBadgeCases.get(position).getCheckId());

            Log.w("ListFragment","Activity Started with PersonId: " + invalidBadgeCases.get(position).getPersonId() + " " + invalidBadgeCases.get(position).getCheckId());
            startActivity(intent);
        }
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        ImageView badgeStateIV;
        TextView  nameTV,
                  companyTV,
                  timestampTV,
                  badgeStateTV;

        /**
         * Looks up the icon and the four text views once per row view so binding does not repeat
         * findViewById.
         */
        public ListItemViewHolder(View itemView) {
            super(itemView);

            badgeStateIV = (ImageView) itemView.findViewById(R.id.badge_state_img);
            nameTV = (TextView) itemView.findViewById(R.id.name);
            companyTV = (TextView) itemView.findViewById(R.id.nav_company);
            timestampTV = (TextView) itemView.findViewById(R.id.timestamp);
            badgeStateTV = (TextView) itemView.findViewById(R.id.badge_state);
        }
    }
}
