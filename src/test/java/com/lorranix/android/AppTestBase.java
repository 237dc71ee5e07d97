package com.lorranix.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorranix.android.data.SearchProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.host.Device;

/** The app on the device stand-in, driven as a user drives it; each test starts with a new install. */
public abstract class AppTestBase extends Device {

    protected AppTestBase() {
        echo = Boolean.getBoolean("echo");
    }

    /** Each test is a new process: the app's server singleton starts anew with this test's application. */
    @Override
    public String boot() throws Exception {
        Field instance = SearchProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return super.boot();
    }

    /** A first launch that accepts the terms of use: ends on the home screen. */
    protected String home() throws Exception {
        boot();
        String screen = run("dialog Accept");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.HomeScreen"));
        return screen;
    }

    /** Asserts that the text (a screen, a URL) holds each of the parts. */
    protected static void has(String screen, String... parts) {
        for (String p : parts) assertTrue("missing <" + p + "> in\n" + screen, screen.contains(p));
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("saprefs", Context.MODE_PRIVATE);
    }
}
