package com.pelvatec.magecustapp;

import static com.pelvatec.magecustapp.StandIn.toast;
import static com.pelvatec.magecustapp.StandIn.waitFor;
import static com.pelvatec.magecustapp.StartupTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatec.magecustapp.product.ItemDetailsActivity;
import com.pelvatec.magecustapp.shipping.GuestShippingAddress;
import com.pelvatec.magecustapp.startup.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The product grid, a product's details and adding it to the cart. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

    @Before
    public void store() {
        StandIn.saveUrl();
    }

    /** MainActivity's grid, once the store's products are in it. */
    static RecyclerView grid(Activity main) throws Exception {
        // The grid fragment is not in the container right after setup, so the helper pumps the
        // looper until it is.
        waitFor(() -> ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.container) != null);
        RecyclerView grid = (RecyclerView) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.container).getView();
        // The products fill the adapter later, so the helper waits for at least one item.
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // A RecyclerView creates no view holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition would return null without this step.
        grid.measure(1080, 4000);
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    /** Taps the grid's product at that position and opens its details. */
    static Activity details(int position) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the row's layout starts the details screen; started waits for that intent and
        // consumes it.
        grid(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_item).performClick();
        return Robolectric.buildActivity(ItemDetailsActivity.class, started(main)).setup().get();
    }

    /** Adds the product at that grid position to the cart, as its details screen does. */
    static Activity addToCart(int position) throws Exception {
        Activity details = details(position);
        // The screen is returned with its started intent still unread, so callers fetch the
        // address form intent themselves.
        details.findViewById(R.id.addToCart).performClick();
        return details;
    }

    private static String text(RecyclerView grid, int position, int id) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void gridShowsCategoryThreeInTheStoreCurrency() throws Exception {
        RecyclerView grid = grid(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Loading the grid stores the store's currency symbol, which prefixes prices as in "$ 52".
        assertEquals("$", prefs.getString("currencysymbol", null));
        assertEquals(4, grid.getAdapter().getItemCount());
        // Long names are cut to 17 characters plus "...", and the desc field shows the product
        // type.
        assertEquals("Classic Cotton Ho...", text(grid, 0, R.id.name));
        assertEquals("$ 52", text(grid, 0, R.id.price));
        assertEquals("simple", text(grid, 0, R.id.desc));
        assertEquals("Plain Tee", text(grid, 1, R.id.name));
        assertEquals("virtual", text(grid, 3, R.id.desc));
        ImageView image = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image1);
        // Images arrive later than the rows, so the test passes once the first row's drawable is
        // set.
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void gridOfflineSaysSo() throws Exception {
        // With no active network, MainActivity shows the offline toast while it sets up.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals("Please check Internet Connection",
                toast(() -> Robolectric.buildActivity(MainActivity.class).setup()));
    }

    @Test
    public void tapShowsTheProductDetails() throws Exception {
        Activity details = details(2);
        // The tapped product's sku and its full image URL under the store URL travel as extras.
        assertEquals("JK-03", details.getIntent().getStringExtra("sku"));
        assertEquals("Waterproof Trail Jacket", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("$ 89", ((TextView) details.findViewById(R.id.price)).getText().toString());
        assertEquals("A jacket that keeps out rain and wind.", ((TextView) details.findViewById(R.id.description)).getText().toString());
        assertEquals(StandIn.STORE.url() + "pub/media/catalog/product/j/k/jk-03.jpg", details.getIntent().getStringExtra("ImageUri"));
        waitFor(() -> ((ImageView) details.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void addToCartMakesACartAndOpensTheAddress() throws Exception {
        // The static counter can carry counts from earlier additions, so it is compared with the
        // value read first.
        int count = MainActivity.notificationCountCart;
        Activity details = addToCart(0);
        assertEquals(GuestShippingAddress.class.getName(), started(details).getComponent().getClassName());
        assertEquals(count + 1, MainActivity.notificationCountCart);
        // The first addition creates a cart and stores its id under cart.
        String cart = prefs.getString("cart", "");
        assertEquals(1, StandIn.STORE.cartItems(cart).size());
        assertEquals("HD-01", StandIn.STORE.cartItems(cart).get(0).getAsJsonObject().get("sku").getAsString());
    }

    @Test
    public void addToCartReusesTheStoredCart() throws Exception {
        started(addToCart(0));
        String cart = prefs.getString("cart", "");
        started(addToCart(1));
        // The second addition uses the stored cart id instead of creating a new cart.
        assertEquals(cart, prefs.getString("cart", ""));
        assertEquals(2, StandIn.STORE.cartItems(cart).size());
    }

    @Test
    public void addToCartShowsTheStoresRefusal() throws Exception {
        // The store does not know this id; the refusal leaves no started screen and the counter
        // unchanged.
        prefs.edit().putString("cart", "nosuchcart").commit();
        int count = MainActivity.notificationCountCart;
        Activity details = details(0);
        assertEquals("No such entity with cartId = nosuchcart",
                toast(() -> details.findViewById(R.id.addToCart).performClick()));
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals(count, MainActivity.notificationCountCart);
    }
}
