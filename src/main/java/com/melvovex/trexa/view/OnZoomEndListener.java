/*
 * A single callback with no arguments, for notice that a zoom has ended.
 */
package com.melvovex.trexa.view;

public interface OnZoomEndListener {
    void onZoomEnd();
}
