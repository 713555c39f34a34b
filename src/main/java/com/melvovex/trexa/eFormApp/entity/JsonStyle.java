/*
 * Holds the text styling of a form control (font name and size, colour, alignment, bold, italic
 * and underline) and fills it from a JSON object. parse returns the same instance, so callers can
 * write new JsonStyle().parse(json), and it only overwrites fields whose key is present and
 * non-null.
 */
package com.melvovex.trexa.eFormApp.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStyle {
	/**
	 * Stored as a float, but parse fills it through getInt, so a JSON size of 12.5 becomes 12.0.
	 */
	private float fontSize;
	private String fontName;
	private String alignment;
	private String color;
	private boolean isBold;
	private boolean isItalic;
	private boolean isUnderline;

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isBold() {
		return isBold;
	}

	public void setBold(boolean isBold) {
		this.isBold = isBold;
	}

	public boolean isItalic() {
		return isItalic;
	}

	public void setItalic(boolean isItalic) {
		this.isItalic = isItalic;
	}

	public boolean isUnderline() {
		return isUnderline;
	}

	public void setUnderline(boolean isUnderline) {
		this.isUnderline = isUnderline;
	}

	/**
	 * A key is copied only when it is present and not JSON null. An absent key keeps the previous
	 * value, so parsing into an existing style layers overrides on top of it. A value the getter
	 * cannot convert, such as an object given for isBold, throws JSONException.
	 */
	public JsonStyle parse(JSONObject jStyle) throws JSONException {
		if (jStyle.has("fontName") && !jStyle.isNull("fontName")) {
			this.fontName = jStyle.getString("fontName");
		}
		if (jStyle.has("fontSize") && !jStyle.isNull("fontSize")) {
			this.fontSize = jStyle.getInt("fontSize");
		}
		if (jStyle.has("color") && !jStyle.isNull("color")) {
			this.color = jStyle.getString("color");
		}
		if (jStyle.has("isBold") && !jStyle.isNull("isBold")) {
			this.isBold = jStyle.getBoolean("isBold");
		}
		if (jStyle.has("isItalic") && !jStyle.isNull("isItalic")) {
			this.isItalic = jStyle.getBoolean("isItalic");
		}
		if (jStyle.has("isUnderline") && !jStyle.isNull("isUnderline")) {
			this.isUnderline = jStyle.getBoolean("isUnderline");
		}
		if (jStyle.has("alignment") && !jStyle.isNull("alignment")) {
			this.alignment = jStyle.getString("alignment");
		}
		return this;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

}
