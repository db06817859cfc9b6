/*
 * Fetches the store's country list with Retrofit using the saved bearer token, shows each
 * country's English name, and returns the tapped country to the caller. getCountryData builds the
 * client, shows a blocking progress dialog and enqueues the request. Its callback dismisses the
 * dialog, turns each JSON object into a CountryModel, fills the list and wires up the row click. A
 * click stores the country id and English name in "appPreferences" and sets result code 3. The
 * result carries the id, the name and, when present, the region array as a JSON string, then the
 * screen finishes. GetCountry is an AsyncTask that reads the same endpoint and parses it with
 * org.json.
 */
package com.pelvatec.magecustapp.shipping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;
import com.pelvatec.magecustapp.utility.RequestManger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SelectCountry extends AppCompatActivity {

    ListView categoryListView;
    List<CountryModel> countryListFromJson;
    ImageButton back;
    String cartId;
    ProgressDialog progressDialog;
    String token;
    String countryid;
    private ProgressDialog pDialog;
    private String tag_json_obj = "jobj_req1";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private CountryMessageAdapter dataAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.selectcountry);

        // The dialog cannot be dismissed by the user, so it stays up until one of the Retrofit
        // callbacks closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        getSupportActionBar().hide();

        prefs = getSharedPreferences(
                "appPreferences", MODE_PRIVATE);
        cartId = prefs.getString("cart", "");
        token = prefs.getString("token", "");
        // Here the stored country id only decides whether the back arrow is visible.
        countryid = prefs.getString("countryid", "");


        categoryListView = (ListView) findViewById(R.id.categoryListView);
        back = (ImageButton) findViewById(R.id.back);
        countryListFromJson = new ArrayList<CountryModel>();

        // Unlike the city picker, back is never blocked here; the arrow is only hidden on a first
        // visit.
        if (!TextUtils.isEmpty(countryid)){
            back.setVisibility(View.VISIBLE);
        }

        // When offline, no request is made and the list stays empty. Nothing on this screen
        // retries, so the user has to leave and reopen it.
        if (!RequestManger.isConnectedToInternet(this)) {
            Toast.makeText(this, "Please check Internet Connection", Toast.LENGTH_LONG).show();
        }else{
            getCountryData();
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The slide animation is set right after super.onBackPressed() finishes the activity,
        // which is when overridePendingTransition takes effect for that exit.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    public void getCountryData() {
        // These entries go to ApiClient as request headers. If no token was stored, the header is
        // just "bearer " with nothing after it.
        Map<String, String> param = new HashMap<String, String>();
        param.put("Content-Type", "application/json");
        param.put("Authorization", "bearer " + token);

        // A new client is built on every call, with the headers of that moment.
        ApiInterface controller = ApiClient.getClient(param, "https://shop.example/rest/V1/").create(ApiInterface.class);
        progressDialog.show();
        final Call<JsonArray> call = controller.getCountry();
        retrofit2.Callback<JsonArray> callback = new retrofit2.Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> responseD) {
                // The dialog is touched only while the activity is not finishing, since its window
                // may already be going away.
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                try {
                    // Retrofit gives a null body for an unsuccessful HTTP status. The size() call
                    // then throws and ends in the catch below, which shows the retry toast.
                    JsonArray response = responseD.body();

                    // An empty array leaves the list blank with no click handling.
                    if(response.size() > 0) {
                        for (int i = 0; i < response.size(); i++) {
                            JsonObject feedObj = response.get(i).getAsJsonObject();
                            CountryModel item = new CountryModel();
                            // id and both abbreviations are required. A missing key makes get()
                            // return null and throws. Items parsed before that stay in
                            // countryListFromJson, but the adapter is never set, so nothing is
                            // shown.
                            item.setId(feedObj.get("id").getAsString());
                            item.setTwo_letter_abbreviation(feedObj.get("two_letter_abbreviation").getAsString());
                            item.setThree_letter_abbreviation(feedObj.get("three_letter_abbreviation").getAsString());

                            // Either name may be JSON null; the field is then left unset. An
                            // absent key, however, throws like a missing id.
                            if (!feedObj.get("full_name_english").isJsonNull()) {
                                item.setFull_name_english(feedObj.get("full_name_english").getAsString());
                            }
                            if (!feedObj.get("full_name_locale").isJsonNull()) {
                                item.setFull_name_locale(feedObj.get("full_name_locale").getAsString());
                            }

                            // available_regions is optional, and a country without it keeps null
                            // regions.
                            if (feedObj.has("available_regions")) {
                                item.setAvailable_regions(feedObj.get("available_regions").getAsJsonArray());
                            }
                            countryListFromJson.add(item);
                        }
                        // The adapter copies the parsed list, so it shows exactly the countries
                        // read in this response.
                        dataAdapter = new CountryMessageAdapter(SelectCountry.this, R.layout.snippet1, countryListFromJson);
                        dataAdapter.notifyDataSetChanged();
                        categoryListView.setAdapter(dataAdapter);
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CountryModel country = (CountryModel) parent.getItemAtPosition(position);
                                editor = prefs.edit();
                                editor.putString("countryid", country.getId());
                                // If the English name was JSON null, a null value is stored and
                                // returned here.
                                editor.putString("countryName", country.getFull_name_english());
                                editor.commit();

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("ID", country.getId());
                                returnIntent.putExtra("COUNTRYNAME", country.getFull_name_english());
                                // Regions are attached only when the array exists and is
                                // non-empty, so a caller reading "CITYNAME" must handle the extra
                                // being absent.
                                if (country.available_regions != null) {
                                    if (country.getAvailable_regions().size() > 0) {
                                        JsonArray itemregionsList = country.getAvailable_regions();
                                        returnIntent.putExtra("CITYNAME", itemregionsList.toString());
                                    }
                                }
                                // Result code 3 marks a country pick, as opposed to 2 from
                                // SelectCity.
                                setResult(3, returnIntent);
                                finish();
                            }
                        });
                    }
                }
                catch (Exception ex){
                    // Any parsing or runtime failure in this callback, including a null body,
                    // lands here. It gets the same toast as a network failure.
                    ex.printStackTrace();
                    Toast.makeText(SelectCountry.this, "Please try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(SelectCountry.this, "Please try again.", Toast.LENGTH_LONG).show();
            }
        };
        // enqueue runs the request off the main thread, and Retrofit on Android delivers both
        // callbacks on the main thread, so they can touch views directly.
        call.enqueue(callback);
    }

    /**
     * Runs the country request through RequestManger on a background thread and returns the raw
     * response text. onPostExecute then parses that text with org.json. It has its own progress
     * dialog, separate from the activity's.
     */
    class GetCountry extends AsyncTask<String, Void, String> implements RequestManger.Constantas {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SelectCountry.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Any request error leaves this as an empty string. new JSONArray("") then throws in
            // onPostExecute, which shows the retry toast.
            String response = "";
            try {

                Map<String, String> param = new HashMap<String, String>();
                param.put("Content-Type", "application/json");
                param.put("Authorization", "bearer YOUR_ACCESS_TOKEN");

                String url = "directory/countries";
                response = RequestManger.getHttpRequestWithHeader(param, "https://shop.example/rest/V1/" + url);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // getString throws on any missing key, including both names. So here a country
                // without full_name_english or full_name_locale aborts the whole list, unlike the
                // Retrofit path.
                JSONArray response =  new JSONArray(result);

                if(response.length() > 0) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject feedObj = (JSONObject) response.get(i);
                        CountryModel item = new CountryModel();
                        item.setId(feedObj.getString("id"));
                        item.setTwo_letter_abbreviation(feedObj.getString("two_letter_abbreviation"));
                        item.setThree_letter_abbreviation(feedObj.getString("three_letter_abbreviation"));
                        item.setFull_name_english(feedObj.getString("full_name_english"));
                        item.setFull_name_locale(feedObj.getString("full_name_locale"));

                        if (feedObj.has("available_regions")) {
                        }
                        countryListFromJson.add(item);
                    }

                    dataAdapter = new CountryMessageAdapter(SelectCountry.this, R.layout.snippet1, countryListFromJson);
                    dataAdapter.notifyDataSetChanged();
                    categoryListView.setAdapter(dataAdapter);
                    categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            CountryModel country = (CountryModel) parent.getItemAtPosition(position);
                            editor = prefs.edit();
                            editor.putString("countryid",country.getId());
                            editor.putString("countryName",country.getFull_name_english());
                            editor.commit();

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("ID",country.getId());
                            returnIntent.putExtra("COUNTRYNAME",country.getFull_name_english());
                            if (country.available_regions != null ){
                            }
                            setResult(3,returnIntent);
                            finish();
                        }
                    });
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                Toast.makeText(SelectCountry.this, "Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Draws each country as one text row, using the same row layout as the city picker.
     */
    private class CountryMessageAdapter extends ArrayAdapter<CountryModel> {
        private List<CountryModel> countryList = new ArrayList<CountryModel>();
        private List<CountryModel> originalList;

        public CountryMessageAdapter(Context context, int textViewResourceId, List<CountryModel> countryList) {
            super(context, textViewResourceId, countryList);
            this.countryList.addAll(countryList);
            this.originalList = new ArrayList<CountryModel>();
            this.originalList.addAll(countryList);
        }

        private class ViewHolder {
            TextView date,name,time;

        }

        @Override
        public int getCount() {
            // The row count comes from the adapter's own copy of the list.
            return countryList.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));

            final ViewHolder holder;
            // A recycled row reuses the ViewHolder from its tag; a new row is inflated and tagged
            // once.
            if (convertView == null) {
                LayoutInflater vi =
                        (LayoutInflater) getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.select_country_row, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            CountryModel country = countryList.get(position);
            // A country whose English name was JSON null has no name set, and its row shows as
            // blank text.
            holder.name.setText(country.getFull_name_english());

            return convertView;

        }
    }
}
