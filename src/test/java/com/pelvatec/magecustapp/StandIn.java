package com.pelvatec.magecustapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvatec.magecustapp.utility.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandInStore;

/** The tests' and the start's one helper: the stand-in store, the launcher, and waiting on replies. */
public final class StandIn {
    public static final StandInStore STORE = start();

    private static StandInStore start() {
        try {
            return StandInStore.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the stand-in's URL as the store URL, as the first screen does. */
    public static void saveUrl() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).edit().putString("host", STORE.url()).commit();
        new PrefManager(app).setIsUrlSet(false);
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names, found through the package manager. */
    public static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the action and waits for the toast that it shows; returns the toast's text. */
    public static String toast(Runnable action) throws Exception {
        final int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            Thread.sleep(10);
        }
    }
}
