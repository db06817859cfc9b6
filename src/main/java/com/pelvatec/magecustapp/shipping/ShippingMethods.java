/*
 * Shows the shipping methods passed in as a JSON array string and sends the chosen one to the
 * store with the address. onCreate reads the cart id and currency symbol from preferences and
 * parses SHIPPING into a list of JsonObjects. It then shows them through MethodAdapter, one row
 * each. A tap takes that row's method_code and carrier_code and calls addShippingInformation. That
 * method uses the SHIPPINGDATA address as both the shipping and the billing address and posts it
 * for the stored cart. On a 200 answer it opens GuestShippingPayment with the store's answer, the
 * address and both codes.
 */
package com.pelvatec.magecustapp.shipping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the shipping methods estimated for the cart (SHIPPING). Picking one posts the address
 * (SHIPPINGDATA) with that method and opens GuestShippingPayment with the store's answer.
 */
public class ShippingMethods extends AppCompatActivity {
    ListView methodList;
    List<JsonObject> methods;
    ImageButton back;
    SharedPreferences prefs;
    /**
     * shipData is the address as a raw JSON string; it is parsed again on each tap, so every
     * request builds its own object.
     */
    String cartId, currency_symbol, shipData;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_methods);
        getSupportActionBar().hide();

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        // Back cannot close the dialog; only the request callbacks dismiss it.
        pDialog.setCancelable(false);
        prefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
        currency_symbol = prefs.getString("currencysymbol", "");
        cartId = prefs.getString("cart", "");
        methodList = findViewById(R.id.methodList);
        back = findViewById(R.id.back);
        methods = new ArrayList<>();

        // Both extras are required: SHIPPING must be a JSON array of objects and SHIPPINGDATA a
        // JSON object, or parsing throws.
        Bundle extras = getIntent().getExtras();
        shipData = extras.getString("SHIPPINGDATA");
        for (JsonElement method : new JsonParser().parse(extras.getString("SHIPPING")).getAsJsonArray()) {
            methods.add(method.getAsJsonObject());
        }
        // The adapter holds the same list, so row positions match the parsed array order.
        methodList.setAdapter(new MethodAdapter(this, methods));
        methodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter's items are the parsed JsonObjects; a row
                // lacking either code makes getAsString fail on null.
                JsonObject method = (JsonObject) parent.getItemAtPosition(position);
                addShippingInformation(method.get("method_code").getAsString(), method.get("carrier_code").getAsString());
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    public void addShippingInformation(final String methodCode, final String carrierCode) {
        // The same address object goes under both keys, so the billing address always equals the
        // shipping one. Example body:
        // {"addressInformation":{"shipping_address":A,"billing_address":A,"shipping_carrier_code":"c1","shipping_method_code":"m1"}}.
        JsonObject address = new JsonParser().parse(shipData).getAsJsonObject();
        JsonObject information = new JsonObject();
        information.add("shipping_address", address);
        information.add("billing_address", address);
        information.addProperty("shipping_carrier_code", carrierCode);
        information.addProperty("shipping_method_code", methodCode);
        JsonObject param = new JsonObject();
        param.add("addressInformation", information);

        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        // A new client per request; ApiClient.storeUrl swaps in the saved store's scheme, host and
        // port.
        ApiInterface controller = ApiClient.getClient(map, "https://shop.example/rest/V1/").create(ApiInterface.class);
        pDialog.show();
        Call<JsonObject> call = controller.addShippingInformation(param, cartId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The dialog is closed before the result is examined, so it also goes away on
                // errors.
                if (!isFinishing() && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                try {
                    if (response.code() == 200) {
                        Intent intent = new Intent(ShippingMethods.this, GuestShippingPayment.class);
                        // toString serializes the answer back to JSON text for the next screen; a
                        // null body on 200 ends in the catch, and nothing opens.
                        intent.putExtra("PAYMENTDATA", response.body().toString());
                        // Address and codes are passed on unchanged alongside the store's answer.
                        intent.putExtra("SHIPADDRESS", shipData);
                        intent.putExtra("SHIPPINGMETHODCODE", methodCode);
                        intent.putExtra("SHIPPINGCARRIERCODE", carrierCode);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    } else {
                        // The store's "message" is shown as-is; parse failures fall to the catch
                        // and are only printed.
                        JsonObject responseData = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Toast.makeText(ShippingMethods.this, responseData.get("message").getAsString(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * One row per method: carrier and method titles, then the symbol and amount.
     */
    private class MethodAdapter extends ArrayAdapter<JsonObject> {

        /**
         * Reuses the country row layout; its TextView with id text carries the whole line.
         */
        MethodAdapter(Context context, List<JsonObject> methods) {
            super(context, R.layout.select_country_row, methods);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a new one is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_country_row, parent, false);
            }
            // With carrier_title "Post", method_title "Standard", symbol "$" and amount 5, the row
            // reads "Post - Standard: $ 5".
            JsonObject method = getItem(position);
            ((TextView) convertView.findViewById(R.id.text)).setText(method.get("carrier_title").getAsString() + " - "
                    + method.get("method_title").getAsString() + ": " + currency_symbol + " " + method.get("amount").getAsString());
            return convertView;
        }
    }
}
