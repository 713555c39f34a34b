/*
 * Callback interface that receives a Location once one is obtained.
 */
package com.melvovex.trexa.common;

import android.location.Location;

public interface TrexaLocationListener {
    void onLocationReceived(Location location);
}
