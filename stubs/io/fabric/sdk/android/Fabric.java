// Plain stand-in of Fabric for this build: the crash reporting service is not rebuilt, so nothing starts.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
