// Plain stand-in of Crashlytics for this build: the crash reporting service is not rebuilt.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
