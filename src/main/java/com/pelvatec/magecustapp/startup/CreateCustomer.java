/*
 * Sign-up screen. onCreate first asks PrefManager whether this is the first launch; if not, it
 * opens MainActivity and finishes without building the form. Otherwise the next button checks the
 * four fields in order, then connectivity, and calls createCustomer. That method posts the
 * customer with the password. On success it stores email and names in "appPreferences" and opens
 * LoginCustomer. The login link opens LoginCustomer at once through the same openLogin helper.
 */
package com.pelvatec.magecustapp.startup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;
import com.pelvatec.magecustapp.utility.PrefManager;
import com.pelvatec.magecustapp.utility.RequestManger;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-up screen: posts the new customer and opens LoginCustomer on success. Once a customer has
 * logged in, it moves straight on to MainActivity.
 */
public class CreateCustomer extends AppCompatActivity {
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    EditText fname, lname, email, password;
    TextView next, login;
    /**
     * Only read here; this class never changes the first-launch flag.
     */
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        prefManager = new PrefManager(this);
        // Already logged in: move on to the products
        if (!prefManager.isFirstTimeLaunch()) {
            startActivity(new Intent(CreateCustomer.this, MainActivity.class));
            // finish removes the sign-up screen, so back from MainActivity does not return to it.
            finish();
            // Returning skips setContentView and all field setup, so prefs and the views stay null
            // on this path.
            return;
        }
        // Loaded only after the check, since the skip path never needs it.
        prefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        setContentView(R.layout.create_customer);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        fname = findViewById(R.id.fname);
        lname = findViewById(R.id.lname);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        next = findViewById(R.id.next);
        login = findViewById(R.id.login);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four values are read before checking, on every tap.
                String fname_ = fname.getText().toString();
                String lname_ = lname.getText().toString();
                String email_ = email.getText().toString();
                String password_ = password.getText().toString();
                // The first empty field in order first name, last name, email, password gets the
                // only toast. TextUtils.isEmpty checks only for length zero, so a field holding "
                // " passes.
                if (TextUtils.isEmpty(fname_)) {
                    Toast.makeText(CreateCustomer.this, "FirstName is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(lname_)) {
                    Toast.makeText(CreateCustomer.this, "LastName is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(email_)) {
                    Toast.makeText(CreateCustomer.this, "Email is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password_)) {
                    Toast.makeText(CreateCustomer.this, "Password is required", Toast.LENGTH_SHORT).show();
                } else {
                    // Offline: a toast, and no request is sent.
                    if (RequestManger.isConnectedToInternet(CreateCustomer.this))
                        createCustomer(fname_, lname_, email_, password_);
                    else
                        Toast.makeText(CreateCustomer.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        // For a customer who already has an account
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
    }

    /**
     * Body shape: {"customer":{"email":...,"firstname":...,"lastname":...},"password":...}, with
     * the password beside the customer object, not inside it. Only the three values the callback
     * stores are final.
     */
    public void createCustomer(final String fname_, final String lname_, final String email_, String password_) {
        JsonObject param = new JsonObject();
        JsonObject customer = new JsonObject();
        customer.addProperty("email", email_);
        customer.addProperty("firstname", fname_);
        customer.addProperty("lastname", lname_);
        param.add("customer", customer);
        param.addProperty("password", password_);
        Map<String, String> customHeaders = new HashMap<>();
        customHeaders.put("Content-Type", "application/json");
        // When a store URL is saved under "host", ApiClient.storeUrl puts its scheme, host and
        // port in place of this URL's, keeping the rest/V1/ path.
        ApiInterface controller = ApiClient.getClient(customHeaders, "https://store-app.example/rest/V1/").create(ApiInterface.class);
        progressDialog.show();
        Call<JsonObject> call = controller.createCustomer(param);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The dialog is closed before the result is handled, and not at all once the
                // activity is finishing.
                if (!isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // Only status 200 counts as success; every other code is reported from the
                    // error body.
                    if (response.code() == 200) {
                        // GuestShippingAddress prefills its form from these.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("email", email_);
                        editor.putString("fname", fname_);
                        editor.putString("lname", lname_);
                        // commit writes synchronously, so the values are saved before
                        // LoginCustomer starts.
                        editor.commit();
                        // This screen stays in the back stack, so back from login returns to the
                        // filled form.
                        openLogin();
                    } else {
                        // The store's "message" is shown as-is; a body that is missing or not JSON
                        // falls to the catch and is only printed.
                        JsonObject responseData = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Toast.makeText(CreateCustomer.this, responseData.get("message").getAsString(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure closes the dialog with no message; the form keeps its values
                // for another try.
                if (!isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void openLogin() {
        // Does not finish this activity, for the link and for success alike.
        startActivity(new Intent(CreateCustomer.this, LoginCustomer.class));
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }
}
