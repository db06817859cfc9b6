/*
 * Collects a guest's shipping address, checks it, and sends it to the store's REST API to get the
 * shipping methods for the cart. Name and email are prefilled from the "appPreferences" store,
 * which also holds the cart id. Country and region are chosen in two child activities, and their
 * results fill the country id and region fields that the submit step reads. On submit each field
 * is validated in turn; addShippingAddress then posts the address with Retrofit and, on success,
 * opens ShippingMethods with the returned array and the address sent. The inner AsyncTask builds
 * the same body and posts it to the guest cart's estimate-shipping-methods path with
 * RequestManger, then opens the same screen.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;
import com.pelvatec.magecustapp.utility.RequestManger;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuestShippingAddress extends AppCompatActivity {
    EditText address;
    TextView country;
    TextView state;
    EditText city;
    EditText email;
    private ProgressDialog pDialog;
    String cartId;
    String token;
    EditText lname, fname, mobile, zip;
    ImageButton back;
    TextView next;
    String userEmail;
    String userFirstname;
    String userLastname;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    String currency_symbol;
    private String tag_json_obj = "jobj_req1";
    /**
     * The region fields start empty and 0, and change only when a region is picked or a country
     * without regions is chosen. Whatever they hold at submit time is sent as is.
     */
    String regionCode = "";
    String regionName = "";
    /**
     * Address body built by the AsyncTask in doInBackground and read again in its onPostExecute to
     * pass on.
     */
    JSONObject object;
    /**
     * Country id returned by the country picker; stays empty until a pick comes back.
     */
    String countryId = "";
    JSONArray data;
    /**
     * Region list as returned by the country picker and forwarded unchanged to the state picker;
     * null until a country with regions is chosen.
     */
    String cityData;
    int regionId = 0;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address);

        getSupportActionBar().hide();
        pDialog = new ProgressDialog(GuestShippingAddress.this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        // The cart id and profile values are read once, when the screen is created.
        prefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        currency_symbol = prefs.getString("currencysymbol", "");

        token = prefs.getString("token", "");
        cartId = prefs.getString("cart", "");
        userEmail = prefs.getString("email", "");
        userFirstname = prefs.getString("fname", "");
        userLastname = prefs.getString("lname", "");
        back = (ImageButton) findViewById(R.id.back);
        email = (EditText) findViewById(R.id.email);
        fname = (EditText) findViewById(R.id.fname);
        lname = (EditText) findViewById(R.id.lname);
        address = (EditText) findViewById(R.id.address);
        city = (EditText) findViewById(R.id.city);
        state = (TextView) findViewById(R.id.state);
        zip = (EditText) findViewById(R.id.zip);
        country = (TextView) findViewById(R.id.country);
        mobile = (EditText) findViewById(R.id.mobile);
        next = (TextView) findViewById(R.id.next);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Prefills from the stored profile; a missing key gives an empty string and a blank field.
        email.setText(userEmail);
        fname.setText(userFirstname);
        lname.setText(userLastname);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These locals shadow the fields of the same names, so the stored profile values
                // are left as they were.
                String userEmail = email.getText().toString();
                String userLastname = lname.getText().toString();
                String userFirstname = fname.getText().toString();
                String userAddress = address.getText().toString();
                String userState = state.getText().toString();
                String userCity = city.getText().toString();
                String userZip = zip.getText().toString();
                String userCountry = country.getText().toString();
                String userMobile = mobile.getText().toString();

                // Checks run in this order and only the first failure is shown, so the user sees
                // one problem at a time.
                if (TextUtils.isEmpty(userEmail)) {
                    Toast.makeText(GuestShippingAddress.this, "UserEmail is required", Toast.LENGTH_SHORT).show();
                } else if (!isValidEmail(userEmail)) {
                    Toast.makeText(GuestShippingAddress.this, "Enter Proper Email", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(userFirstname)) {
                    Toast.makeText(GuestShippingAddress.this, "FirstName is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(userLastname)) {
                    Toast.makeText(GuestShippingAddress.this, "LastName is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(userAddress)) {
                    Toast.makeText(GuestShippingAddress.this, "Address is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(userCity)) {
                    Toast.makeText(GuestShippingAddress.this, "City is required", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(userState)) {
                    Toast.makeText(GuestShippingAddress.this, "State is required", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(userZip)) {
                    Toast.makeText(GuestShippingAddress.this, "Zip is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(userCountry)) {
                    Toast.makeText(GuestShippingAddress.this, "Country is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(userMobile)) {
                    Toast.makeText(GuestShippingAddress.this, "Mobile is required", Toast.LENGTH_SHORT).show();
                } else if (!(userMobile.trim().length() == 10)) {
                    Toast.makeText(GuestShippingAddress.this, "Enter Proper Mobile Number", Toast.LENGTH_SHORT).show();

                } else {

                    // The request is only attempted when a connection is reported; otherwise
                    // nothing is sent.
                    if (!RequestManger.isConnectedToInternet(GuestShippingAddress.this)) {
                        Toast.makeText(GuestShippingAddress.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
                    } else {
                        addShippingAddress(cartId, userZip, userCity, userFirstname, userLastname, userAddress, userEmail, userMobile);
                    }

                }
            }
        });


        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GuestShippingAddress.this, SelectCountry.class);
                // Request code 3 is matched in onActivityResult to read the chosen country.
                startActivityForResult(intent, 3);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            }
        });

        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GuestShippingAddress.this, SelectCity.class);
                // Passes the region list from the last country pick; null if no country with
                // regions has been picked yet.
                intent.putExtra("CITYDATA", cityData);
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
    }

    //Email Validation
    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void hideProgressDialog() {
        try {
            // Hides, then dismisses; any exception here is swallowed.
            if (pDialog.isShowing())
                pDialog.hide();
            pDialog.dismiss();
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. If the picker returns no intent, data is null, the call
        // throws, and the catch leaves the previous country in place.
        if (requestCode == 3) {
            try {
                countryId = data.getStringExtra("ID");
                String countryName = data.getStringExtra("COUNTRYNAME");
                if (data.hasExtra("CITYNAME")) {
                    // Clearing the text makes the State check fail on submit until a region is
                    // picked from the new list.
                    state.setVisibility(View.VISIBLE);
                    state.setText("");
                    cityData = data.getStringExtra("CITYNAME");
                } else {
                    // A space rather than "", so the hidden field still passes the empty check on
                    // submit. The old country's region is dropped, so none is sent with this one.
                    state.setText(" ");
                    state.setVisibility(View.GONE);
                    regionId = 0;
                    regionName = "";
                    regionCode = "";
                }
                country.setText(countryName);

            } catch (Exception ex) {

            }
        }


        // Request code 2 carries the region picked from the list passed in via CITYDATA.
        if (requestCode == 2) {
            try {
                // The ID arrives as a string. A non-numeric value throws before the name and code
                // are read, so all three keep their previous values.
                regionId = Integer.parseInt(data.getStringExtra("ID"));
                regionName = data.getStringExtra("CITYNAME");
                regionCode = data.getStringExtra("CODE");
                state.setText(regionName);

            } catch (Exception ex) {

            }

        }

    }


    public void addShippingAddress(String cartId, String userZip, String userCity, String userFirstname,
                                   String userLastname, String userAddress, String userEmail,
                                   String userMobile) {

        // This local shadows the object field and is captured by the callback below, which passes
        // it on as SHIPPINGDATA.
        JsonObject object = new JsonObject();
        JsonObject param = new JsonObject();
        JsonArray arr = new JsonArray();
        // Street is sent as two lines: the typed address and an empty second line.
        arr.add(userAddress);
        arr.add("");

        try {
            object.addProperty("region", regionName);
            // regionId goes as a string here, e.g. 0 becomes "0".
            object.addProperty("regionId", String.valueOf(regionId));
            object.addProperty("regionCode", regionCode);
            object.addProperty("countryId", countryId);
            object.add("street", arr);
            object.addProperty("telephone", userMobile);
            object.addProperty("postcode", userZip);
            object.addProperty("city", userCity);
            object.addProperty("firstname", userFirstname);
            object.addProperty("lastname", userLastname);
            object.addProperty("email", userEmail);
            param.add("address", object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("Authorization", "bearer YOUR_API_TOKEN");
        // The header map and base URL are handed to ApiClient to build the Retrofit service.
        ApiInterface controller = ApiClient.getClient(map, "https://shop-app.example/rest/V1/").create(ApiInterface.class);

        // Shown before enqueue and dismissed in both callbacks.
        pDialog.show();
        Call<JsonArray> call = controller.addShippingAddress(param, cartId);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // The dialog is left alone once the activity is finishing.
                if (!isFinishing()) {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
                try {
                    // On a non-2xx response the body is null, and the server's "message" is shown.
                    JsonArray responseD = response.body();
                    if (responseD == null) {
                        // If the error body is not a JSON object with a "message", the exception
                        // is caught below and printed. The user then sees only the closed dialog.
                        JsonObject responseData = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Toast.makeText(GuestShippingAddress.this, responseData.get("message").getAsString(), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(GuestShippingAddress.this, ShippingMethods.class);
                    // The next screen gets both the returned methods and the exact address body
                    // that was sent.
                    intent.putExtra("SHIPPING", responseD.toString());
                    intent.putExtra("SHIPPINGDATA", object.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (!isFinishing()) {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
                // Any failure reported here gets this message, whatever its cause.
                Toast.makeText(GuestShippingAddress.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Runs the same request on a background thread with RequestManger. Parameters come in the
     * order of addShippingAddress: cart id, zip, city, first name, last name, address, email,
     * mobile.
     */
    class AddGuestCartShippingAddress extends AsyncTask<String, Void, String> implements RequestManger.Constantas {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A separate dialog from pDialog, owned and dismissed by this task.
            progressDialog = new ProgressDialog(GuestShippingAddress.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";

            try {
                // Strips double quotes from the cart id before it goes into the URL path, e.g.
                // "\"abc\"" becomes abc.
                String cId = params[0].replace("\"", "");
                // Assigned to the field so onPostExecute can pass the same body on.
                object = new JSONObject();
                JSONObject param = new JSONObject();
                JSONArray arr = new JSONArray();
                arr.put(params[5]);
                arr.put("");

                object.put("region", regionName);
                // regionId goes as a number here, unlike the string sent by addShippingAddress.
                object.put("regionId", regionId);
                object.put("regionCode", regionCode);
                object.put("countryId", countryId);
                object.put("street", arr);
                object.put("telephone", params[7]);
                object.put("postcode", params[1]);
                object.put("city", params[2]);
                object.put("firstname", params[3]);
                object.put("lastname", params[4]);
                object.put("email", params[6]);
                param.put("address", object);
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json;charset=utf-8");
                map.put("Authorization", "bearer YOUR_API_TOKEN");
                String url = "guest-carts/" + cId + "/estimate-shipping-methods";
                response = RequestManger.postHttpRequestWithHeader(param, map, "https://shop-app.example/rest/V1/" + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Stays empty if building or posting the request throws.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // An empty or non-array result throws and is printed, so no next screen opens.
                JSONArray response = new JSONArray(result);
                Intent intent = new Intent(GuestShippingAddress.this, ShippingMethods.class);
                intent.putExtra("SHIPPING", response.toString());
                intent.putExtra("SHIPPINGDATA", object.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
