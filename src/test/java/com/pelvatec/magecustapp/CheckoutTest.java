package com.pelvatec.magecustapp;

import static com.pelvatec.magecustapp.StandIn.toast;
import static com.pelvatec.magecustapp.StandIn.waitFor;
import static com.pelvatec.magecustapp.StartupTest.started;
import static com.pelvatec.magecustapp.StartupTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatec.magecustapp.shipping.GuestShippingAddress;
import com.pelvatec.magecustapp.shipping.GuestShippingPayment;
import com.pelvatec.magecustapp.shipping.OrderSuccess;
import com.pelvatec.magecustapp.shipping.SelectCity;
import com.pelvatec.magecustapp.shipping.SelectCountry;
import com.pelvatec.magecustapp.shipping.ShippingMethods;
import com.pelvatec.magecustapp.startup.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** The guest checkout, from the address form to the order confirmation. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * This is the same preference file the app uses: tests write the customer and cart id here and
     * read back what the screens store, such as cart, countryid and cityid.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

    @Before
    public void customer() {
        StandIn.saveUrl();
        // commit() writes synchronously, so the values are in place before any screen in the test
        // is built.
        prefs.edit().putString("email", "ada@example.com").putString("fname", "Ada").putString("lname", "Lovelace")
                .putString("token", "ada-token").commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * returned screen has its layout and click listeners in place.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the list's row at that position once the list has rows; returns the picker's result. */
    private static Intent pick(Activity picker, int position, int resultCode) throws Exception {
        ListView list = picker.findViewById(R.id.categoryListView);
        // Pumps the main looper until the list has an adapter, so the row click does not land on a
        // list that is still empty.
        waitFor(() -> list.getAdapter() != null);
        // With a null view, the row index also serves as the row id; the picker is expected to set
        // its result inside the click handler.
        list.performItemClick(null, position, position);
        // The result code shows which picker answered: pickCountry expects 3 from the country
        // picker and 2 from the region picker.
        assertEquals(resultCode, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** The address form of a cart holding the grid's products at those positions. */
    private static Activity addressForm(int... positions) throws Exception {
        // Each addToCart goes through a fresh MainActivity and details screen, and the stored cart
        // id is reused, so all positions end up in one cart. Only the last details screen's
        // started intent opens the form, and with no positions form stays null.
        Intent form = null;
        for (int position : positions) {
            form = started(ProductTest.addToCart(position));
        }
        return open(GuestShippingAddress.class, form);
    }

    /** Picks a country, and a region when it has some, through the pickers. */
    private static void pickCountry(Activity form, int country, int region) throws Exception {
        form.findViewById(R.id.country).performClick();
        Intent request = started(form);
        // The picker's result is fed back under request code 3, the same code pick asserted, so
        // the form handles it as a country answer.
        shadowOf(form).receiveResult(request, 3, pick(open(SelectCountry.class, request), country, 3));
        // A negative region skips the region picker, for a country listed without regions, as
        // position 2 is in countryWithoutRegionsHidesTheStateAndStillSends.
        if (region >= 0) {
            // The region picker is opened with the intent that the state click started, and it
            // answers with code 2.
            form.findViewById(R.id.state).performClick();
            request = started(form);
            shadowOf(form).receiveResult(request, 2, pick(open(SelectCity.class, request), region, 2));
        }
    }

    private static Activity filledForm(int... positions) throws Exception {
        return fill(addressForm(positions));
    }

    private static Activity fill(Activity form) throws Exception {
        type(form, R.id.address, "12 Analytical Row");
        type(form, R.id.city, "Albany");
        type(form, R.id.zip, "12207");
        // Ten digits pass the mobile check, while the nine-digit number in
        // addressFormChecksItsFieldsInOrder is refused.
        type(form, R.id.mobile, "5185550100");
        // Country row 0 and region row 1 give United States and New York, which the prefill test
        // reads back as US, NY and region id 43.
        pickCountry(form, 0, 1);
        return form;
    }

    /** The shipping methods screen after the form's Next. */
    private static Activity methods(Activity form) throws Exception {
        // Next starts ShippingMethods only after the store replies with the cart's methods, so
        // started waits for that reply.
        form.findViewById(R.id.next).performClick();
        return open(ShippingMethods.class, started(form));
    }

    private static Activity payment(Activity methods, int position) throws Exception {
        ListView list = methods.findViewById(R.id.methodList);
        // Clicking a method row starts the payment screen; in the carts used here, row 0 is flat
        // rate.
        list.performItemClick(null, position, position);
        return open(GuestShippingPayment.class, started(methods));
    }

    private static CheckBox paymentCheck(Activity payment, int position) {
        ListView payType = payment.findViewById(R.id.payType);
        // Builds a fresh row view with no recycled view and returns its check box, so no measure
        // or layout of the list is needed.
        return payType.getAdapter().getView(position, null, payType).findViewById(R.id.check);
    }

    @Test
    public void addressFormPrefillsAndSendsTheAddressForMethods() throws Exception {
        // One product is in the cart, and fill picks United States and New York.
        Activity form = filledForm(0);
        assertEquals("ada@example.com", text(form, R.id.email));
        assertEquals("Ada", text(form, R.id.fname));
        assertEquals("Lovelace", text(form, R.id.lname));
        assertEquals("United States", text(form, R.id.country));
        assertEquals("New York", text(form, R.id.state));
        form.findViewById(R.id.next).performClick();
        Intent methods = started(form);
        assertEquals(ShippingMethods.class.getName(), methods.getComponent().getClassName());
        // SHIPPINGDATA carries the address as a JSON object, and SHIPPING carries the store's
        // methods as a JSON array whose first entry is flat rate.
        JsonObject address = new JsonParser().parse(methods.getStringExtra("SHIPPINGDATA")).getAsJsonObject();
        assertEquals("US", address.get("countryId").getAsString());
        assertEquals("NY", address.get("regionCode").getAsString());
        assertEquals("43", address.get("regionId").getAsString());
        assertEquals("flatrate", new JsonParser().parse(methods.getStringExtra("SHIPPING"))
                .getAsJsonArray().get(0).getAsJsonObject().get("method_code").getAsString());
    }

    @Test
    public void addressFormChecksItsFieldsInOrder() throws Exception {
        Activity form = addressForm(0);
        Runnable next = () -> form.findViewById(R.id.next).performClick();
        View state = form.findViewById(R.id.state);
        // The state field stays hidden until a country with regions is picked.
        assertEquals(View.GONE, state.getVisibility());
        type(form, R.id.email, "ada@");
        // Each Next shows only the first failing check, in this order: email format, address,
        // state, then mobile.
        assertEquals("Enter Proper Email", toast(next));
        type(form, R.id.email, "ada@example.com");
        assertEquals("Address is required", toast(next));
        type(form, R.id.address, "12 Analytical Row");
        type(form, R.id.city, "Albany");
        // Address and city are filled, so the missing state is reported next, ahead of the
        // still-empty zip.
        assertEquals("State is required", toast(next));
        pickCountry(form, 0, 1);
        assertEquals(View.VISIBLE, state.getVisibility());
        type(form, R.id.zip, "12207");
        // Nine digits, one fewer than fill's number, fail the mobile check.
        type(form, R.id.mobile, "518555010");
        assertEquals("Enter Proper Mobile Number", toast(next));
        // No failed check started the methods screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void countryWithoutRegionsHidesTheStateAndStillSends() throws Exception {
        Activity form = filledForm(0);
        // Re-picking with country position 2 and no region replaces the United States choice
        // already on the form.
        pickCountry(form, 2, -1);
        assertEquals("United Kingdom", text(form, R.id.country));
        assertEquals(View.GONE, form.findViewById(R.id.state).getVisibility());
        form.findViewById(R.id.next).performClick();
        JsonObject address = new JsonParser().parse(started(form).getStringExtra("SHIPPINGDATA")).getAsJsonObject();
        assertEquals("GB", address.get("countryId").getAsString());
        // Without regions the address still carries the region fields, sent as empty strings and
        // region id "0".
        assertEquals("", address.get("region").getAsString());
        assertEquals("0", address.get("regionId").getAsString());
        assertEquals("", address.get("regionCode").getAsString());
    }

    @Test
    public void addressFormShowsTheStoresRefusalAndAFailedRequest() throws Exception {
        // The cart id is one the store does not know, and the form is opened with an empty intent,
        // so no cart is built.
        prefs.edit().putString("cart", "gone").commit();
        Activity form = fill(open(GuestShippingAddress.class, new Intent()));
        Runnable next = () -> form.findViewById(R.id.next).performClick();
        // The store's refusal text becomes the toast, and no screen is started.
        assertEquals("No such entity with cartId = gone", toast(next));
        int closed;
        // Binding port 0 takes a free port, and try-with-resources closes it again, so a
        // connection to that port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The host changes after the form is open; the second Next is expected to use the new host
        // and report the refused connection as a connection problem.
        prefs.edit().putString("host", "http://127.0.0.1:" + closed + "/").commit();
        assertEquals("Please Check Internet Connection", toast(next));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void countryPickerShowsBackOnceACountryIsStored() throws Exception {
        Activity first = open(SelectCountry.class, new Intent());
        // With no stored country, the picker hides its back button.
        assertEquals(View.GONE, first.findViewById(R.id.back).getVisibility());
        // Row 1 stores IN as countryid and answers with code 3.
        pick(first, 1, 3);
        assertEquals("IN", prefs.getString("countryid", null));
        // A fresh picker now shows back, because a country is stored.
        assertEquals(View.VISIBLE, open(SelectCountry.class, new Intent()).findViewById(R.id.back).getVisibility());
    }

    @Test
    public void regionPickerCanBeLeftOnceARegionIsStored() throws Exception {
        // A region entry without code and name makes the picker finish at once.
        assertTrue(open(SelectCity.class, new Intent().putExtra("CITYDATA", "[{\"id\": \"12\"}]")).isFinishing());
        Intent regions = new Intent().putExtra("CITYDATA", "[{\"id\": \"12\", \"code\": \"CA\", \"name\": \"California\"}]");
        Activity first = open(SelectCity.class, regions);
        assertEquals(View.GONE, first.findViewById(R.id.back).getVisibility());
        // Back does nothing while no region is stored.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        // Picking row 0 stores its id 12 as cityid and answers with code 2.
        pick(first, 0, 2);
        assertEquals("12", prefs.getString("cityid", null));
        Activity again = open(SelectCity.class, regions);
        assertEquals(View.VISIBLE, again.findViewById(R.id.back).getVisibility());
        // Once a region is stored, the back button finishes the picker.
        again.findViewById(R.id.back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void shippingMethodsListsTheCartsMethodsAndSendsThePickedOne() throws Exception {
        // Products 0 and 2 are in one cart, and the store offers two methods for it.
        Activity methods = methods(filledForm(0, 2));
        ListView list = methods.findViewById(R.id.methodList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Flat Rate - Fixed: $ 10", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.text)).getText().toString());
        // Row 1 is free shipping, and its code goes out as both the method code and the carrier
        // code.
        list.performItemClick(null, 1, 1);
        Intent payment = started(methods);
        assertEquals(GuestShippingPayment.class.getName(), payment.getComponent().getClassName());
        assertEquals("freeshipping", payment.getStringExtra("SHIPPINGMETHODCODE"));
        assertEquals("freeshipping", payment.getStringExtra("SHIPPINGCARRIERCODE"));
        // The address from the form is forwarded unchanged as SHIPADDRESS.
        assertEquals(methods.getIntent().getStringExtra("SHIPPINGDATA"), payment.getStringExtra("SHIPADDRESS"));
        // The grand total of 141 equals the grid prices 52 and 89, with nothing added for free
        // shipping.
        assertEquals("141", new JsonParser().parse(payment.getStringExtra("PAYMENTDATA")).getAsJsonObject()
                .getAsJsonObject("totals").get("grand_total").getAsString());
    }

    @Test
    public void shippingMethodsShowsTheStoresRefusal() throws Exception {
        Activity methods = methods(filledForm(0));
        // The stored cart is replaced after the first methods screen, so the row click on the
        // reopened screen goes out for a cart the store does not know.
        prefs.edit().putString("cart", "gone").commit();
        Activity again = open(ShippingMethods.class, methods.getIntent());
        ListView list = again.findViewById(R.id.methodList);
        assertEquals("No such entity with cartId = gone", toast(() -> list.performItemClick(null, 0, 0)));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void paymentShowsTheOrderAndOnlyCheckmoPlacesIt() throws Exception {
        Activity payment = payment(methods(filledForm(0, 1)), 0);
        assertEquals("Ada Lovelace", text(payment, R.id.name));
        assertEquals("12 Analytical Row, ", text(payment, R.id.streetAddress));
        assertEquals("Albany, New York 12207", text(payment, R.id.address));
        assertEquals("flatrate/flatrate", text(payment, R.id.method));
        // Grand total: the 71.5 subtotal plus 10 of flat-rate shipping, less 0 discount, gives
        // 81.5.
        assertEquals("$ 71.5", text(payment, R.id.subTotal));
        assertEquals("$ 10", text(payment, R.id.shippingAmount));
        assertEquals("$ 0", text(payment, R.id.dicountApplied));
        assertEquals("$ 81.5", text(payment, R.id.grandTotal));
        ListView lines = payment.findViewById(R.id.productList);
        assertEquals(View.VISIBLE, lines.getVisibility());
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("QTY: 1", ((TextView) lines.getAdapter().getView(1, null, lines).findViewById(R.id.qty)).getText().toString());

        View next = payment.findViewById(R.id.next);
        // Row 1's payment method is refused with a toast and keeps Next hidden; row 0 is the one
        // that shows Next.
        String toast = toast(() -> paymentCheck(payment, 1).performClick());
        assertTrue(toast.contains("Currently this payment method is disable"));
        assertEquals(View.GONE, next.getVisibility());
        paymentCheck(payment, 0).performClick();
        assertEquals(View.VISIBLE, next.getVisibility());

        // The cart id is read before placing the order, because placing it removes cart from the
        // preferences.
        String cart = prefs.getString("cart", null);
        next.performClick();
        Intent success = started(payment);
        assertEquals(OrderSuccess.class.getName(), success.getComponent().getClassName());
        // The order call carried the stored customer token as a bearer authorization.
        assertEquals("bearer ada-token", StandIn.STORE.authorization());
        assertFalse(prefs.contains("cart"));
        // After the order, the store no longer has the cart.
        assertNull(StandIn.STORE.cartItems(cart));
        JsonObject order = StandIn.STORE.order(success.getStringExtra("ORDERID"));
        assertEquals(2, order.getAsJsonArray("items").size());
        assertEquals("ada@example.com", success.getStringExtra("EMAIL"));

        // A second Next reuses the old cart id, which the store now refuses.
        assertEquals("No such entity with cartId = " + cart, toast(() -> next.performClick()));
    }

    @Test
    public void orderSuccessShowsTheOrderAndLeadsBackToShopping() throws Exception {
        // Products 3 and 2 are in one cart, and the resulting order's subtotal is 114.
        Activity payment = payment(methods(filledForm(3, 2)), 0);
        paymentCheck(payment, 0).performClick();
        payment.findViewById(R.id.next).performClick();
        Intent order = started(payment);
        // The static cart counter rose with the additions.
        assertTrue(MainActivity.notificationCountCart > 0);
        Activity success = open(OrderSuccess.class, order);
        String id = order.getStringExtra("ORDERID");
        assertEquals(114, StandIn.STORE.order(id).get("subtotal").getAsInt());
        assertEquals("Your order # is: " + id, text(success, R.id.orderId));
        assertEquals("Email Address: ada@example.com", text(success, R.id.email));
        // Opening the confirmation resets the counter to 0.
        assertEquals(0, MainActivity.notificationCountCart);
        success.findViewById(R.id.continueShopping).performClick();
        Intent main = started(success);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Continue shopping starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }
}
