/*
 * Single-method callback; implementers put their follow-up action in onGrant.
 */
package com.melvovex.trexa.common;

public interface PermissionRequestListener {

    public void onGrant();
}
