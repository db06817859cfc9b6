package com.pelvatec.magecustapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the stand-in store, starts the app as Android would, from the manifest's
 * launcher, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in store running. Store URL to type on the first screen: " + StandIn.STORE.url());
        Activity first = StandIn.launch();
        System.out.println("First screen: " + first.getClass().getSimpleName());
        print(first.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + text.getText() + "] hint: [" + (text.getHint() == null ? "" : text.getHint()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
