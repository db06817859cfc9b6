/*
 * Keeps a static reference to the running Application, set in onCreate; getInstance returns null
 * until then.
 */
package com.pelvatec.magecustapp.startup;

import android.app.Application;

public class MagentoApplication extends Application {
    private static MagentoApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MagentoApplication getInstance() {
        return mInstance;
    }
}
