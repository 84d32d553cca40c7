/*
 * Lets the user record an incident for the person passed in the intent. onCreate reads the extras
 * and shows the configured choices in a grid, and the save button calls prepareNewIncident. That
 * method builds a JSON body from the choices and the typed comment, then hands it to
 * PostNewIncidentAsyncTask, which posts it with the session cookies stored at login. On success
 * the task resets the choices and returns to MainActivity; network failures go back to
 * LoginActivity through handleError. The progress dialog sits in an activity field shared by the
 * task and onPause.
 */
package de.quaviren.sic.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class IncidentActivity extends AppCompatActivity implements View.OnClickListener{

	ArrayList<IncidentChoice> choices = new ArrayList<>();
	SettingsHandler settings;

	/**
	 * Created by each PostNewIncidentAsyncTask constructor, then shown and hidden by that task;
	 * kept here so onPause can dismiss it.
	 */
	ProgressDialog dialog;
	String personId;
	String checkId;
	String name;
	String company;
	String comment;

	public static final String INTENT_KEY_NAME = "NAME";
	public static final String INTENT_KEY_COMPANY = "COMPANY";
	public static final String INTENT_KEY_COMMENT = "COMMENT";

	RecyclerView choicesLayout;
	RelativeLayout incidentLayout;
	LinearLayoutManager mLayoutManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incident);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.incident));

		this.personId = getIntent().getStringExtra("de.quaviren.sic.PERSON_ID");
		this.checkId = getIntent().getStringExtra("de.quaviren.sic.CHECK_ID");
		this.name = getIntent().getStringExtra(INTENT_KEY_NAME);
		this.company = getIntent().getStringExtra(INTENT_KEY_COMPANY);
		this.comment = getIntent().getStringExtra(INTENT_KEY_COMMENT);

		if (checkId == null)
			Log.w("IncidentActivity",personId + " no checkId");
		else
			Log.w("IncidentActivity",personId + " checkId: " + checkId);

		incidentLayout = (RelativeLayout) findViewById(R.id.content_incident);

		// remove check icon
		findViewById(R.id.icon_check).setVisibility(View.INVISIBLE);
		settings = SettingsHandler.getInstance(this);

		// Create RecyclerView for IncidentChoices
		choicesLayout = (RecyclerView) findViewById(R.id.choices_layout);
		choicesLayout.setHasFixedSize(true);
		mLayoutManager = new GridLayoutManager(this, IncidentChoiceAdapter.INCIDENT_COLUMNS);

		// Add divider
		DividerItemDecoration decHor = new DividerItemDecoration(choicesLayout.getContext(), DividerItemDecoration.HORIZONTAL);
		decHor.setDrawable(getResources().getDrawable(R.drawable.divider_hor));
		choicesLayout.addItemDecoration(decHor);
		DividerItemDecoration decVer = new DividerItemDecoration(choicesLayout.getContext(), DividerItemDecoration.VERTICAL);
		decVer.setDrawable(getResources().getDrawable(R.drawable.divider_ver));
		choicesLayout.addItemDecoration(decVer);

		// Adding layout manager
		choicesLayout.setLayoutManager(mLayoutManager);

		// The adapter starts with the empty list; resetChoices must run after setAdapter because
		// it casts and updates choicesLayout's adapter.
		IncidentChoiceAdapter adapter = new IncidentChoiceAdapter(choices);
		choicesLayout.setAdapter(adapter);

		resetChoices();

		findViewById(R.id.save_button).setOnClickListener(this);

		// Set name, company and comment
		((TextView)findViewById(R.id.name)).setText(name);
		((TextView)findViewById(R.id.nav_company)).setText(company);
		((TextView)findViewById(R.id.person_comment)).setText(comment);
		findViewById(R.id.badge_state).setVisibility(View.GONE);
		findViewById(R.id.badge_state_img).setVisibility(View.GONE);
		findViewById(R.id.badge_count).setVisibility(View.GONE);
		findViewById(R.id.timestamp).setVisibility(View.GONE);
	}

	/**
	 * Builds a new IncidentChoice for each choice stored in SettingsHandler, with false as the
	 * first argument and the stored id, description and both colors, so the stored objects are
	 * never the ones shown. The new list replaces both this.choices and the adapter's list, and
	 * notifyDataSetChanged redraws the grid. It runs on create and again after a successful save
	 * to clear the selection.
	 */
	public void resetChoices() {
		choices = new ArrayList<>();
		for (IncidentChoice c : settings.getIncidentChoices()) {
			IncidentChoice currentChoice = new IncidentChoice(false,c.getChoiceId(), c.getDescription());
			currentChoice.setColor(c.getColor());
			currentChoice.setBackgroundColor(c.getBackgroundColor());
			choices.add(currentChoice);
		}

		((IncidentChoiceAdapter)choicesLayout.getAdapter()).setIncidentChoices(choices);
		choicesLayout.getAdapter().notifyDataSetChanged();
		Log.w("Test",choices.size() + " größe " +choicesLayout.getAdapter().getItemCount());
	}

	@Override
	public void onClick(View v) {
		prepareNewIncident();
	}

	/**
	 * Builds {"Vorfall": {PersonId, CheckId, AutorId, Kommentar, Aktionen}}, where Aktionen holds
	 * one {AktionId, Erledigt} entry per choice, checked or not. For example, three choices with
	 * only the second checked give three entries, and only the second has Erledigt true.
	 */
	public void prepareNewIncident() {
		JSONObject incident;
		JSONObject incidentData;
		try {
			EditText commentText = (EditText) findViewById(R.id.multiline_comment);

			incident = new JSONObject();
			incidentData = new JSONObject();

			incidentData.put("PersonId", personId);
			// A null check id is sent as an empty string.
			incidentData.put("CheckId", checkId == null ? "" : checkId);
			// The author is the signed-in user, whose id LoginActivity stored on a successful
			// login.
			incidentData.put("AutorId", settings.getPersonId());
			incidentData.put("Kommentar", commentText.getText().toString());

			JSONArray actions = new JSONArray();

			boolean atLeastOneCheckboxChosen = false;

			for (IncidentChoice choice : choices) {
				JSONObject jsonChoice = new JSONObject();
				jsonChoice.put("AktionId", choice.getChoiceId());
				jsonChoice.put("Erledigt", choice.isChecked());
				actions.put(jsonChoice);

				if (!atLeastOneCheckboxChosen && choice.isChecked())
					atLeastOneCheckboxChosen = true;
			}

			// Nothing is sent when no choice is checked and the comment is empty. A comment of
			// only spaces still counts, because it is not trimmed.
			if (!atLeastOneCheckboxChosen && commentText.getText().toString().isEmpty()) {
				Toast.makeText(this, R.string.no_valid_incident, Toast.LENGTH_SHORT).show();
				return;
			}

			incidentData.put("Aktionen", actions);
			incident.put("Vorfall", incidentData);

			Log.w("IncidentActivity", incident.toString());

			PostNewIncidentAsyncTask asyncTask = new PostNewIncidentAsyncTask(IncidentActivity.this, R.string.transferring_data);
			// The stored URL is the one LoginActivity saved after appending a trailing slash, so
			// the script name is appended directly. params[0] is the URL and params[1] is the JSON
			// body.
			asyncTask.execute(settings.getURL() + "wss_vorfall.asp", incident.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for timeouts, refused connections and HTTP 404. It shows a toast and restarts
	 * LoginActivity in a cleared task so the user signs in again.
	 */
	public void handleError() {
		// may be called from the background task, so run on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(IncidentActivity.this, R.string.error_occured,Toast.LENGTH_SHORT).show();
				startActivity(new Intent(IncidentActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		});
	}

	public class PostNewIncidentAsyncTask extends AsyncTask<String, Void, String> {

		public PostNewIncidentAsyncTask(Context ctx, int stringResourceId) {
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
				String data = params[1];

				URL url = new URL(urlString);
				String response = "";
				// The cast needs an https URL. Any other scheme throws ClassCastException, which
				// lands in the generic catch and yields an empty result.
				HttpsURLConnection urlConnection=(HttpsURLConnection)url.openConnection();

				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(5000);
				// Sends every cookie in the shared cookie store, joined with ";"; this is how the
				// session from the login request reaches this endpoint.
				urlConnection.setRequestProperty("Cookie", TextUtils.join(";", SettingsHandler.getInstance(IncidentActivity.this).getCookieManager().getCookieStore().getCookies()));

				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

				// The body is written as windows-1252 and the reply is read as ISO-8859-1.
				// readLine drops the reply's line breaks when the lines are joined.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "windows-1252"));
				writer.write(data);
				writer.flush();
				writer.close();
				out.close();


				urlConnection.connect();

				// Check if http response is ok
				if(urlConnection.getResponseCode() == 200) {

					BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"));
					String line;
					while ((line = br.readLine()) != null) {
						response+=line;
					}
					br.close();
				}
				else if (urlConnection.getResponseCode() == 404){
					handleError();
				}
				Log.w(""+ urlConnection.getResponseCode() + " ", response);
				urlConnection.disconnect();
				return response;
			} catch (SocketTimeoutException e) {
				handleError();
				e.printStackTrace();
			} catch (ConnectException e) {
				handleError();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			dialog.hide();

			try {
				JSONObject result = new JSONObject(s);
				// Success needs an "Erfolg" key holding a JSON object. An empty or non-JSON reply,
				// or one without that key, throws JSONException and goes to the catch.
				result.getJSONObject("Erfolg");
				Toast.makeText(IncidentActivity.this, R.string.incident_created_successfully, Toast.LENGTH_SHORT).show();

				// Call MainActivity
				Intent i = new Intent(IncidentActivity.this, MainActivity.class);
				// If MainActivity is already in the task, CLEAR_TOP finishes the activities above
				// it, this one included, instead of stacking a new copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				resetChoices();
				startActivity(i);

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(IncidentActivity.this, R.string.incident_not_saved, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dialog.hide();
		}
	}

	@Override
	protected void onPause() {
		// Dismissing here stops the progress dialog outliving the window when the activity leaves
		// the foreground, for example after onPostExecute starts MainActivity.
		super.onPause();
		if (dialog != null)
			dialog.dismiss();
	}
}
