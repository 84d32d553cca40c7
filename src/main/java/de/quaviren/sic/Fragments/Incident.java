/*
 * A form for recording an incident, with a grid of checkable choices copied from SettingsHandler
 * and text fields for personal data. Pressing save checks the names, builds a JSON object holding
 * every choice and the field values, and posts it over HTTPS in an AsyncTask while a progress
 * dialog is shown. A reply containing an "Erfolg" object leads to a success toast, unchecked
 * choices and a jump to the start page; any other reply gives a failure toast. The choices list is
 * shared by reference with the grid adapter, and resetChoices replaces it and hands the new list
 * to the adapter.
 */
package de.quaviren.sic.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.IncidentChoice;
import de.quaviren.sic.Classes.IncidentChoiceAdapter;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is generating view for viewing and saving incidents
 */
public class Incident extends Fragment implements View.OnClickListener
{
    View                    mView;
    RecyclerView            choicesLayout;
    LinearLayoutManager     mLayoutManager;
    SettingsHandler         settings;

    EditText firstNameET, lastNameET, companyET, contactET, commentET;

    /**
     * Starts empty; the adapter is created with this list and then resetChoices replaces it with
     * the choices read from settings.
     */
    ArrayList<IncidentChoice>choices            = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView                   = inflater.inflate(R.layout.fragment_incident, container, false);
        // Must be set before resetChoices runs, since that method reads the available choices from
        // it.
        settings                = SettingsHandler.getInstance(getContext());

        choicesLayout           = (RecyclerView) mView.findViewById(R.id.choices_layout);
        choicesLayout.setHasFixedSize(true);
        // The grid's column count comes from the adapter's constant, so the layout and the adapter
        // agree on it.
        mLayoutManager          = new GridLayoutManager(getContext(), IncidentChoiceAdapter.INCIDENT_COLUMNS);
        choicesLayout.setLayoutManager(mLayoutManager);

        IncidentChoiceAdapter choiceAdapter = new IncidentChoiceAdapter(choices);
        choicesLayout.setAdapter(choiceAdapter);

        // Reset the Choices (fetch from settings)
        resetChoices();

        // Two decorations draw separate drawables between columns and between rows, which together
        // draw the grid lines.
        DividerItemDecoration decHor = new DividerItemDecoration(
                choicesLayout.getContext(), DividerItemDecoration.HORIZONTAL);
        decHor.setDrawable(mView.getContext().getResources().getDrawable(R.drawable.divider_hor));
        choicesLayout.addItemDecoration(decHor);

        DividerItemDecoration decVer = new DividerItemDecoration(
                choicesLayout.getContext(), DividerItemDecoration.VERTICAL);
        decVer.setDrawable(mView.getContext().getResources().getDrawable(R.drawable.divider_ver));
        choicesLayout.addItemDecoration(decVer);

        // Find all EditText's for personal data and find button for saving the incident
        firstNameET             = (EditText) mView.findViewById(R.id.first_name_input);
        lastNameET              = (EditText) mView.findViewById(R.id.last_name_input);
        companyET               = (EditText) mView.findViewById(R.id.company_input);
        contactET               = (EditText) mView.findViewById(R.id.contact_input);
        commentET               = (EditText) mView.findViewById(R.id.multiline_comment);

        // The fragment itself is the listener, so a tap on save runs prepareIncident through
        // onClick.
        mView.findViewById(R.id.save_button).setOnClickListener(this);

        return mView;
    }

    @Override
    public void onClick(View v)
    {
        prepareIncident();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    //// Methods ////

    /**
     * This method prepares an incident and uploads it to the server
     */
    public void prepareIncident()
    {
        // Only rejects the form when both names are empty; one name is enough, and company,
        // contact and comment may be empty and are sent as empty strings.
        if (firstNameET.getText().toString().isEmpty() && lastNameET.getText().toString().isEmpty())
        {
            Toast.makeText(mView.getContext(), R.string.not_enough_data, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The body has the shape {"Vorfall": {AutorId, OrtId, names, Firma, Kontaktdaten,
                // Kommentar, "Aktionen": [...]}}, with author and location taken from settings.
                JSONObject incident = new JSONObject();
                JSONObject incidentData = new JSONObject();
                incidentData.put("AutorId", settings.getPersonId());
                incidentData.put("OrtId", settings.getCurrentActiveLocation());
                incidentData.put("Vorname", firstNameET.getText().toString());
                incidentData.put("Nachname", lastNameET.getText().toString());
                incidentData.put("Firma", companyET.getText().toString());
                incidentData.put("Kontaktdaten", contactET.getText().toString());
                incidentData.put("Kommentar", commentET.getText().toString());

                // Every choice is sent, checked or not; for example two choices with only the
                // first checked give two entries with "Erledigt" true and false.
                JSONArray actions = new JSONArray();
                // Loop over all incident choices and mark them or not if they are already checked or not
                for (IncidentChoice choice : choices) {
                    JSONObject jsonChoice = new JSONObject();
                    jsonChoice.put("AktionId", choice.getChoiceId());
                    jsonChoice.put("Erledigt", choice.isChecked());
                    actions.put(jsonChoice);
                }

                incidentData.put("Aktionen", actions);
                incident.put("Vorfall", incidentData);
                Log.w("Incident", incident.toString());

                // The task's dialog is created with the fragment's context and shows the
                // transferring message while the upload runs.
                PostIncidentAsyncTask task = new PostIncidentAsyncTask(getContext(), R.string.transferring_data);
                // The task reads params[0] as the full URL and params[1] as the JSON body.
                task.execute(settings.getURL() + "wss_vorfallohne.asp", incident.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  This method resets all choices of the incident fragment
     *
     */
    public void resetChoices()
    {
        // A fresh list drops any checked state; each entry is a new IncidentChoice with checked
        // false and the id, description and colors of the entry from settings.
        choices = new ArrayList<>();
        // Get all possible incident choices
        for (IncidentChoice choice : settings.getIncidentChoices())
        {
            IncidentChoice currentChoice = new IncidentChoice(false, choice.getChoiceId(), choice.getDescription());

            // Set colors
            currentChoice.setColor(choice.getColor());
            currentChoice.setBackgroundColor(choice.getBackgroundColor());

            choices.add(currentChoice);
        }

        // Set incidents in the adapter
        ((IncidentChoiceAdapter)choicesLayout.getAdapter()).setIncidentChoices(choices);

        // The adapter is told the whole list changed so the grid redraws with all boxes unchecked.
        choicesLayout.getAdapter().notifyDataSetChanged();

        Log.w("Test",choices.size() + " gr\u00f6\u00dfe " + choicesLayout.getAdapter().getItemCount());
    }

    /**
     * Shows a progress dialog, posts the body on a background thread and returns the response
     * text, which onPostExecute parses on the main thread.
     */
    public class PostIncidentAsyncTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog dialog;

        public PostIncidentAsyncTask(Context ctx, int stringResourceId)
        {
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(stringResourceId));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                String urlString = params[0];
                String data     = params[1];
                URL url = new URL(urlString);

                String response = "";

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // Only the connect timeout is set, at 5000 ms; a timeout raises
                // SocketTimeoutException, caught below.
                urlConnection.setConnectTimeout(5000);

                // set the cookie
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  SettingsHandler.getInstance(getContext()).getCookieManager().getCookieStore().getCookies()) );

                // The body is encoded as windows-1252 and written before connect; getOutputStream
                // already opens the connection, so the later connect call has nothing left to do.
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "windows-1252"));
                writer.write(data);
                writer.flush();
                writer.close();
                out.close();

                urlConnection.connect();

                // Only a 200 reply is read; any other code leaves response empty, which
                // onPostExecute then fails to parse and reports as not saved.
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    // The reply is decoded as ISO-8859-1 and its lines are joined without
                    // separators, which is harmless for JSON.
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
                e.printStackTrace();
            }
            // Every exception path ends here, so onPostExecute receives an empty string.
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            dialog.dismiss();

            try {
                // An empty or non-JSON result throws JSONException here, so every failed transfer
                // lands in the catch below.
                JSONObject jsonResult = new JSONObject(result);
                // a reply without an Erfolg object throws and skips the success path
                jsonResult.getJSONObject("Erfolg");

                Toast.makeText(mView.getContext(), R.string.incident_created_successfully, Toast.LENGTH_SHORT).show();
                // Only the choices are reset; the text fields keep what was typed.
                resetChoices();
                // a page the user has left stays left
                if (isAdded())
                    ((MainActivity)getActivity()).selectFragment(settings.getStartPageId());

            } catch (JSONException e) {
                e.printStackTrace();
                // a refused or failed upload keeps what was typed for another try
                Toast.makeText(mView.getContext(), R.string.incident_not_saved, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The dialog shown in onPreExecute is hidden when the task is cancelled, since
            // onPostExecute does not run then.
            dialog.hide();
        }
    }
}
