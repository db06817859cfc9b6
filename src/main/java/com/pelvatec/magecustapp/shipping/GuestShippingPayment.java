/*
 * Shows the guest checkout review screen and submits the payment step. onCreate parses two JSON
 * strings from the launching Intent: one with payment methods and totals, one with the shipping
 * address. It fills the address, totals and item views from them and lists the payment methods
 * with checkboxes, only one of which can be checked. Checking a method writes the shared
 * paymentMode field, and the next button is shown only for the "checkmo" code. Tapping next posts
 * shipData, userEmail and paymentMode through Retrofit; on HTTP 200 the stored cart id is dropped
 * and OrderSuccess opens with the response body as the order id. GuestPlaceOrderCall builds the
 * same body and posts it through RequestManger on a background thread.
 */
package com.pelvatec.magecustapp.shipping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;
import com.pelvatec.magecustapp.utility.Helper;
import com.pelvatec.magecustapp.utility.RequestManger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GuestShippingPayment extends AppCompatActivity {
    ListView productList;
    List<ProductPlaceOrder> productListData;
    /**
     * Raw shipping-address JSON from the SHIPADDRESS extra; it is parsed again as billingAddress
     * when the payment body is built, so it must still be valid JSON when next is tapped.
     */
    String shipData;
    TextView dicountApplied, name, method, streetAddress, address, country, mobileNumber, subTotal, shippingAmount, grandTotal;
    ImageButton back;
    SharedPreferences prefs;
    /**
     * cartId and token come from preferences; userEmail comes from the shipping JSON and is both
     * sent with the payment and forwarded to OrderSuccess.
     */
    String cartId, token, currency_symbol, userCity, userLastname, userFirstname, userMobile, userZip,userEmail;
    JSONArray streetAddr;
    private ProgressDialog pDialog;
    TextView next;
    /**
     * Code of the last checked payment method, written by PaymentModeAdapter's checkbox listener
     * and read into the request body; null until a method is checked, and unchecking hides next
     * without resetting it.
     */
    String paymentMode;
    List<PaymentModel> paymentModelList;
    PaymentModeAdapter dataAdapter;
    ListView payType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_shipping_payment);
        getSupportActionBar().hide();

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);

        // OrderSuccess opens the same preferences file; the "cart" key read here is removed after
        // a successful payment call.
        prefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
        currency_symbol = prefs.getString("currencysymbol", "");
        cartId = prefs.getString("cart", "");
        token = prefs.getString("token", "");
        payType = findViewById(R.id.payType);
        name = findViewById(R.id.name);
        method = findViewById(R.id.method);
        streetAddress = findViewById(R.id.streetAddress);
        address = findViewById(R.id.address);
        country = findViewById(R.id.country);
        mobileNumber = findViewById(R.id.mobileNumber);
        subTotal = findViewById(R.id.subTotal);
        shippingAmount = findViewById(R.id.shippingAmount);
        grandTotal = findViewById(R.id.grandTotal);
        productList = findViewById(R.id.productList);
        next = findViewById(R.id.next);
        dicountApplied = findViewById(R.id.dicountApplied);
        productListData = new ArrayList<>();
        paymentModelList = new ArrayList<>();

        // Without extras nothing is parsed, so both lists stay empty and userEmail stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String data = extras.getString("PAYMENTDATA");
            shipData = extras.getString("SHIPADDRESS");
            String shipMethodCode = extras.getString("SHIPPINGMETHODCODE");
            String shipCarrierCode = extras.getString("SHIPPINGCARRIERCODE");
            Log.d("shipData", data + "\n" + shipData);
            // Any missing key or malformed JSON throws JSONException, which is only logged, so
            // views keep whatever was set before the failing step; for example, a shipping JSON
            // without "email" fills the payment list but leaves the name, address and totals
            // blank.
            try {
                JSONObject obj = new JSONObject(data);
                JSONObject shipObj = new JSONObject(shipData);
                JSONArray payment_methods = obj.getJSONArray("payment_methods");
                if (payment_methods.length() > 0) {
                    for (int i = 0; i < payment_methods.length(); i++) {
                        JSONObject feedObj = (JSONObject) payment_methods.get(i);
                        PaymentModel item = new PaymentModel();
                        item.setCode(feedObj.getString("code"));
                        item.setTitle(feedObj.getString("title"));
                        paymentModelList.add(item);
                    }
                    // The layout id passed here only reaches ArrayAdapter; getView inflates
                    // payment_row itself.
                    dataAdapter = new PaymentModeAdapter(GuestShippingPayment.this, R.layout.snippet1, paymentModelList);
                    // Notify the adapter that the data has changed.
                    dataAdapter.notifyDataSetChanged();
                    payType.setAdapter(dataAdapter);
                    Helper.getListViewSize(payType);
                    payType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            PaymentModel itemAtPosition = (PaymentModel) parent.getItemAtPosition(position);
                        }
                    });
                }

                userFirstname = shipObj.getString("firstname");
                userLastname = shipObj.getString("lastname");
                userCity = shipObj.getString("city");
                userMobile = shipObj.getString("telephone");
                userEmail = shipObj.getString("email");
                userZip = shipObj.getString("postcode");

                name.setText(userFirstname + " " + userLastname);
                // Shown as method code and carrier code joined by a slash.
                method.setText(shipMethodCode + "/" + shipCarrierCode);
                streetAddr = shipObj.getJSONArray("street");
                // Reads the first two street lines; an array with only one element throws here and
                // skips the country, phone, totals and items.
                streetAddress.setText(streetAddr.getString(0) + ", " + streetAddr.getString(1));
                address.setText(userCity + ", " + shipObj.getString("region") + " " + userZip);
                country.setText(shipObj.getString("countryId"));
                mobileNumber.setText(userMobile);
                JSONObject totals = obj.getJSONObject("totals");
                JSONArray response = totals.getJSONArray("items");
                // Totals are shown exactly as the server's strings, prefixed by the currency
                // symbol and a space, with no rounding or arithmetic; symbol "$" and "5" gives "$
                // 5".
                shippingAmount.setText(currency_symbol + " " + totals.getString("shipping_amount"));
                grandTotal.setText(currency_symbol + " " + totals.getString("grand_total"));
                subTotal.setText(currency_symbol + " " + totals.getString("subtotal"));
                dicountApplied.setText(currency_symbol + " " + totals.getString("discount_amount"));

                if (response.length() > 0) {
                    for (int i = 0; i < response.length(); i++) {
                        // row_total is stored on each item but the item adapter does not display
                        // it.
                        JSONObject feedObj = (JSONObject) response.get(i);
                        ProductPlaceOrder item = new ProductPlaceOrder();
                        item.setId(feedObj.getString("item_id"));
                        item.setName(feedObj.getString("name"));
                        item.setQty(feedObj.getString("qty"));
                        item.setPrice(feedObj.getString("price"));
                        item.setRow_total(feedObj.getString("row_total"));
                        productListData.add(item);
                    }
                    // The item list is made visible only when the totals contain at least one
                    // item.
                    productList.setVisibility(View.VISIBLE);
                    adapter = new MyCustomMessageAdapter(GuestShippingPayment.this, R.layout.checkout_row, productListData);
                    adapter.notifyDataSetChanged();
                    productList.setAdapter(adapter);
                    Helper.getListViewSize(productList);
                    productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ProductPlaceOrder itemAtPosition = (ProductPlaceOrder) parent.getItemAtPosition(position);

                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the payment with the quoted cart id from preferences and the email parsed
                // above.
                addPaymentInformation(cartId,userEmail);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide after the default back handling finishes the activity.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Payment-method list where at most one row is checked: selectedPosition holds that row, and
     * every bind re-applies it so recycled views don't keep a stale check state.
     */
    private class PaymentModeAdapter extends ArrayAdapter<PaymentModel> {

        /**
         * -1 means no method is selected.
         */
        private int selectedPosition = -1;
        /**
         * Copy taken at construction; getCount and getView read this copy, so later changes to the
         * list passed in are not seen.
         */
        private List<PaymentModel> paymentList = new ArrayList<PaymentModel>();
        private List<PaymentModel> originalList;

        public PaymentModeAdapter(Context context, int textViewResourceId,
                                  List<PaymentModel> paymentList) {
            super(context, textViewResourceId, paymentList);
            this.paymentList.addAll(paymentList);
            this.originalList  = new ArrayList<PaymentModel>();
            this.originalList.addAll(paymentList);

        }

        private class ViewHolder {
            TextView text2;
            TextView text3;
            TextView name;
            private CheckBox checkBox;
        }

        @Override
        public int getCount() {
            return paymentList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));
            final PaymentModeAdapter.ViewHolder holder;
            // Inflates payment_row only when no recycled view is offered, keeping its views in a
            // holder stored in the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.payment_row, null);
                holder = new PaymentModeAdapter.ViewHolder();
                holder.name = convertView.findViewById(R.id.text);
                holder.checkBox = convertView.findViewById(R.id.check);
                convertView.setTag(holder);
            } else {
                holder = (PaymentModeAdapter.ViewHolder) convertView.getTag();
            }
            holder.checkBox.setTag(position);
            final PaymentModel payment = paymentList.get(position);
            holder.name.setText(payment.getTitle());
            // Only the selected payment method stays checked
            if (position == selectedPosition) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            final PaymentModeAdapter.ViewHolder finalHolder = holder;
            // A new listener is set on every bind, replacing the one left by a previous position,
            // so the captured position and payment match the row now shown.
            holder.checkBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the checkbox has already toggled, so isChecked
                    // gives the new state: checking records the row and its code, and only
                    // "checkmo" (case ignored) shows next, while any other code shows a toast and
                    // hides it; unchecking clears the selection and hides next.
                    if (finalHolder.checkBox.isChecked()) {
                        selectedPosition = position;
                        paymentMode = payment.getCode();
                        if(!paymentMode.equalsIgnoreCase("checkmo")){
                            Toast.makeText(GuestShippingPayment.this," Currently this payment method is disable please select Check/Money                               Order" , Toast.LENGTH_SHORT).show();
                            next.setVisibility(View.GONE);
                        }else if(paymentMode.equalsIgnoreCase("checkmo")){
                            next.setVisibility(View.VISIBLE);
                        }else {
                            next.setVisibility(View.GONE);
                        }
                    }else {
                        selectedPosition = -1;
                        next.setVisibility(View.GONE);
                    }
                    // Redraws every row so the previously checked row is unchecked.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }

    /**
     * Renders each order item as a truncated name, a "QTY:" label and the unit price with the
     * currency symbol.
     */
    private class MyCustomMessageAdapter extends ArrayAdapter<ProductPlaceOrder> {

        /**
         * Copy of the item list taken at construction; getCount and getView use only this copy.
         */
        private List<ProductPlaceOrder> itemList = new ArrayList<ProductPlaceOrder>();
        private List<ProductPlaceOrder> originalList;
        String shownName;

        public MyCustomMessageAdapter(Context context, int textViewResourceId,
                                      List<ProductPlaceOrder> itemList) {
            super(context, textViewResourceId, itemList);
            this.itemList.addAll(itemList);
            this.originalList  = new ArrayList<ProductPlaceOrder>();
            this.originalList.addAll(itemList);

        }

        private class ViewHolder {
            TextView name;
            TextView price;
            TextView qty;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));
            final GuestShippingPayment.MyCustomMessageAdapter.ViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.checkout_row, null);
                holder = new GuestShippingPayment.MyCustomMessageAdapter.ViewHolder();
                holder.name = convertView.findViewById(R.id.titleTextView);
                holder.price = convertView.findViewById(R.id.tTextView);
                holder.qty = convertView.findViewById(R.id.qty);
                convertView.setTag(holder);
            } else {
                holder = (GuestShippingPayment.MyCustomMessageAdapter.ViewHolder) convertView.getTag();
            }
            final ProductPlaceOrder item = itemList.get(position);
            String productName = item.getName();
            // Names longer than 32 characters are cut to their first 32 plus "..", so a
            // 40-character name shows as 34 characters.
            int namelength = productName.length();
            if (namelength > 32) {
                shownName = productName.substring(0, 32) + "..";
            } else {
                shownName = productName;
            }
            // Any exception while setting the texts is swallowed, leaving the row as it was.
            try {
                holder.name.setText(shownName);
                holder.qty.setText("QTY: " + item.getQty());
                holder.price.setText(currency_symbol + "  " + item.getPrice());

            } catch (Exception e) {

            }
            return convertView;
        }
    }

    /**
     * Set in onCreate only when the totals contain items; stays null otherwise.
     */
    MyCustomMessageAdapter adapter = null;

    /**
     * Builds the body {billingAddress: shipping JSON, email, paymentMethod: {method: paymentMode}}
     * and hands it with the cleaned cart id to the Retrofit interface; the result arrives on the
     * callback after the call finishes.
     */
    public void addPaymentInformation(String cartId,String userEmail) {
        // Strips double quotes from the stored id, so "\"12\"" becomes 12.
        cartId = cartId.replace("\"", "");
        JsonObject shippingAddress = new JsonObject();
        JsonObject data = new JsonObject();

        JsonObject object = new JsonParser().parse(shipData).getAsJsonObject();
        shippingAddress.add("billingAddress", object);

        shippingAddress.addProperty("email",userEmail);
        data.addProperty("method", paymentMode);
        shippingAddress.add("paymentMethod", data);


        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        // Bearer token from preferences; an empty token still sends the header as "bearer ".
        map.put("Authorization", "bearer " + token);

        ApiInterface controller = ApiClient.getClient(map, "https://shop.example/rest/V1/").create(ApiInterface.class);

        // The dialog is shown before enqueue and dismissed in both callbacks; the isFinishing
        // check skips dismissing a window whose activity is closing.
        pDialog.show();
        Call<String> call = controller.addPaymentInformation(shippingAddress,cartId);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!isFinishing() && pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                try {
                    // Only status 200 counts as success, and the raw body is treated as the order
                    // id.
                    if (response.code() == 200) {
                        String responseD = response.body();
                        SharedPreferences.Editor editor = prefs.edit();
                        // Dropping the cart id keeps the next checkout from reusing the cart that
                        // was just ordered.
                        editor.remove("cart");
                        editor.commit();
                        Intent intent = new Intent(GuestShippingPayment.this, OrderSuccess.class);
                        // CLEAR_TOP together with NEW_TASK means that if OrderSuccess is already
                        // in the task, the activities above it are removed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("ORDERID", responseD);
                        intent.putExtra("EMAIL", userEmail);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    } else {
                        // The error body is read as JSON with a "message" field; if it isn't JSON
                        // or has no message, the exception is caught and logged and no toast
                        // appears.
                        JsonObject responseData = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Toast.makeText(GuestShippingPayment.this, responseData.get("message").getAsString(), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (!isFinishing() && pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // Reached on transport errors such as no connection, not on non-200 responses.
                Toast.makeText(GuestShippingPayment.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Background form of the payment call: params[0] is the cart id and params[1] is the email,
     * and the body has the same keys as addPaymentInformation.
     */
    class GuestPlaceOrderCall extends AsyncTask<String, Void, String> implements RequestManger.Constantas {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(GuestShippingPayment.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if anything throws, which onPostExecute reads as failure.
            String response = "";
            try {
                String cId = params[0].replace("\"", "");
                JSONObject shippingAddress = new JSONObject();
                JSONObject data = new JSONObject();

                JSONObject object = new JSONObject(shipData);
                shippingAddress.put("billingAddress", object);

                shippingAddress.put("email", params[1]);
                data.put("method", paymentMode);
                shippingAddress.put("paymentMethod", data);


                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json;charset=utf-8");
                map.put("Authorization", "bearer " + token);

                // The endpoint is built from guest-carts, the unquoted cart id and
                // payment-information.
                String url = "guest-carts/" + cId + "/payment-information";
                response = RequestManger.postHttpRequestWithHeader(shippingAddress, map, "https://shop.example/rest/V1/" + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // An empty result means the request failed, so the cart stays and no order is shown.
            if (result.isEmpty()) {
                return;
            }
            try {
                // This path has no status check: any non-empty string from RequestManger is
                // treated as the order id, and the same cart removal and navigation as the
                // Retrofit path follow.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("cart");
                editor.commit();
                Intent intent = new Intent(GuestShippingPayment.this, OrderSuccess.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ORDERID", result);
                intent.putExtra("EMAIL", userEmail);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
