/*
 * Signs the user in. The fields are prefilled from SettingsHandler, and loginClicked, also
 * triggered by Enter in the password field, normalizes the URL, form-encodes user and password,
 * and posts them to wss_anmeldung.asp through LoginASyncTask. On HTTP 200 the task stores the
 * first session cookie in the shared cookie manager, which later requests send back. When the
 * reply contains "Erfolg", the person id is stored, loginSuccess saves URL, user and password, and
 * MainActivity opens with the event and person names. Failures are shown in errorMessageTV.
 */
package de.quaviren.sic.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.quaviren.sic.Classes.ConnectionHelper;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	EditText urlET;
	EditText userET;
	EditText passwordET;

	SettingsHandler settings;
	TextView errorMessageTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		settings = SettingsHandler.getInstance(this);
		urlET = (EditText) findViewById(R.id.url);
		userET = (EditText) findViewById(R.id.user);
		passwordET = (EditText) findViewById(R.id.password);
		TextInputLayout passwordInput = (TextInputLayout) findViewById(R.id.password_input);
		passwordInput.setPasswordVisibilityToggleEnabled(true);
		errorMessageTV = (TextView) findViewById(R.id.error_message);

		urlET.setText(settings.getURL());
		userET.setText(settings.getUser());
		passwordET.setText(settings.getPassword());

		passwordET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter arrives as key down and key up; sign in once per press
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						loginClicked(v);
					return true;
				}
				return false;
			}
		});

	}

	public class LoginASyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Each task owns its dialog, unlike IncidentActivity, where the dialog sits in an activity
		 * field.
		 */
		ProgressDialog dialog;

		public LoginASyncTask(Context ctx, int stringResourceId) {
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
				URL url = new URL(params[0]);
				String data = params[1];

				HttpsURLConnection urlConnection=(HttpsURLConnection)url.openConnection();

				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(5000);

				String response = "";

				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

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

					Map<String, List<String>> cookies =  urlConnection.getHeaderFields();

					List<String> cookie = urlConnection.getHeaderFields().get("Set-Cookie");

					// Only the first cookie of the first Set-Cookie header is kept. Without such a
					// header, cookie is null and the NullPointerException lands in the generic
					// catch. The empty result is then reported as wrong login data.
					settings.getCookieManager().getCookieStore().add(null, HttpCookie.parse(cookie.get(0)).get(0));

					if (cookies != null && cookies.size() > 0) {
						for (Map.Entry<String, List<String>> entries: urlConnection.getHeaderFields().entrySet()) {
							// keep the session cookie out of the log
							if ("Set-Cookie".equalsIgnoreCase(entries.getKey()))
								continue;
							String values = "";
							for (String value: entries.getValue()) {
								values += value + ",";
							}
							Log.w("Response", entries.getKey() + " - " + values);
						}

					}
				}
				else if (urlConnection.getResponseCode() == 404){
					// doInBackground runs off the UI thread, so each message to errorMessageTV is
					// posted with runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							errorMessageTV.setText(R.string.wrong_url);
						}
					});
				}
				Log.w("" + urlConnection.getResponseCode(), "Test");
				urlConnection.disconnect();
				// For any code other than 200 the response stays empty, so onPostExecute adds the
				// wrong-login message unless the 404 message is already shown.
				return response;
			} catch (SocketTimeoutException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						errorMessageTV.setText(R.string.request_timeout);
					}
				});
				e.printStackTrace();
			} catch (ConnectException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						errorMessageTV.setText(R.string.no_connection_possible);
					}
				});
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			dialog.dismiss();

			try {
				JSONObject result = new JSONObject(s);
				// JSONObject.get throws JSONException rather than returning null for a missing
				// key. A reply without "Erfolg", like an empty one, therefore ends in the catch.
				if (result.get("Erfolg") != null) {
					JSONObject loginResult = (JSONObject) result.get("Erfolg");

					// IncidentActivity later sends this id as the author of an incident.
					settings.setPersonId(loginResult.getString("PersonId"));

					loginSuccess(
							loginResult.getString("EventName"),
							loginResult.getString("Vorname"),
							loginResult.getString("Nachname"),
							loginResult.getString("Firma")
					);
				}
			} catch (JSONException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// a wrong URL, connection or timeout message the request showed is kept
						if (errorMessageTV.length() == 0)
							errorMessageTV.setText(R.string.wrong_login_data);
					}
				});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled(String s) {
			super.onCancelled(s);
			errorMessageTV.setText(R.string.wrong_url);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dialog.hide();
			errorMessageTV.setText(R.string.wrong_url);
		}
	}

	public void loginClicked(View view) {
		// Clearing first lets the catch in onPostExecute tell whether this attempt already showed
		// a connection message.
		errorMessageTV.setText("");
		Map<String, String> content = new HashMap<>();

		content.put("Kennung", userET.getText().toString());
		content.put("Passwort", passwordET.getText().toString());
		// The normalized URL is written back to the field, so the request and loginSuccess both
		// use it.
		urlET.setText(beautifyUrl(urlET.getText().toString()));
		String params = ConnectionHelper.hashMapToPostParams(content);
		LoginASyncTask asyncTask = new LoginASyncTask(this, R.string.logging_in);
		asyncTask.execute(urlET.getText().toString() + "wss_anmeldung.asp", params);
	}

	/**
	 * Called from onPostExecute only after a successful reply, so the settings keep the previous
	 * URL, user and password until a sign-in succeeds.
	 */
	public void loginSuccess(String eventName, String firstName, String lastName, String company) {
		settings.setUrl(urlET.getText().toString());
		settings.setUser(userET.getText().toString());
		settings.setPassword(passwordET.getText().toString());
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("eventName", eventName);
		intent.putExtra("firstName", firstName);
		intent.putExtra("lastName", lastName);
		intent.putExtra("company", company);
		startActivity(intent);
	}

	public String beautifyUrl(String originalUrl) {
		String result = originalUrl.trim();

		if (
				(!result.startsWith("http://") || !result.startsWith("https://"))
				&& !result.contains("//")
				)
			result = "https://" + result;

		if (!result.endsWith("/") )
			result = result + "/";

		return result;
	}

}
