/*
 * Lets the user search persons by last name and company, lists the matches and opens
 * PersonOverviewActivity for a tapped match. The search button and the Enter key in either field
 * both call initSearch. initSearch checks the inputs, URL-encodes them and hands them to
 * SearchPersonAsyncTask. The task sends a GET request with the parameters in the query string and
 * the session cookies. Its onPostExecute refills foundPersons, which SearchAdapter reads directly,
 * and shows the result card when there are matches.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;
import de.quaviren.sic.Classes.ConnectionHelper;
import de.quaviren.sic.Classes.Person;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Fragment implements View.OnClickListener, View.OnKeyListener {


    View mView;
    RecyclerView searchResultContainer;
    EditText lastNameET;
    EditText companyET;

    SettingsHandler settings;

    /**
     * Read by position in both the adapter and the row click handler; its contents are replaced
     * only in onPostExecute on the UI thread.
     */
    ArrayList<Person> foundPersons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search, container, false);
        searchResultContainer = (RecyclerView) mView.findViewById(R.id.search_result_container);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mView.getContext());

        searchResultContainer.setLayoutManager(mLinearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                searchResultContainer.getContext(),
                mLinearLayoutManager.getOrientation()
        );
        searchResultContainer.addItemDecoration(dividerItemDecoration);
        SearchAdapter adapter = new SearchAdapter();
        searchResultContainer.setAdapter(adapter);

        mView.findViewById(R.id.search_button).setOnClickListener(this);
        // The card stays hidden until a search returns at least one person, and it stays visible
        // after that for the life of this view.
        mView.findViewById(R.id.result_card).setVisibility(View.INVISIBLE);
        lastNameET = (EditText) mView.findViewById(R.id.search_name);
        companyET = (EditText) mView.findViewById(R.id.search_company);
        lastNameET.setOnKeyListener(this);
        companyET.setOnKeyListener(this);
        settings = SettingsHandler.getInstance(getContext());

        return mView;
    }

    public void initSearch() {
        Map<String, String> values = new HashMap<>();
        // Both fields must pass; an empty field counts as valid.
        boolean validSearch = isValidSearch(lastNameET.getText().toString()) && isValidSearch(companyET.getText().toString());
        Log.w("Check search", "3198572383askfbgaskl " + validSearch);

        if(validSearch) {
            try {
                // Values are encoded as ISO-8859-1, the same charset used to read the response.
                // For example, "Müller" becomes "M%FCller".
                values.put("Nachname", URLEncoder.encode(lastNameET.getText().toString(), "ISO-8859-1"));
                values.put("Firma", URLEncoder.encode(companyET.getText().toString(), "ISO-8859-1"));

                // The keyboard is hidden before the request so the progress dialog and results are
                // not covered.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                startSearchWithValues(values);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else{
            try {
                values.put("Nachname", URLEncoder.encode("%", "ISO-8859-1"));
                values.put("Firma", URLEncoder.encode("", "ISO-8859-1"));

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                startSearchWithValues(values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void startSearchWithValues(Map<String, String> values) {
        SearchPersonAsyncTask task = new SearchPersonAsyncTask(getContext(), R.string.searching_person);
        // The map becomes a parameter string, which doInBackground appends to the URL after "?".
        task.execute(settings.getURL() + "wss_perssuche.asp", ConnectionHelper.hashMapToPostParams(values));
    }

    /**
     * Allows one or more ASCII letters, digits, umlauts or ß. For example, "Meyer-Schmidt" fails
     * because of the hyphen, and so does any text with a space.
     */
    public boolean isValidSearch(String param) {
        if(param.equals(""))
            return true;
        else
            return param.matches("^[a-zA-Z0-9üöäÄÖÜß]+$");

    }

    /*
     * Helper Classes
     */

    public class PersonViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTV;
        public TextView companyTV;

        public PersonViewHolder(View itemView) {
            super(itemView);

            nameTV = (TextView) itemView.findViewById(R.id.search_person_name);
            companyTV = (TextView) itemView.findViewById(R.id.search_person_company);
        }
    }

    private class SearchAdapter extends RecyclerView.Adapter<PersonViewHolder> implements View.OnClickListener {

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The listener is attached once per created view rather than on each bind, because the
            // position is looked up only when the row is clicked.
            View inflatedView = LayoutInflater.from(mView.getContext()).inflate(R.layout.person_list_item, parent, false);
            inflatedView.setOnClickListener(this);
            return new PersonViewHolder(inflatedView);
        }

        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position) {
            Person p = foundPersons.get(position);
            holder.nameTV.setText(p.getFirstName() + " " + p.getLastName());
            holder.companyTV.setText(p.getCompany());
        }

        @Override
        public int getItemCount() {
            return foundPersons.size();
        }

        @Override
        public void onClick(View v) {
            // Maps the clicked row view to its current position in foundPersons.
            int position = searchResultContainer.getChildLayoutPosition(v);
            String personId = foundPersons.get(position).getPersonId();

            Intent intent = new Intent(getActivity(), PersonOverviewActivity.class);
            intent.putExtra("de.quaviren.sic.PERSON_ID", personId);
            Log.w("SearchFragment", "Activity Started with PersonId: " + personId);
            startActivity(intent);
        }
    }

    /*
     * AsyncTasks
     */

    public class SearchPersonAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;

        public SearchPersonAsyncTask(Context ctx, int stringResourceId) {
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
                // params[0] is the page URL and params[1] the encoded query string from
                // startSearchWithValues.
                String urlString = params[0]  + "?" + params[1]; // URL to call
                Log.w("Search function", urlString);
                URL url = new URL(urlString);
                String response = "";
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5 * 1000);
                // The stored cookies are joined with ";" into one header, the same way as in the
                // overview request.
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", SettingsHandler.getInstance(getContext()).getCookieManager().getCookieStore().getCookies()));
                urlConnection.connect();

                // Only status 200 fills the body. Every other status returns an empty string, and
                // 404 additionally calls handleError.
                if(urlConnection.getResponseCode() == 200) {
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
            // Reached only after an exception; the empty string fails JSON parsing in
            // onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            // Cleared first, so an empty array or an unparsable body leaves an empty list; the
            // card keeps whatever visibility it had before.
            foundPersons.clear();

            try {
                // The body must be an object holding the array "Personen", and every entry needs
                // all four keys read below.
                JSONArray persons = (new JSONObject(s)).getJSONArray("Personen");

                if (persons.length() > 0) {
                    for (int position = 0; position < persons.length(); position++) {
                        JSONObject currentPerson = persons.getJSONObject(position);

                        foundPersons.add(new Person(
                                currentPerson.getString("PersonId"),
                                currentPerson.getString("Vorname"),
                                currentPerson.getString("Nachname"),
                                currentPerson.getString("Firma")));
                    }

                    // Queued on the view, so the card is revealed after onPostExecute returns.
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            mView.findViewById(R.id.result_card).setVisibility(View.VISIBLE);
                        }
                    });


                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure alike, so the list always matches foundPersons
                // after a search.
                searchResultContainer.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dialog.hide();
        }
    }

    /*
     * LISTENER implementations
     */

    @Override
    public void onClick(View v) {
        // Runs the search for the search button, the only view this listener is set on.
        initSearch();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both key down and key up of Enter reach here; one press starts one search. Other keys
        // are not consumed, so typed characters reach the fields.
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                initSearch();
            return true;
        }
        return false;
    }
}
