package com.pelvatec.magecustapp.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.fragments.ImageListFragment;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen: stores the store's display currency symbol, then shows the product grid.
 */
public class MainActivity extends AppCompatActivity {
    // Items added to the cart since the last order; OrderSuccess sets it back to 0.
    public static int notificationCountCart = 0;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        prefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        getCurrency();
    }

    public void getCurrency() {
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        ApiInterface apiService = ApiClient.getClient(map, "https://shop.example/rest/V1/").create(ApiInterface.class);
        Call<JsonObject> call = apiService.getCurrency();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJSON = response.body();
                if (responseJSON != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("currencysymbol", responseJSON.get("default_display_currency_symbol").getAsString());
                    editor.commit();
                }
                showProducts();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showProducts();
            }
        });
    }

    // The grid reads the currency symbol when it is created, so it is added once the symbol is
    // stored (or could not be had).
    private void showProducts() {
        if (isFinishing()) {
            return;
        }
        ImageListFragment fragment = new ImageListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }
}
