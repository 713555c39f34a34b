/*
 * Reads one page of a form template: its number, its size and its list of controls. It hands the
 * page number and the shared field map to each JsonControl.parse, so every control on the page,
 * nested ones included, records which page it belongs to.
 */
package com.melvovex.trexa.eFormApp.entity;

import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.database.tables.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPage {

    private int pageNum;
    private JsonSize size;
    private List<JsonControl> controls;

    public void parse(JSONObject jsonPage, HashMap<String, JSONObject> fontTable, Template template, Map<String, DocumentData> fieldWiseMap) throws JSONException {
        // pageNum is read before the controls so they receive it; when it is absent or null, a new
        // page passes 0.
        if (jsonPage.has("pageNum") && !jsonPage.isNull("pageNum")) {
            this.pageNum = jsonPage.getInt("pageNum");
        }
        //set size in page.
        if (jsonPage.has("size")) {
            JSONObject sizeJson = jsonPage.getJSONObject("size");
            // Both width and height must be present as integers, or parse throws JSONException.
            this.size = new JsonSize(sizeJson.getInt("width"), sizeJson.getInt("height"));
        }
        //controls parsing.
        if (jsonPage.has("controls")) {
            // controls stays null when the page JSON has no "controls" key.
            this.controls = new ArrayList<>();
            JSONArray controlsArray = jsonPage.getJSONArray("controls");
            for (int i = 0; i < controlsArray.length(); i++) {
                JSONObject jsonControl = controlsArray.getJSONObject(i);
                JsonControl control = new JsonControl();
                control.parse(jsonControl, fontTable, template, fieldWiseMap, this.pageNum);
                controls.add(control);
            }
        }
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public JsonSize getSize() {
        return size;
    }

    public void setSize(JsonSize size) {
        this.size = size;
    }

    public List<JsonControl> getControls() {
        return controls;
    }

    public void setControls(List<JsonControl> controls) {
        this.controls = controls;
    }
}
