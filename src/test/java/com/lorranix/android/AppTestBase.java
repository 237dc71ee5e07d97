package com.lorranix.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import standin.host.Device;

/** The app on the device stand-in, driven as a user drives it; each test starts with a new install. */
public abstract class AppTestBase extends Device {

    protected AppTestBase() {
        echo = Boolean.getBoolean("echo");
    }

    /** A first launch that accepts the terms of use: ends on the home screen. */
    protected String home() throws Exception {
        boot();
        String screen = run("dialog Accept");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.HomeScreen"));
        return screen;
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("saprefs", Context.MODE_PRIVATE);
    }
}
