package com.melvovex.trexa.eFormApp.entity;

import com.melvovex.trexa.common.Dimension;

/**
 * A page's size, the coordinate space of its controls' bounds.
 */
public class JsonSize extends Dimension {

    public JsonSize(int width, int height) {
        super(width, height);
    }
}
