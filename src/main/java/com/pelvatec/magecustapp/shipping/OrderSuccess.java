/*
 * Shows the order confirmation from the ORDERID and EMAIL extras. When extras are present it also
 * resets MainActivity's cart badge count and calls PrefManager.clearPreferences. Continue shopping
 * and back both start MainActivity with CLEAR_TOP and then finish, while createAccount only
 * finishes this screen.
 */
package com.pelvatec.magecustapp.shipping;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.startup.MainActivity;
import com.pelvatec.magecustapp.utility.PrefManager;

public class OrderSuccess extends AppCompatActivity {
    ImageButton back;
    TextView email, orderId, createAccount, continueShopping;
    SharedPreferences prefs;
    String currency_symbol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_sucess);
        getSupportActionBar().hide();
        back = findViewById(R.id.back);
        email = findViewById(R.id.email);
        orderId = findViewById(R.id.orderId);
        createAccount = findViewById(R.id.createAccount);
        continueShopping = findViewById(R.id.continueShopping);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        prefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
        currency_symbol = prefs.getString("currencysymbol", "");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Reset only when the screen was opened with extras, as the payment screen does.
            MainActivity.notificationCountCart = 0;
            String orderIdData = extras.getString("ORDERID");
            String emailData = extras.getString("EMAIL");
            // Missing extras show as "null" in the text.
            orderId.setText("Your order # is: " + orderIdData);
            email.setText("Email Address: " + emailData);
            // Runs after the extras are read; the values shown come from the Intent, not
            // preferences.
            PrefManager.clearPreferences(this);
        }
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes this screen, returning to whatever activity is below it in the task.
                finish();
            }
        });

        continueShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(OrderSuccess.this, MainActivity.class);
                // If MainActivity is already in the task, the activities above it are removed and
                // it is brought to the front.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first; MainActivity is then started with CLEAR_TOP and the
        // forward slide is played.
        super.onBackPressed();
        Intent i = new Intent(OrderSuccess.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }
}
