/*
 * Shows a list of cities parsed from a JSON array string that the launching intent passes under
 * "CITYDATA", and hands the tapped city back to the caller. Tapping a row stores its id under
 * "cityid" in the "appPreferences" shared preferences. It then sets result code 2 with the id,
 * name and code as extras and finishes. The on-screen back arrow and the system back key both go
 * through onBackPressed. That path lets the user out only if a city id was already stored when the
 * screen opened.
 */
package com.pelvatec.magecustapp.shipping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.pelvatec.magecustapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCity extends AppCompatActivity {

    ListView categoryListView;
    List<CityModel> citymodellist;
    ImageButton back;
    String cityid;
    String countryid;
    String cartId,token;
    private ProgressDialog pDialog;
    private String tag_json_obj = "jobj_req1";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private MyCustomMessageAdapter dataAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.selectcity);

        getSupportActionBar().hide();

        prefs = getSharedPreferences(
                "appPreferences", MODE_PRIVATE);
        token = prefs.getString("token", "");
        countryid = prefs.getString("countryid", "");
        // This value is read only once, at start. Choosing a city writes it to prefs, so the
        // picker can be left on any later visit.
        cityid = prefs.getString("cityid", "");


        categoryListView = (ListView) findViewById(R.id.categoryListView);
        back = (ImageButton) findViewById(R.id.back);
        citymodellist = new ArrayList<CityModel>();

        // The arrow is shown only for a returning user. On a first visit onBackPressed would
        // ignore it anyway, so it stays hidden.
        if (!TextUtils.isEmpty(cityid)){
            back.setVisibility(View.VISIBLE);
        }

        // With no extras the list stays empty, no click listener is set, and only the back path
        // remains.
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            String data = bd.getString("CITYDATA");
            try {
                // Each element must be an object with string keys id, code and name. A missing key
                // throws JSONException, and the picker closes with no result, since nothing in it
                // could be picked.
                JSONArray response =  new JSONArray(data);
                // An empty array also leaves the screen with no rows and no click handling. Unlike
                // a parse error, it does not close the screen.
                if(response.length() > 0) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject feedObj = (JSONObject) response.get(i);
                        CityModel item = new CityModel();
                        item.setId(feedObj.getString("id"));
                        item.setCode(feedObj.getString("code"));
                        item.setName(feedObj.getString("name"));
                        citymodellist.add(item);
                    }

                    // The adapter copies citymodellist into its own list at construction, so items
                    // added to citymodellist afterwards would not be drawn.
                    dataAdapter = new MyCustomMessageAdapter(this, R.layout.snippet1, citymodellist);
                    dataAdapter.notifyDataSetChanged();
                    categoryListView.setAdapter(dataAdapter);
                    categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // getItemAtPosition reads the list handed to the ArrayAdapter
                            // superclass. It holds the same items in the same order as the
                            // adapter's copy, so the row tapped and the city returned match.
                            CityModel city = (CityModel) parent.getItemAtPosition(position);
                            editor = prefs.edit();
                            editor.putString("cityid", city.getId());
                            // commit writes synchronously, so the id is on disk before finish()
                            // and the next launch of this screen sees it.
                            editor.commit();

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("ID",city.getId());
                            returnIntent.putExtra("CITYNAME",city.getName());
                            returnIntent.putExtra("CODE",city.getCode());
                            // A custom result code of 2 is used instead of RESULT_OK, so the
                            // caller has to test for 2.
                            setResult(2,returnIntent);

                            finish();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
            }
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    // Leaving is only allowed once a city has been stored
    @Override
    public void onBackPressed() {
        // cityid is the value read in onCreate, and picking a city during this visit does not
        // update it. A first-time user therefore leaves only through the finish() in the row
        // click.
        if (!TextUtils.isEmpty(cityid)) {
            super.onBackPressed();
        }
    }


    private void hideProgressDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Draws each city as one text row. The row layout is inflated directly, ignoring the layout id
     * passed to the constructor.
     */
    private class MyCustomMessageAdapter extends ArrayAdapter<CityModel> {
        private List<CityModel> cityList = new ArrayList<CityModel>();
        private List<CityModel> originalList;

        public MyCustomMessageAdapter(Context context, int textViewResourceId, List<CityModel> cityList) {
            super(context, textViewResourceId, cityList);
            this.cityList.addAll(cityList);
            this.originalList = new ArrayList<CityModel>();
            this.originalList.addAll(cityList);
        }

        private class ViewHolder {
            TextView date,name,time;

        }

        @Override
        public int getCount() {
            // The row count comes from the adapter's own copy, not from the superclass list.
            return cityList.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));

            final ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, which saves a findViewById
            // call per bind. A new row is inflated and tagged once.
            if (convertView == null) {
                LayoutInflater vi =
                        (LayoutInflater) getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated without a parent, so the ListView assigns default layout
                // params when it attaches the row.
                convertView = vi.inflate(R.layout.select_country_row, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            CityModel city = cityList.get(position);
            holder.name.setText(city.getName());

            return convertView;

        }
    }
}
