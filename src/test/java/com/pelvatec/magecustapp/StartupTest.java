package com.pelvatec.magecustapp;

import static com.pelvatec.magecustapp.StandIn.toast;
import static com.pelvatec.magecustapp.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.pelvatec.magecustapp.startup.CreateCustomer;
import com.pelvatec.magecustapp.startup.LoginCustomer;
import com.pelvatec.magecustapp.startup.MainActivity;
import com.pelvatec.magecustapp.startup.StoreMagentoUrl;
import com.pelvatec.magecustapp.utility.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store URL, creating an account and logging in. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Pumps the main looper until the screen has started something, then consumes that intent so
     * the next call sees the one after it. A screen that never starts one fails after ten seconds.
     */
    static Intent started(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clearing the active network makes the screens report being offline, as the URL test expects.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Clicks Next itself and returns the screen; callers either pass it to started or wait for a
     * toast.
     */
    private Activity signUp(String email) throws Exception {
        Activity screen = Robolectric.buildActivity(CreateCustomer.class).setup().get();
        type(screen, R.id.fname, "Ada");
        type(screen, R.id.lname, "Lovelace");
        type(screen, R.id.email, email);
        type(screen, R.id.password, "Secret123");
        screen.findViewById(R.id.next).performClick();
        return screen;
    }

    /**
     * Leaves Next unclicked so tests can trigger each refusal in turn.
     */
    private Activity login(String email, String password) {
        Activity screen = Robolectric.buildActivity(LoginCustomer.class).setup().get();
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        return screen;
    }

    @Test
    public void launcherIsTheStoreUrlScreenAndWantsAUrl() throws Exception {
        // No saveUrl runs here, so no host is stored and the launcher opens the URL screen.
        Activity first = StandIn.launch();
        assertTrue(first instanceof StoreMagentoUrl);
        assertEquals("Url is required", toast(() -> first.findViewById(R.id.next).performClick()));
    }

    @Test
    public void storeUrlIsSavedAndTheNextLaunchGoesOn() throws Exception {
        Activity first = StandIn.launch();
        type(first, R.id.url, StandIn.STORE.url());
        // A valid URL starts account creation and stores the URL as host.
        first.findViewById(R.id.next).performClick();
        assertEquals(CreateCustomer.class.getName(), started(first).getComponent().getClassName());
        assertEquals(StandIn.STORE.url(), prefs.getString("host", null));

        // Once a host is stored, the launcher forwards straight to account creation and finishes
        // itself.
        Activity again = StandIn.launch();
        assertEquals(CreateCustomer.class.getName(), started(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void storeUrlRefusesABadUrlAndOffline() throws Exception {
        Activity first = StandIn.launch();
        type(first, R.id.url, "not a url");
        assertEquals("Url is not valid", toast(() -> first.findViewById(R.id.next).performClick()));
        // Going offline after the bad URL makes even the valid URL fail, on the connection check.
        offline();
        type(first, R.id.url, StandIn.STORE.url());
        assertEquals("Please Check Internet Connection", toast(() -> first.findViewById(R.id.next).performClick()));
        // Neither attempt stored a host.
        assertNull(prefs.getString("host", null));
    }

    @Test
    public void createAccountSavesTheNameAndOpensLogin() throws Exception {
        StandIn.saveUrl();
        Activity screen = signUp("ada@example.com");
        assertEquals(LoginCustomer.class.getName(), started(screen).getComponent().getClassName());
        // The entered email and names are stored; the checkout's address form prefills from these
        // keys.
        assertEquals("ada@example.com", prefs.getString("email", null));
        assertEquals("Ada", prefs.getString("fname", null));
        assertEquals("Lovelace", prefs.getString("lname", null));
    }

    @Test
    public void createAccountAsksForEachFieldAndRefusesAKnownEmail() throws Exception {
        StandIn.saveUrl();
        Activity screen = Robolectric.buildActivity(CreateCustomer.class).setup().get();
        Runnable next = () -> screen.findViewById(R.id.next).performClick();
        // Each Next reports the first empty field, in the order first name, last name, email, then
        // password.
        assertEquals("FirstName is required", toast(next));
        type(screen, R.id.fname, "Ada");
        assertEquals("LastName is required", toast(next));
        type(screen, R.id.lname, "Lovelace");
        assertEquals("Email is required", toast(next));
        type(screen, R.id.email, "twice@example.com");
        assertEquals("Password is required", toast(next));

        // The first sign-up with this email succeeds and opens login.
        started(signUp("twice@example.com"));
        Activity second = signUp("twice@example.com");
        // The click already happened inside signUp; the empty action still works because the
        // refusal's toast only appears while waitFor pumps the looper for the reply.
        assertEquals("A customer with the same email address already exists in an associated website.", toast(() -> { }));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void createAccountLeadsAnExistingCustomerToLoginAndALoggedInOneOn() throws Exception {
        Activity screen = Robolectric.buildActivity(CreateCustomer.class).setup().get();
        screen.findViewById(R.id.login).performClick();
        assertEquals(LoginCustomer.class.getName(), started(screen).getComponent().getClassName());

        // With first-time launch off, account creation forwards straight to MainActivity.
        new PrefManager(app).setFirstTimeLaunch(false);
        Activity again = Robolectric.buildActivity(CreateCustomer.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void loginStoresTheTokenAndOpensTheProducts() throws Exception {
        StandIn.saveUrl();
        started(signUp("grace@example.com"));
        Activity screen = login("grace@example.com", "Secret123");
        screen.findViewById(R.id.next).performClick();
        Intent main = started(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so back cannot return to the startup screens.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The stored token is asserted to be 32 characters long.
        assertEquals(32, prefs.getString("token", "").length());
        // A successful login turns off the first-time flag, which makes account creation forward
        // to the products.
        assertFalse(new PrefManager(app).isFirstTimeLaunch());
    }

    @Test
    public void loginAsksForEachFieldAndRefusesAWrongPassword() throws Exception {
        StandIn.saveUrl();
        started(signUp("alan@example.com"));
        // Both fields start empty, so each Next reports the next missing one.
        Activity screen = login("", "");
        Runnable next = () -> screen.findViewById(R.id.next).performClick();
        assertEquals("Email is required", toast(next));
        type(screen, R.id.email, "alan@example.com");
        assertEquals("Password is required", toast(next));
        type(screen, R.id.password, "wrong");
        // A wrong password gets the store's sign-in refusal as the toast.
        assertEquals("The account sign-in was incorrect or your account is disabled temporarily. Please wait and try again later.", toast(next));
        // A failed login stores no token and leaves the first-time flag on.
        assertNull(prefs.getString("token", null));
        assertTrue(new PrefManager(app).isFirstTimeLaunch());
    }
}
