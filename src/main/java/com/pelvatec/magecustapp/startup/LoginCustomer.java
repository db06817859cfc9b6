/*
 * Signs a customer in with an email and password and, on success, opens the main screen. The
 * button handler checks that both fields are filled and that a connection exists, then
 * loginCustomer posts the credentials while a blocking progress dialog shows. A 200 reply's body
 * is saved as "token" in the "appPreferences" file, and the first-launch flag in PrefManager's own
 * file is cleared before the task is reset to MainActivity. Any other reply shows the server's
 * message or a retry prompt.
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

public class LoginCustomer extends AppCompatActivity {
    /**
     * Opens the "appPreferences" file, where a successful sign-in stores the token; this is a
     * different file from the one PrefManager uses.
     */
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    EditText email, password;
    TextView next;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        prefManager = new PrefManager(this);
        prefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        setContentView(R.layout.login_customer);
        // The user can't cancel this dialog, so only the request callbacks below close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        next = findViewById(R.id.next);


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email_ = email.getText().toString();
                String password_ = password.getText().toString();
                // The checks run in order and stop at the first failure, so each tap shows at most
                // one toast; a field holding only spaces is not empty and passes.
                if (TextUtils.isEmpty(email_)) {
                    Toast.makeText(LoginCustomer.this, "Email is required", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password_)) {
                    Toast.makeText(LoginCustomer.this, "Password is required", Toast.LENGTH_SHORT).show();
                } else {
                    if (RequestManger.isConnectedToInternet(LoginCustomer.this))
                        loginCustomer(email_, password_);
                    else
                        Toast.makeText(LoginCustomer.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the request asynchronously and returns at once; the outcome is handled in the
     * callback.
     */
    public void loginCustomer(String email_, String password_) {
        JsonObject param = new JsonObject();
        param.addProperty("username", email_);
        param.addProperty("password", password_);
        Map<String, String> customHeaders = new HashMap<>();
        customHeaders.put("Content-Type", "application/json");
        // The base URL is fixed here and must end with a slash so that the relative path in
        // getLogin resolves beneath it.
        ApiInterface controller = ApiClient.getClient(customHeaders, "https://store-app.example/rest/V1/").create(ApiInterface.class);
        progressDialog.show();
        Call<String> call = controller.getLogin(param);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Dismissal is skipped once the activity is finishing, since its window may
                // already be gone.
                if (!isFinishing() && progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                try {
                    // Only 200 counts as success. Any other code, even another 2xx, takes the
                    // error branch, where errorBody is null for a success code; the resulting
                    // exception lands in the catch and shows the retry prompt.
                    if (response.code() == 200) {
                        String responseJSON = response.body();
                        SharedPreferences.Editor editor = prefs.edit();
                        // The whole body string is stored unchanged as the token.
                        editor.putString("token", responseJSON);
                        // commit writes synchronously, so the token is on disk before MainActivity
                        // starts.
                        editor.commit();
                        prefManager.setFirstTimeLaunch(false);

                        Intent i = new Intent(LoginCustomer.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the current task, so Back from
                        // MainActivity cannot return to this screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        finish();
                    } else {
                        // The error body must be a JSON object with a "message" string; a parse
                        // failure or missing key goes to the catch, which asks to try again.
                        JsonParser parser = new JsonParser();
                        JsonObject responseData = parser.parse(response.errorBody().string()).getAsJsonObject();
                        Toast.makeText(LoginCustomer.this, responseData.get("message").getAsString(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginCustomer.this, "Please try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A transport failure only closes the dialog; no message is shown and the fields
                // keep their text.
                if (!isFinishing() && progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
