package com.melvovex.trexa.eFormApp.entity;

import org.json.JSONObject;

/**
 * The colour of one option-list item, from the data source's valueColors.
 */
public class OptionItemColor {
    private String backgroundColor;

    public OptionItemColor(JSONObject json) {
        this.backgroundColor = json.optString("backgroundColor", null);
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
}
