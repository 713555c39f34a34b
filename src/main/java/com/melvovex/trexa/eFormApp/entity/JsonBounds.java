/*
 * Reads a control's position and size from its template JSON. Each of the four keys must be
 * present as an integer, or the constructor throws JSONException and the control cannot be built.
 */
package com.melvovex.trexa.eFormApp.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control's rectangle in the page's size space: origin top-left, y downward.
 */
public class JsonBounds {
    private int x;
    private int y;
    private int width;
    private int height;

    public JsonBounds(JSONObject bounds) throws JSONException {
        this.x = bounds.getInt("x");
        this.y = bounds.getInt("y");
        this.width = bounds.getInt("width");
        this.height = bounds.getInt("height");
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
