package com.melvovex.trexa.eFormApp.entity;

/**
 * A page's size, the coordinate space of its controls' bounds.
 */
public class JsonSize {
    private int width;
    private int height;

    public JsonSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
