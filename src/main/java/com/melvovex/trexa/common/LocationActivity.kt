/*
 * Base screen that gathers device location. startLocationRequest asks for fine and coarse
 * permission if needed; then each enabled provider reports its cached fix first and is followed
 * for updates afterwards. Every fix passes through one listener object, which stores it in
 * currentLocation and forwards it to locationListener; subclasses may set that listener or leave
 * it null. Updates are removed in onDestroy rather than onStop, so they continue while the screen
 * is in the background.
 */
package com.melvovex.trexa.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.melvovex.trexa.BaseActivity

/**
 * A screen that asks for the location permission, follows LocationManager updates while it lives,
 * keeps the last fix in currentLocation and hands each fix to locationListener.
 */
open class LocationActivity : BaseActivity() {
    var locationListener: TrexaLocationListener? = null
    var currentLocation: Location? = null
    /**
     * Lazy because system services are available only once the activity is attached.
     */
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    /**
     * A single instance, so the one removeUpdates call cancels the updates of every provider
     * registered with it.
     */
    private val updates = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            currentLocation = location
            locationListener?.onLocationReceived(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun startLocationRequest() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestUpdates()
        } else {
            // The answer returns through onRequestPermissionsResult under LOCATION_REQUEST.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        // getProviders(true) lists only enabled providers; when none is enabled, nothing is
        // requested and no fix arrives.
        for (provider in locationManager.getProviders(true)) {
            // Cached fixes go through the same path right away. With several providers,
            // currentLocation holds whichever was read last.
            locationManager.getLastKnownLocation(provider)?.let { updates.onLocationChanged(it) }
            // Updates come at most about every 10 seconds and only after a move of 10 metres.
            locationManager.requestLocationUpdates(provider, 10000L, 10f, updates)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The super call lets BaseActivity handle its own request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result, the fine-location grant, decides whether updates start.
        if (requestCode == LOCATION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestUpdates()
        }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(updates)
        super.onDestroy()
    }

    companion object {
        const val LOCATION_REQUEST = 7002
    }
}
