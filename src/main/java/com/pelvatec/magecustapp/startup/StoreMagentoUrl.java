/*
 * Asks once for the store's base URL, then sends the user on to CreateCustomer. The PrefManager
 * flag read through isFirURLSet defaults to true and is written as false when a URL is accepted,
 * so later launches skip the form. An accepted URL is saved as "host" in the "appPreferences"
 * file.
 */
package com.pelvatec.magecustapp.startup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.utility.PrefManager;
import com.pelvatec.magecustapp.utility.RequestManger;

public class StoreMagentoUrl extends AppCompatActivity {
    SharedPreferences prefs;
    EditText url;
    TextView next;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        prefManager = new PrefManager(this);
        prefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        // Store URL already saved: move on to the next screen
        if (!prefManager.isFirURLSet()) {
            // On this path the form is never used; launchHomeScreen opens CreateCustomer and
            // closes this screen.
            launchHomeScreen();
            finish();
        }
        setContentView(R.layout.store_url);
        url = findViewById(R.id.url);
        next = findViewById(R.id.next);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url_ = url.getText().toString();
                if (TextUtils.isEmpty(url_)) {
                    Toast.makeText(StoreMagentoUrl.this, "Url is required", Toast.LENGTH_SHORT).show();
                } else if (!URLUtil.isValidUrl(url_)) {
                    Toast.makeText(StoreMagentoUrl.this, "Url is not valid", Toast.LENGTH_SHORT).show();
                } else {
                    // The URL is saved only while a connection exists; nothing is fetched from it
                    // here.
                    if (RequestManger.isConnectedToInternet(StoreMagentoUrl.this)) {
                        // Writing false marks the URL as saved, which is what the check in
                        // onCreate reads.
                        prefManager.setIsUrlSet(false);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("host", url_);
                        // commit writes synchronously, so "host" is stored before CreateCustomer
                        // starts.
                        editor.commit();

                        Intent i = new Intent(StoreMagentoUrl.this, CreateCustomer.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        finish();
                    } else
                        Toast.makeText(StoreMagentoUrl.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Writes the saved-URL flag as false, then opens CreateCustomer.
     */
    private void launchHomeScreen() {
        prefManager.setIsUrlSet(false);

        startActivity(new Intent(StoreMagentoUrl.this, CreateCustomer.class));
        finish();
    }
}
