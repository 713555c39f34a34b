/*
 * Builds a form template from its JSON description: top-level flags, a default control style, an
 * attachment definition and an ordered list of pages. parse reads the scalar settings first. It
 * then creates one JsonPage per entry of the pages array and hands each page the same form map,
 * Template and document-data map, so every page parses against shared lookup data. Fields whose
 * keys are missing keep their current values, which on a new instance are null or false.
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

public class JsonTemplate {
	private String name;
	/**
	 * Filled from the defaultControlStyle key, not a key named defaultStyle.
	 */
	private JsonStyle defaultStyle;
	private AttachmentDefinition attachmentDef;
	private boolean allowPrinting;
	private boolean allowEmail;
	private boolean highlightControls;
	private boolean locationCapture;
	private List<JsonPage> pages;

	/**
	 * Unlike JsonStyle.parse, this returns void, so it changes this instance in place and cannot
	 * be chained.
	 */
	public void parse(JSONObject jForm, HashMap<String, JSONObject> form, Template template,Map<String,DocumentData> docMap) throws JSONException {
		if (jForm.has("name") && !jForm.isNull("name"))
			this.name = jForm.getString("name");
		if (jForm.has("attachmentDef") && !jForm.isNull("attachmentDef"))
			this.attachmentDef = new AttachmentDefinition().parse(jForm.getJSONObject("attachmentDef"));
		if (jForm.has("defaultControlStyle"))
			this.defaultStyle = new JsonStyle().parse(jForm.getJSONObject("defaultControlStyle"));
		if (jForm.has("allowPrinting") && !jForm.isNull("allowPrinting"))
			this.allowPrinting = jForm.getBoolean("allowPrinting");
		if (jForm.has("allowEmail") && !jForm.isNull("allowEmail"))
			this.allowEmail = jForm.getBoolean("allowEmail");
		if (jForm.has("locationCapture") && !jForm.isNull("locationCapture"))
			this.locationCapture = jForm.getBoolean("locationCapture");
		if (jForm.has("highlightControls") && !jForm.isNull("highlightControls"))
			this.highlightControls = jForm.getBoolean("highlightControls");
		// pages is only assigned when the key exists; otherwise it keeps its previous value, which
		// is null on a new instance, so callers of getPages must allow for null. An empty array
		// gives an empty list.
		if (jForm.has("pages")) {
			JSONArray jPages = jForm.getJSONArray("pages");
			pages = new ArrayList<JsonPage>();
			// Pages are added in array order, so index i in the list matches index i in the JSON.
			for (int i = 0; i < jPages.length(); i++) {
				JsonPage aPage = new JsonPage();
				aPage.parse(jPages.getJSONObject(i), form,template,docMap);
				pages.add(aPage);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JsonStyle getDefaultStyle() {
		return defaultStyle;
	}

	public void setDefaultStyle(JsonStyle defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	public AttachmentDefinition getAttachmentDef() {
		return attachmentDef;
	}

	public void setAttachmentDef(AttachmentDefinition attachmentDef) {
		this.attachmentDef = attachmentDef;
	}

	public boolean isAllowPrinting() {
		return allowPrinting;
	}

	public void setAllowPrinting(boolean allowPrinting) {
		this.allowPrinting = allowPrinting;
	}

	public boolean isAllowEmail() {
		return allowEmail;
	}

	public void setAllowEmail(boolean allowEmail) {
		this.allowEmail = allowEmail;
	}

	public boolean isHighlightControls() {
		return highlightControls;
	}

	public void setHighlightControls(boolean highlightControls) {
		this.highlightControls = highlightControls;
	}

	public List<JsonPage> getPages() {
		return pages;
	}

	public void setPages(List<JsonPage> pages) {
		this.pages = pages;
	}

	public boolean isLocationCapture() {
		return locationCapture;
	}

	public void setLocationCapture(boolean locationCapture) {
		this.locationCapture = locationCapture;
	}

	

}
