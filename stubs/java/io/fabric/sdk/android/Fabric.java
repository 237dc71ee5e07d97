/*
 * Stand-in for the Fabric kit loader (stubs/, see README): it only logs which kits it was handed.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
