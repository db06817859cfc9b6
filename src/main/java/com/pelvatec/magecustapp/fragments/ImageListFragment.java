/*
 * Shows a two-column staggered grid of catalog products fetched from a REST endpoint, and opens a
 * details screen when one is tapped. onCreate checks connectivity and enqueues the request for the
 * first page, and onCreateView builds the grid and its adapter over the same productItems list.
 * When the response arrives, parseJsonFeed appends one Items per entry and notifies the adapter,
 * whose binder formats name, price and image and wires the click. The static mActivity and
 * currency_symbol are shared with the static adapter, which holds no fragment reference of its
 * own.
 */
package com.pelvatec.magecustapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvatec.magecustapp.R;
import com.pelvatec.magecustapp.model.Items;
import com.pelvatec.magecustapp.product.ItemDetailsActivity;
import com.pelvatec.magecustapp.startup.MainActivity;
import com.pelvatec.magecustapp.utility.ApiClient;
import com.pelvatec.magecustapp.utility.ApiInterface;
import com.pelvatec.magecustapp.utility.ImageUrlUtils;
import com.pelvatec.magecustapp.utility.RequestManger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageListFragment extends Fragment {

    /**
     * Intent extra keys used when opening ItemDetailsActivity; the product type goes under the
     * literal PRODUCTTYPE instead.
     */
    public static final String STRING_IMAGE_URI = "ImageUri";
    public static final String STRING_IMAGE_POSITION = "ImagePosition";
    public static final String STRING_PRICE = "price";
    public static final String STRING_NAME = "name";
    public static final String STRING_DESCRIPTION = "description";
    public static final String STRING_SKU = "sku";
    /**
     * Static so the static adapter can load images and start activities; set in onCreate and
     * cleared in onDestroy.
     */
    private static MainActivity mActivity;
    SharedPreferences prefs;
    SimpleStringRecyclerViewAdapter adapter;
    /**
     * Static for the same reason as mActivity; read in onCreate, with "Rs" used when the
     * preference is absent.
     */
    static String currency_symbol;
    /**
     * Shared with the adapter by reference: parsing appends here and the grid reads from it, so it
     * must not be replaced after setupRecyclerView.
     */
    private List<Items> productItems;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        productItems = new ArrayList<Items>();
        prefs = getActivity().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        currency_symbol = prefs.getString("currencysymbol", "Rs");
        // Connection detector
        if (!RequestManger.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_LONG).show();

        } else {
            // Requests page 1 of category 3; the call is asynchronous and its results are added
            // later by parseJsonFeed.
            getProductForCategory("3", 1);
        }
    }

     @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView rv = (RecyclerView) inflater.inflate(
                R.layout.layout_recylerview_list, container, false);
        setupRecyclerView(rv);
        return rv;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Reads the int "type" from the arguments; a missing key reads as 0 and falls to the final
        // branch.
        if (getArguments().getInt("type") == 1) {
            ImageUrlUtils.getOffersUrls();
        } else if (getArguments().getInt("type") == 2) {
            ImageUrlUtils.getElectronicsUrls();
        } else if (getArguments().getInt("type") == 3) {
            ImageUrlUtils.getLifeStyleUrls();
        } else if (getArguments().getInt("type") == 4) {
            ImageUrlUtils.getHomeApplianceUrls();
        } else if (getArguments().getInt("type") == 5) {
            ImageUrlUtils.getBooksUrls();
        } else {
            ImageUrlUtils.getImageUrls();
        }
        // Two vertical columns whose items may differ in height.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SimpleStringRecyclerViewAdapter(recyclerView, productItems);

        recyclerView.setAdapter(adapter);

    }

    // Lets go of the activity once it is destroyed, unless a newer grid has taken its place.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity == getActivity()) {
            mActivity = null;
        }
    }

    /**
     * Builds a client with JSON and bearer headers, then enqueues one request for the given
     * category and page, with 10 as the last argument. The callbacks run later, and only a
     * non-null body is passed on to parseJsonFeed.
     */
    public void getProductForCategory(String categoryId, int pageNo) {

        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("Authorization", "bearer YOUR_ACCESS_TOKEN");

        ApiInterface apiService =
                ApiClient.getClient(map, "https://shop.example/rest/V1/").create(ApiInterface.class);

        Call<JsonObject> call = apiService.
                getProductList("category_id", categoryId, pageNo, 10);


        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                }

                // Parse errors are printed rather than rethrown, so a malformed body leaves the
                // grid as it was.
                try {
                    JsonObject responseJSON = response.body();
                    if (responseJSON != null) {
                        parseJsonFeed(responseJSON);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // The activity check keeps a toast from being shown after the fragment has
                // detached or its activity is closing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_LONG).show();
                }

            }
        });
    }


    /**
     * Appends one Items per element of "items" without clearing earlier entries. The fields id,
     * sku, name, type_id and custom_attributes must be present, while price may be missing. Any
     * exception ends the loop, keeping items already appended but skipping the notify.
     */
    private void parseJsonFeed(JsonObject response) {

        try {
            JsonArray feedArray = response.get("items").getAsJsonArray();
            response.get("total_count").getAsString();
            if (feedArray.size() > 0) {
                for (int i = 0; i < feedArray.size(); i++) {
                    JsonObject feedObj = feedArray.get(i).getAsJsonObject();

                    Items item = new Items();
                    item.setId(feedObj.get("id").getAsString());
                    item.setSku(feedObj.get("sku").getAsString());
                    item.setName(feedObj.get("name").getAsString());
                    if (feedObj.has("price")) {
                        item.setPrice(feedObj.get("price").getAsString());
                    }
                    item.setType_id(feedObj.get("type_id").getAsString());
                    item.setCustom_attributes(feedObj.get("custom_attributes").getAsJsonArray());
                    productItems.add(item);
                }
                // Notifies only when something was added; an empty array changes nothing.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static, so it reaches the host only through mActivity and currency_symbol.
     */
    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private List<Items> mValues;
        private RecyclerView mRecyclerView;

        public SimpleStringRecyclerViewAdapter(RecyclerView recyclerView,
                                               List<Items> items) {
            // Keeps the caller's list rather than a copy, so appends by the fragment show up after
            // a notify.
            mValues = items;
            mRecyclerView = recyclerView;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Items productData = mValues.get(position);
            final JsonArray imageData = productData.getCustom_attributes();
            String productName = productData.getName();
            int namelength = productName.length();
            String shownName;
            String img_url = "";
            try {
                // Names over 17 characters keep the first 17 plus "...": a 20-character name shows
                // as 20 characters, 17 of them from the name.
                if (namelength > 17) {
                    shownName = productName.substring(0, 17) + "...";
                } else {
                    shownName = productName;
                }

                holder.name.setText(shownName);
                holder.price.setText(currency_symbol + " " + productData.getPrice());

                holder.desc.setText(productData.getType_id());

                // The last attribute whose code is "image", in any case, wins; with none, img_url
                // stays empty and the bare base path is loaded.
                for (int i = 0; i < imageData.size(); i++) {
                    JsonObject item = imageData.get(i).getAsJsonObject();
                    if (item.get("attribute_code").getAsString().equalsIgnoreCase("image")) {
                        img_url = item.get("value").getAsString();
                    }
                }

                Glide.with(mActivity)
                        .load(ApiClient.storeUrl("https://shop.example/pub/media/catalog/product" + img_url))
                        .into(holder.mImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A final copy so the click listener can capture the URL computed above.
            final String finalImg_url = img_url;
            holder.mLayoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mActivity, ItemDetailsActivity.class);
                    try {
                        intent.putExtra(STRING_IMAGE_URI, ApiClient.storeUrl("https://shop.example/pub/media/catalog/product" + finalImg_url));
                        // The description comes from the first custom attribute's value whatever
                        // its code; if that lookup throws, the exception is printed and the
                        // remaining extras are still added.
                        intent.putExtra(STRING_DESCRIPTION, imageData.get(0).getAsJsonObject().get("value").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("PRODUCTTYPE", productData.getType_id());
                    intent.putExtra(STRING_NAME, productData.getName());
                    intent.putExtra(STRING_PRICE, productData.getPrice());
                    intent.putExtra(STRING_SKU, productData.getSku());

                    mActivity.startActivity(intent);
                    // Applies the slide animation right after starting the details screen.
                    mActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so the total grows as pages are parsed.
            return mValues.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mImageView;
            public final LinearLayout mLayoutItem;
            public final TextView name;
            public final TextView price;
            public final TextView desc;


            /**
             * Looks up the item views once per inflated layout, so binding only sets their
             * content.
             */
            public ViewHolder(View view) {
                super(view);
                mView = view;

                mImageView = (ImageView) view.findViewById(R.id.image1);
                mLayoutItem = (LinearLayout) view.findViewById(R.id.layout_item);
                name = (TextView) view.findViewById(R.id.name);
                price = (TextView) view.findViewById(R.id.price);
                desc = (TextView) view.findViewById(R.id.desc);

            }
        }


    }

}
