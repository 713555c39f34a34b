/*
 * Describes what input a form field accepts: which kinds of characters are allowed, length limits,
 * whether the field is mandatory or location-aware, handwriting and character-case options, and
 * box-style entry with a character count. parse copies each recognised key from a JSON object into
 * these fields and returns this, so it can be chained right after construction.
 */
package com.melvovex.trexa.eFormApp.entity;

import com.melvovex.trexa.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValueTypeDef {

	private boolean allowDate;
	private boolean allowTime;
	private boolean allowAlpha;
	private boolean allowNumber;
	/**
	 * On a new instance both length limits are 0 until parse finds their keys.
	 */
	private int minLength;
	private int maxLength;
	private boolean isMandatory;
	private boolean isLocationAware;
	private String handwritingType;
	private String characterCase;
	private boolean isBoxFieldInput;
	private int numberOfCharacters;

	/**
	 * Named values for characterCase; parse stores the JSON string exactly as given and does not
	 * compare it with these.
	 */
	public static final String SENTENCE_CASE = "SENTENCE_CASE";
	public static final String CAPITALIZED_CASE = "CAPITALIZED_CASE";
	public static final String UPPER_CASE = "UPPER_CASE";
	public static final String LOWER_CASE = "LOWER_CASE";

	public JsonValueTypeDef parse(JSONObject jType) throws JSONException {
		// Most keys here are checked only with has, so the input must not carry JSON null for the
		// boolean and int keys: getBoolean or getInt would throw JSONException. Only
		// isBoxFieldInput and numberOfCharacters skip null values.
		if (jType.has("allowDate"))
			this.allowDate = jType.getBoolean("allowDate");
		if (jType.has("allowTime"))
			this.allowTime = jType.getBoolean("allowTime");
		if (jType.has("allowAlpha"))
			this.allowAlpha = jType.getBoolean("allowAlpha");
		if (jType.has("allowNumber"))
			this.allowNumber = jType.getBoolean("allowNumber");
		if (jType.has("minLength"))
			this.minLength = jType.getInt("minLength");
		if (jType.has("maxLength")) {
			// maxLength is read as text and converted only when Utils.validStr accepts it;
			// otherwise the previous value stays. Text that is not a whole number, such as "10.5",
			// makes Integer.valueOf throw NumberFormatException.
			String str = jType.getString("maxLength");
			if (Utils.validStr(str)) {
				this.maxLength = Integer.valueOf(str);
			}
		}
		if (jType.has("isMandatory"))
			this.isMandatory = jType.getBoolean("isMandatory");
		if (jType.has("isLocationAware"))
			this.isLocationAware = jType.getBoolean("isLocationAware");
		if (jType.has("handwritingType"))
			this.handwritingType = jType.getString("handwritingType");
		if (jType.has("characterCase"))
			this.characterCase = jType.getString("characterCase");
		if (jType.has("isBoxFieldInput") && !jType.isNull("isBoxFieldInput"))
			this.isBoxFieldInput = jType.getBoolean("isBoxFieldInput");
		if (jType.has("numberOfCharacters") && !jType.isNull("numberOfCharacters"))
			this.numberOfCharacters = jType.optInt("numberOfCharacters");
		return this;
	}

	public boolean isLocationAware() {
		return isLocationAware;
	}

	public void setLocationAware(boolean isLocationAware) {
		this.isLocationAware = isLocationAware;
	}

	public boolean isAllowDate() {
		return allowDate;
	}

	public void setAllowDate(boolean allowDate) {
		this.allowDate = allowDate;
	}

	public boolean isAllowTime() {
		return allowTime;
	}

	public void setAllowTime(boolean allowTime) {
		this.allowTime = allowTime;
	}

	public boolean isAllowAlpha() {
		return allowAlpha;
	}

	public void setAllowAlpha(boolean allowAlpha) {
		this.allowAlpha = allowAlpha;
	}

	public boolean isAllowNumber() {
		return allowNumber;
	}

	public void setAllowNumber(boolean allowNumber) {
		this.allowNumber = allowNumber;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}

	public String getCharacterCase() {
		return characterCase;
	}

	public void setCharacterCase(String characterCase) {
		this.characterCase = characterCase;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getHandwritingType() {
		return handwritingType;
	}

	public void setHandwritingType(String handwritingType) {
		this.handwritingType = handwritingType;
	}

	public boolean isBoxFieldInput() {
		return isBoxFieldInput;
	}

	public void setBoxFieldInput(boolean isBoxFieldInput) {
		this.isBoxFieldInput = isBoxFieldInput;
	}

	public int getNumberOfCharacters() {
		return numberOfCharacters;
	}

	public void setNumberOfCharacters(int numberOfCharacters) {
		this.numberOfCharacters = numberOfCharacters;
	}
}
