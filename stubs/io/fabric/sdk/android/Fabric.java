/*
 * Stand-in for Fabric with Crashlytics crash reporting, which is not served here: it reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
