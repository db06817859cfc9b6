/*
 * Shows one product from the intent extras and adds it to the guest cart. The price is prefixed
 * with the currency symbol stored in "appPreferences". A tap on the button first checks
 * connectivity, then reads the cart id stored under "cart". With no id, createCart asks the store
 * for a new cart, stores the id it returns and then calls addItemToCart. addItemToCart posts one
 * unit of the product; on success it counts the item in MainActivity's static counter and opens
 * GuestShippingAddress. All requests share one progress dialog, and showError reports any non-200
 * answer.
 */
package com.pelvatec.magecustapp.product;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.fragments.ImageListFragment;
import com.pelvatec.magecustapp.shipping.GuestShippingAddress;
import com.pelvatec.magecustapp.startup.MainActivity;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;
import com.pelvatec.magecustapp.utility.RequestManger;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Product details from the grid's extras. Its button puts the product in the guest cart, made
 * first when none is stored, and goes on to the shipping address.
 */
public class ItemDetailsActivity extends AppCompatActivity {
    ImageView image;
    TextView name, price, description, addToCart;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    /**
     * Kept from the extras because addItemToCart builds its request from it long after onCreate
     * has run.
     */
    String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_details);
        getSupportActionBar().hide();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        // With both flags off, neither back nor a touch outside closes the dialog, so only
        // hideProgressDialog does.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The same preferences file the other screens use: "currencysymbol" is written by
        // MainActivity and "cart" holds the guest cart id.
        prefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        image = findViewById(R.id.image);
        name = findViewById(R.id.name);
        price = findViewById(R.id.price);
        description = findViewById(R.id.description);
        addToCart = findViewById(R.id.addToCart);

        // Precondition: the activity must be started with extras; getExtras() returns null
        // otherwise and the next line would throw.
        Bundle extras = getIntent().getExtras();
        sku = extras.getString(ImageListFragment.STRING_SKU);
        name.setText(extras.getString(ImageListFragment.STRING_NAME));
        // With symbol "$" and price "12.00" the text is "$ 12.00"; with no symbol stored it is "
        // 12.00", starting with a space.
        price.setText(prefs.getString("currencysymbol", "") + " " + extras.getString(ImageListFragment.STRING_PRICE));
        description.setText(extras.getString(ImageListFragment.STRING_DESCRIPTION));
        Glide.with(this).load(extras.getString(ImageListFragment.STRING_IMAGE_URI)).into(image);

        addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline: a toast is shown and no request or dialog is started.
                if (!RequestManger.isConnectedToInternet(ItemDetailsActivity.this)) {
                    Toast.makeText(ItemDetailsActivity.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
                    return;
                }
                // An empty or absent id means no cart has been made yet on this device, so one is
                // created first.
                String cartId = prefs.getString("cart", "");
                if (TextUtils.isEmpty(cartId)) {
                    createCart();
                } else {
                    addItemToCart(cartId);
                }
            }
        });
    }

    /**
     * Builds a new client on every call; ApiClient.storeUrl puts the saved store's scheme, host
     * and port in place of the base URL's, keeping its rest/V1/ path.
     */
    private ApiInterface controller() {
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        return ApiClient.getClient(map, "https://shop.example/rest/V1/").create(ApiInterface.class);
    }

    /**
     * The request body is an empty map. On a 200 answer the body is the new cart id; it is saved
     * before the item is added, so later taps skip this step.
     */
    public void createCart() {
        progressDialog.show();
        controller().createGuestCart(new HashMap<String, String>()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 200) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cart", response.body());
                    // commit writes synchronously, so the id is stored before the second request
                    // starts.
                    editor.commit();
                    // The dialog shown above stays up through the add-item request, which shows it
                    // again.
                    addItemToCart(response.body());
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure only closes the dialog; no message is shown.
                hideProgressDialog();
            }
        });
    }

    /**
     * Sends {"cartItem":{"sku":sku,"qty":1,"quote_id":cartId}} with cartId also passed to the
     * call, so each tap adds exactly one unit.
     */
    public void addItemToCart(String cartId) {
        JsonObject item = new JsonObject();
        item.addProperty("sku", sku);
        item.addProperty("qty", 1);
        item.addProperty("quote_id", cartId);
        JsonObject param = new JsonObject();
        param.add("cartItem", item);
        progressDialog.show();
        controller().addItemToCart(param, cartId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    hideProgressDialog();
                    // Counts one per successful add, not one per tap or request.
                    MainActivity.notificationCountCart++;
                    // This activity is not finished, so back from the address screen returns here.
                    startActivity(new Intent(ItemDetailsActivity.this, GuestShippingAddress.class));
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // As in createCart, a network failure is silent apart from closing the dialog.
                hideProgressDialog();
            }
        });
    }

    // The error body is JSON with a "message" that is shown as it is.
    private void showError(Response<?> response) {
        // The dialog is closed first, so it goes away even when the error body cannot be parsed.
        hideProgressDialog();
        try {
            JsonObject responseData = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
            Toast.makeText(ItemDetailsActivity.this, responseData.get("message").getAsString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // A missing body, non-JSON text or no "message" key ends here, and only a stack trace
            // is printed.
            e.printStackTrace();
        }
    }

    private void hideProgressDialog() {
        // Callbacks can arrive after the activity has started finishing; the dismiss is skipped
        // then.
        if (!isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse of the slide used when screens are opened forward.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
