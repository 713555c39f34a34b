/*
 * Represents one control of a form template parsed from JSON. It keeps the entered value in a
 * DocumentData record, validates it, and computes or formats it with the Rhino JavaScript engine.
 * parse fills the fields from a control object, recurses into nested "controls", takes the saved
 * record from fieldDataMap by fieldName, and loads option values and colors from a data source
 * file next to the template. getErrors combines the private required, length and numeric checks
 * into DocumentErrorItem entries, and isValidControl reduces that list to a boolean. formatValue
 * and calculateValueFromDependencyControl each enter a Rhino context, load bundled scripts from
 * the app assets into a fresh scope, evaluate one expression, and exit the context in a finally
 * block.
 */
package com.melvovex.trexa.eFormApp.entity;

import android.content.Context;

import com.melvovex.trexa.common.DateUtils;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.database.tables.Template;
import com.melvovex.trexa.eFormApp.common.FileUtils;
import com.melvovex.trexa.entity.DocumentErrorItem;
import com.melvovex.trexa.entity.ErrorType;
import com.melvovex.trexa.utils.AppLogger;
import com.melvovex.trexa.utils.Utils;

import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;

public class JsonControl {
    private ControlType type;
    private String fieldName;
    private String displayName;
    private int sequenceNum;
    private boolean isReadOnly;
    private boolean isLinked;
    private boolean isMultiLine;
    private String dataSourceName;
    private JsonBounds bounds;
    /**
     * Raw "fieldValue" string from the template JSON. It is kept apart from dataBaseField, so
     * getFieldValue, validation and formulas never read it.
     */
    private String value;
    private int pageNumber;
    private List<JsonControl> controls;
    private JsonStyle style;
    private String valueType;
    private JsonValueTypeDef valueTypeDef;
    private JsonDataSource dataSource;
    /**
     * Record that holds the live value. It starts as an empty DocumentData so getFieldValue works
     * before parse, and parse replaces it with the matching fieldDataMap entry when one exists.
     */
    private DocumentData dataBaseField = new DocumentData();
    private String formatMask;
    /**
     * Names of the controls whose values feed formulaExpression. parse appends to this list rather
     * than replacing it.
     */
    private List<String> formulaDependencies = new ArrayList<>();
    private List<JsonControl> dependentControlList = new ArrayList<>();
    private List<JsonControl> linkedControls = new ArrayList<>();

    private String linkedFieldName;
    private int linkedFieldPage;

    /**
     * Option strings read from the data source file's "values" array. It stays empty when the
     * control names no data source or the file is missing.
     */
    private List<String> dataSourceValueList = new ArrayList<>();

    private List<OptionItemColor> optionListColors = new ArrayList<>();

    private JsonControlBehavior behavior;
    private boolean hasCalculationError = false;
    private String formulaExpression;
    private String defaultValue;


    /**
     * Returns an empty string only when dataBaseField has been set to null, for example through
     * setDataBaseField(null).
     */
    public String getFieldValue() {
        if (dataBaseField != null) {
            return dataBaseField.getFieldValue();
        }
        return "";
    }

    /**
     * When the record has been nulled, a new one is built with this control's field name and the
     * text of its type before the value is stored.
     */
    public void setFieldValue(String value) {
        if (dataBaseField == null) {
            dataBaseField = new DocumentData();
            dataBaseField.setFieldName(getFieldName());
            dataBaseField.setFieldValue(getFieldValue());
            dataBaseField.setFieldType(type.text);
        }
        dataBaseField.setFieldValue(value);
    }

    /**
     * True when getErrors produces no entries, so every check runs and every message is built on
     * each call.
     */
    public boolean isValidControl() {
        return getErrors().isEmpty();
    }

    public boolean isLocationAware() {
        return this.valueTypeDef != null && this.valueTypeDef.isLocationAware();
    }

    /**
     * A mandatory, editable control whose stored value fails Utils.validStr is in error. Without a
     * valueTypeDef or a record, nothing is required.
     */
    private boolean hasRequiredFieldError() {
        if (valueTypeDef != null && !isReadOnly
                && valueTypeDef.isMandatory()) {
            if (dataBaseField != null
                    && !Utils.validStr(dataBaseField.getFieldValue())) {
                AppLogger.infoLog("has Req field error:" + getControlName());
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only to a non-empty value and leaves empty ones to the required check. With
     * minLength 3, "ab" is an error and "" is not. A minLength of 0 turns the check off.
     */
    private boolean hasMinLengthError() {
        if (valueTypeDef != null && !isReadOnly
                && dataBaseField != null && valueTypeDef.getMinLength() > 0
                && Utils.validStr(dataBaseField.getFieldValue())
                && dataBaseField.getFieldValue().length() < valueTypeDef.getMinLength()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isValidNumber() {
        return dataBaseField != null
                && Utils.validStr(dataBaseField.getFieldValue())
                && Utils.isValidNumber(dataBaseField.getFieldValue());
    }

    /**
     * Mirrors the minimum check: with maxLength 5, "abcdef" is an error, and a maxLength of 0 or
     * less turns the check off.
     */
    private boolean hasMaxLengthError() {
        if (valueTypeDef != null && !isReadOnly
                && dataBaseField != null && valueTypeDef != null
                && valueTypeDef.getMaxLength() > 0
                && Utils.validStr(dataBaseField.getFieldValue())
                && dataBaseField.getFieldValue().length() > valueTypeDef.getMaxLength()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Builds a fresh list on each call. The required check applies to every type. The text and
     * number checks run only when the required check passes, so an empty mandatory field gets a
     * single message rather than several.
     */
    public List<DocumentErrorItem> getErrors() {
        List<DocumentErrorItem> errorList = new ArrayList<>();
        if (hasRequiredFieldError()) {
            // Page numbers are shown one higher than stored, so pageNumber 0 appears as "Page 1".
            String locationStr = "Page " + (getPageNumber() + 1) + " - " + getControlName();
            String errorMessage = "Value can not be blank";

            // The generic blank-value message is swapped for a type-specific one for image,
            // drawing and signature controls.
            if (getType() == ControlType.DF_CONTROL_TYPE_IMAGE) {
                errorMessage = "Image is required";
            } else if (getType() == ControlType.DF_CONTROL_TYPE_DRAWING) {
                errorMessage = "Drawing is required";
            } else if (getType() == ControlType.DF_CONTROL_TYPE_SIGNATURE) {
                errorMessage = "Signature is required";
            }
            errorList.add(new DocumentErrorItem(locationStr, errorMessage, this, ErrorType.FIELD_ERROR));
        }

        if (type == ControlType.DF_CONTROL_TYPE_TEXT) {
            if (!hasRequiredFieldError()) {
                if (hasMinLengthError()) {
                    String locationStr = "Page " + (getPageNumber() + 1) + " - " + getControlName();
                    String errorMessage = "Value must have minimum length " + valueTypeDef.getMinLength() + " of characters";
                    errorList.add(new DocumentErrorItem(locationStr, errorMessage, this, ErrorType.FIELD_ERROR));
                }
                if (hasMaxLengthError()) {
                    String locationStr = "Page " + (getPageNumber() + 1) + " - " + getControlName();
                    String errorMessage = "Value must have maximum length " + valueTypeDef.getMaxLength() + " of characters";
                    errorList.add(new DocumentErrorItem(locationStr, errorMessage, this, ErrorType.FIELD_ERROR));
                }
            }
        } else if (type == ControlType.DF_CONTROL_TYPE_NUMBER) {
            // A non-empty value that Utils.isValidNumber rejects gets the numeric message. An
            // empty optional value passes.
            if (!hasRequiredFieldError() && Utils.validStr(getFieldValue())) {
                if (!isValidNumber()) {
                    String locationStr = "Page " + (getPageNumber() + 1) + " - " + getControlName();
                    String errorMessage = "Input must be numeric value.";
                    errorList.add(new DocumentErrorItem(locationStr, errorMessage, this, ErrorType.FIELD_ERROR));
                }
            }
            // For number controls, minLength and maxLength act as value bounds rather than
            // lengths. With minLength 10, "5" gives "Value is less then minimum value 10"; with
            // maxLength 100, "250" gives the maximum message. A bound of 0 or less disables that
            // side, and parse failures are caught and only printed.
            if (!hasRequiredFieldError() && isValidNumber()) {
                try {
                    double value = Double.parseDouble(dataBaseField.getFieldValue());
                    if (valueTypeDef != null && !isReadOnly && dataBaseField != null && valueTypeDef.getMinLength() > 0 && value < valueTypeDef.getMinLength()) {
                        String locationStr = "Page " + (getPageNumber() + 1) + " - " + getControlName();
                        String errorMessage = "Value is less then minimum value " + valueTypeDef.getMinLength();
                        errorList.add(new DocumentErrorItem(locationStr, errorMessage, this, ErrorType.FIELD_ERROR));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    double value = Double.parseDouble(dataBaseField.getFieldValue());
                    if (valueTypeDef != null && !isReadOnly && dataBaseField != null && valueTypeDef != null && valueTypeDef.getMaxLength() > 0 && value > valueTypeDef.getMaxLength()) {
                        String locationStr = "Page " + (getPageNumber() + 1) + " - " + getControlName();
                        String errorMessage = "Value is greater then maximum value " + valueTypeDef.getMaxLength();
                        errorList.add(new DocumentErrorItem(locationStr, errorMessage, this, ErrorType.FIELD_ERROR));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (valueTypeDef != null && !isReadOnly
                && valueTypeDef.isBoxFieldInput()
                && dataBaseField != null && Utils.validStr(dataBaseField.getFieldValue())
                && dataBaseField.getFieldValue().length() > valueTypeDef.getNumberOfCharacters()) {
            // Reached only for types other than text and number. A box-field input whose value is
            // longer than numberOfCharacters, such as 7 characters against 6, gets this error.
            String locationStr = "Page " + (getPageNumber() + 1) + " - " + getControlName();
            String errorMessage = "Value should not be greater then " + valueTypeDef.getNumberOfCharacters() + " characters";
            errorList.add(new DocumentErrorItem(locationStr, errorMessage, this, ErrorType.FIELD_ERROR));
        }

        return errorList;
    }

    /**
     * Label used in error locations and logs: displayName if it is non-empty, else fieldName, else
     * an empty string.
     */
    public String getControlName(){
        if(Utils.validStr(displayName)){
            return displayName;
        }else if(Utils.validStr(fieldName)){
            return fieldName;
        }
        return "";
    }

    /**
     * Every key is optional, and a missing key leaves its field as it was. Nested controls receive
     * the same page number, template and fieldDataMap, so children report their parent's page. A
     * JSONException from a wrongly shaped value, such as a non-object "bounds", propagates to the
     * caller, while failures inside the data source block are caught.
     */
    public void parse(JSONObject jsonControl, HashMap<String, JSONObject> fontTable, Template template, Map<String, DocumentData> fieldDataMap, int pageNumber) throws JSONException {
        this.pageNumber = pageNumber;
        if (jsonControl.has("type")) {
            this.type = ControlType.fromString(jsonControl.getString("type"));
        }
        if (jsonControl.has("fieldName")) {
            this.fieldName = jsonControl.getString("fieldName");
        }
        if (jsonControl.has("displayName")) {
            this.displayName = jsonControl.getString("displayName");
        }
        if (jsonControl.has("sequenceNum")) {
            this.sequenceNum = jsonControl.getInt("sequenceNum");
        }
        // Left null when absent or JSON null. That switches off every check except the non-numeric
        // check for number controls.
        if (jsonControl.has("valueTypeDef") && !jsonControl.isNull("valueTypeDef")) {
            this.valueTypeDef = new JsonValueTypeDef().parse(jsonControl.getJSONObject("valueTypeDef"));
        }
        if (jsonControl.has("isReadOnly")) {
            this.isReadOnly = jsonControl.getBoolean("isReadOnly");
        }
        if (jsonControl.has("isLinked")) {
            this.isLinked = jsonControl.getBoolean("isLinked");
        }
        if (jsonControl.has("linkedFieldName") && !jsonControl.isNull("linkedFieldName")) {
            this.linkedFieldName = jsonControl.getString("linkedFieldName");
        }
        if (jsonControl.has("linkedFieldPage") && !jsonControl.isNull("linkedFieldPage")) {
            this.linkedFieldPage = jsonControl.getInt("linkedFieldPage");
        }
        if (jsonControl.has("isMultiLine")) {
            this.isMultiLine = jsonControl.getBoolean("isMultiLine");
        }
        // Stored in value, not in the DocumentData record; during parse the record's value comes
        // only from fieldDataMap.
        if (jsonControl.has("fieldValue")) {
            this.value = jsonControl.getString("fieldValue");
        }
        if (jsonControl.has("defaultValue")) {
            this.defaultValue = jsonControl.getString("defaultValue");
        }
        if (jsonControl.has("bounds")) {
            this.bounds = new JsonBounds(jsonControl.getJSONObject("bounds"));
        }
        if (jsonControl.has("style")) {
            this.style = new JsonStyle().parse(jsonControl.getJSONObject("style"));
        }

        // Runs after fieldName has been read above. A match makes this control use the map's
        // record object itself, so controls with the same fieldName share one value.
        if (fieldDataMap.containsKey(fieldName)) {
            dataBaseField = fieldDataMap.get(fieldName);
        }

        if (jsonControl.has("controls")) {
            JSONArray controlArray = jsonControl.getJSONArray("controls");
            this.controls = new ArrayList<>();
            for (int i = 0; i < controlArray.length(); i++) {
                JsonControl control = new JsonControl();
                control.parse(controlArray.getJSONObject(i), fontTable, template, fieldDataMap, pageNumber);
                this.controls.add(control);
            }
        }
        if (jsonControl.has("formulaExpression") && !jsonControl.isNull("formulaExpression")) {
            this.formulaExpression = jsonControl.getString("formulaExpression");
        }
        // Dependency names keep their JSON case here; calculateValueFromDependencyControl
        // lowercases them when binding.
        if (jsonControl.has("formulaDependencies") && !jsonControl.isNull("formulaDependencies")) {
            JSONArray jsonArray = jsonControl.getJSONArray("formulaDependencies");
            for (int i = 0; i < jsonArray.length(); i++) {
                formulaDependencies.add(jsonArray.getString(i));
            }
        }
        if (jsonControl.has("formatMask") && !jsonControl.isNull("formatMask")) {
            this.formatMask = jsonControl.getString("formatMask");
        }
        // Reading "designer" and its dataSourceName happens outside the try below, so a wrongly
        // shaped designer entry throws from parse. Anything that fails while reading or parsing
        // the data source file is caught and printed.
        if (jsonControl.has("designer")
                && jsonControl.getJSONObject("designer").has("dataSourceName")) {
            dataSourceName = jsonControl.getJSONObject("designer")
                    .getString("dataSourceName");
            try {
                if (Utils.validStr(template.getDataSourceDir())) {
                    File dataSourceDir = new File(template.getDataSourceDir());
                    // The file is "<dataSourceName>.json" inside the template's data source
                    // directory. With no directory set, no file is read and the lists keep their
                    // current contents.
                    File dataSourceFile = new File(dataSourceDir, dataSourceName + ".json");

                    if (dataSourceFile.exists()) {
                        String dataSourceJSONStr = FileUtils.readFile(dataSourceFile);
                        JSONObject jsonObject = new JSONObject(dataSourceJSONStr);
                        if (jsonObject.has("values")) {
                            JSONArray valueArray = jsonObject.getJSONArray("values");
                            // The lists are replaced rather than appended to, so parsing again
                            // does not duplicate options.
                            this.dataSourceValueList = new ArrayList<>();
                            for (int i = 0; i < valueArray.length(); i++) {
                                String option = valueArray.getString(i);
                                this.dataSourceValueList.add(option);
                            }
                        }

                        if (jsonObject.has("valueColors")) {
                            JSONArray valueColorsArray = jsonObject.getJSONArray("valueColors");
                            optionListColors = new ArrayList<>();
                            for (int i = 0; i < valueColorsArray.length(); i++) {
                                optionListColors.add(new OptionItemColor(valueColorsArray.getJSONObject(i)));
                            }
                        }
                    } else {
                        AppLogger.infoLog("Control:" + fieldName + " dataSource:" + dataSourceName + " not found!");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only number controls with a non-empty numeric value and a non-empty mask are formatted.
     * Every other case, and any script failure, returns the raw stored value. numeral.js is read
     * from the assets and evaluated again on each call.
     */
    public String formatValue(Context context) {
        if (getType() == ControlType.DF_CONTROL_TYPE_NUMBER && Utils.validStr(getFieldValue()) && Utils.validStr(getFormatMask())
                && Utils.isValidNumber(getFieldValue())) {
            try {
                org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
                // Level -1 puts Rhino in interpreted mode, which Android needs because it cannot
                // load the Java bytecode Rhino would otherwise generate.
                rhinoContext.setOptimizationLevel(-1);
                ScriptableObject scope = rhinoContext.initStandardObjects();

                InputStreamReader numeral_js = new InputStreamReader(context.getAssets().open("js/numeral.js"));
                rhinoContext.evaluateReader(scope, numeral_js, "JavaScript", 1, null);
                numeral_js.close();

                double numberValue = Utils.parseDouble(getFieldValue());
                // The value and the lowercased mask are bound as script variables instead of being
                // spliced into the expression text. For example, 1234.5 with mask "0,0.00" yields
                // "1,234.50".
                ScriptableObject.putProperty(scope, "fieldValue", numberValue);
                ScriptableObject.putProperty(scope, "formatMask", getFormatMask().toLowerCase());
                String finalExpression = "numeral(fieldValue).format(formatMask)";
                AppLogger.infoLog("finalExpression->" + finalExpression + " value=" + numberValue + " mask=" + getFormatMask());

                String resultString = rhinoContext.evaluateString(scope, finalExpression, "", 1, null).toString();
                if (resultString != null) {
                    AppLogger.infoLog("Result=" + resultString);
                    return resultString;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        }
        return getFieldValue();
    }

    /**
     * Runs only when formulaExpression is non-empty. Each name in formulaDependencies is resolved
     * through DataParser.findControlByName and bound under its lowercased name, and the whole
     * formula is lowercased too, so names match regardless of case. A non-empty result becomes
     * this control's value through setFieldValue, and an error before that point leaves the value
     * unchanged.
     */
    public void calculateValueFromDependencyControl(Context context, JsonTemplate jsonTemplate) {
        DataParser parser = new DataParser(context);
        if (Utils.validStr(formulaExpression) && formulaDependencies != null) {
            org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
            try {
                rhinoContext.setOptimizationLevel(-1);
                ScriptableObject scope = rhinoContext.initStandardObjects();

                InputStreamReader numeral_js = new InputStreamReader(context.getAssets().open("js/numeral.js"));
                InputStreamReader formulaFun_js = new InputStreamReader(context.getAssets().open("js/formula-functions.js"));

                rhinoContext.evaluateReader(scope, numeral_js, "JavaScript", 1, null);
                rhinoContext.evaluateReader(scope, formulaFun_js, "JavaScript", 1, null);


                String finalResult = "";
                // Number of decimal places for an unmasked result. It starts at 2 and grows to the
                // longest fraction among numeric dependencies: with dependencies "1.5" and "2.125"
                // it becomes 3.
                int totalPrecision = 2;
                for (String dependencyName : formulaDependencies) {
                    JsonControl control = parser.findControlByName(jsonTemplate, dependencyName);
                    // A name with no matching control is not bound. Unless the loaded scripts
                    // define that name, a formula that uses it raises a JavaScript ReferenceError,
                    // which is caught below.
                    if (control != null) {
                        // Date dependencies are bound as JavaScript Date objects and numeric
                        // dependencies as numbers, both under the lowercased name.
                        if (control.getType() == ControlType.DF_CONTROL_TYPE_DATETIME) {
                            // The date is rewritten as an ISO-style string so the JavaScript Date
                            // constructor can read it; the formula sees the resulting Date object.
                            Date date = DateUtils.parsePDFControlDate(control.getFieldValue());
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            String isoOutput = formatter.format(date);
                            Object result = rhinoContext.newObject(scope, "Date", new Object[]{isoOutput});
                            ScriptableObject.putProperty(scope, dependencyName.toLowerCase(), result);
                            if (result != null) {
                                finalResult = org.mozilla.javascript.Context.toString(result);
                                AppLogger.infoLog(finalResult);
                            }
                        } else {
                            // An empty dependency is bound as 0, so blank inputs count as zero in
                            // sums.
                            double value = 0;
                            if (Utils.validStr(control.getFieldValue())) {
                                value = Utils.parseDouble(control.getFieldValue());
                                if (control.getFieldValue().split("\\.").length > 1) {
                                    totalPrecision = Math.max(totalPrecision, control.getFieldValue().split("\\.")[1].length());
                                }
                            }
                            // finalExpression is only logged; putProperty below binds the value
                            // itself.
                            String finalExpression = String.format("%s=%s", dependencyName, value);
                            AppLogger.infoLog("finalExpression->" + finalExpression);
                            ScriptableObject.putProperty(scope, dependencyName.toLowerCase(), value);
                        }
                    }
                }
                // The formula's value, converted to a string, replaces whatever finalResult held
                // from a date dependency.
                String result = rhinoContext.evaluateString(scope, formulaExpression.toLowerCase(), "", 1, null).toString();
                if (result != null) {
                    finalResult = result;
                }
                if (Utils.validStr(finalResult)) {
                    if (!Utils.validStr(formatMask)) {
                        // Without a mask, the result is rounded to totalPrecision decimals with
                        // Locale.US, so the separator is a dot. Adding "0.1" and "0.2" gives
                        // 0.30000000000000004, which becomes "0.30". With a mask, the raw script
                        // string is stored.
                        finalResult = String.format(Locale.US, "%." + totalPrecision + "f", Utils.parseDouble(finalResult));
                    }
                    this.setFieldValue(finalResult);
                }
                numeral_js.close();
                formulaFun_js.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        }
    }

    /**
     * An explicit mask, even an empty one, is returned as it is; only null falls back to a
     * default. With a valueTypeDef, the default is built from its flags: date only gives
     * "MM/dd/yyyy", time only gives "hh:mm a" after trimming, both give "MM/dd/yyyy hh:mm a", and
     * neither gives an empty string. Without a valueTypeDef the default is "MM/dd/yyyy".
     */
    public String getDateTimeCtrlFormatMask() {
        String formatMask = getFormatMask();
        if (formatMask == null) {
            formatMask = "";
            if (getValueTypeDef() != null) {
                if (getValueTypeDef().isAllowDate()) {
                    formatMask = "MM/dd/yyyy";
                }
                if (getValueTypeDef().isAllowTime()) {
                    formatMask = formatMask + " hh:mm a";
                }
            } else {
                formatMask = "MM/dd/yyyy";
            }
            formatMask = formatMask.trim();
        }
        return formatMask;
    }

    public List<OptionItemColor> getOptionListColors() {
        return optionListColors;
    }

    public void setOptionListColors(List<OptionItemColor> optionListColors) {
        this.optionListColors = optionListColors;
    }

    /**
     * Empty unless parse found a data source file with a "values" array.
     */
    public List<String> getDataSourceValueList() {
        return dataSourceValueList;
    }

    public void setDataSourceValueList(List<String> dataSourceValueList) {
        this.dataSourceValueList = dataSourceValueList;
    }

    public ControlType getType() {
        return type;
    }

    public void setType(ControlType type) {
        this.type = type;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(int sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public boolean isLinked() {
        return isLinked;
    }

    public void setLinked(boolean linked) {
        isLinked = linked;
    }

    public boolean isMultiLine() {
        return isMultiLine;
    }

    public void setMultiLine(boolean multiLine) {
        isMultiLine = multiLine;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public JsonBounds getBounds() {
        return bounds;
    }

    public void setBounds(JsonBounds bounds) {
        this.bounds = bounds;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Null when the JSON had no "controls" array; otherwise holds the nested controls in JSON
     * order.
     */
    public List<JsonControl> getControls() {
        return controls;
    }

    public void setControls(List<JsonControl> controls) {
        this.controls = controls;
    }

    public JsonStyle getStyle() {
        return style;
    }

    public void setStyle(JsonStyle style) {
        this.style = style;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public JsonValueTypeDef getValueTypeDef() {
        return valueTypeDef;
    }

    public void setValueTypeDef(JsonValueTypeDef valueTypeDef) {
        this.valueTypeDef = valueTypeDef;
    }

    public JsonDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(JsonDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JsonControlBehavior getBehavior() {
        return behavior;
    }

    public void setBehavior(JsonControlBehavior behavior) {
        this.behavior = behavior;
    }

    public String getFormatMask() {
        return formatMask;
    }

    public void setFormatMask(String formatMask) {
        this.formatMask = formatMask;
    }

    public List<JsonControl> getLinkedControls() {
        return linkedControls;
    }

    public void setLinkedControls(List<JsonControl> linkedControls) {
        this.linkedControls = linkedControls;
    }

    public List<JsonControl> getDependentControlList() {
        return dependentControlList;
    }

    public void setDependentControlList(List<JsonControl> dependentControlList) {
        this.dependentControlList = dependentControlList;
    }

    public DocumentData getDataBaseField() {
        return dataBaseField;
    }

    /**
     * Replacing the record changes what getFieldValue, getErrors and formulas read. Passing null
     * makes getFieldValue return an empty string until setFieldValue builds a new record.
     */
    public void setDataBaseField(DocumentData dataBaseField) {
        this.dataBaseField = dataBaseField;
    }

    /**
     * Raw "fieldValue" from the template, distinct from getFieldValue, which reads the record.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Prints nested and linked controls through their own toString, but leaves out the formula,
     * link-name and calculation-error fields.
     */
    @Override
    public String toString() {
        return "JsonControl{" +
                "type=" + type +
                ", fieldName='" + fieldName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", sequenceNum=" + sequenceNum +
                ", isReadOnly=" + isReadOnly +
                ", isLinked=" + isLinked +
                ", isMultiLine=" + isMultiLine +
                ", dataSourceName='" + dataSourceName + '\'' +
                ", bounds=" + bounds +
                ", value='" + value + '\'' +
                ", pageNumber=" + pageNumber +
                ", controls=" + controls +
                ", style=" + style +
                ", valueType='" + valueType + '\'' +
                ", valueTypeDef=" + valueTypeDef +
                ", dataSource=" + dataSource +
                ", dataBaseField=" + dataBaseField +
                ", formatMask='" + formatMask + '\'' +
                ", dataSourceValueList=" + dataSourceValueList +
                ", linkedControls=" + linkedControls +
                ", behavior=" + behavior +
                '}';
    }

    public boolean isHasCalculationError() {
        return hasCalculationError;
    }

    public void setHasCalculationError(boolean hasCalculationError) {
        this.hasCalculationError = hasCalculationError;
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }

    public void setFormulaExpression(String formulaExpression) {
        this.formulaExpression = formulaExpression;
    }

    /**
     * Returns the live list, so a caller that adds to it changes which names
     * calculateValueFromDependencyControl binds.
     */
    public List<String> getFormulaDependencies() {
        return formulaDependencies;
    }

    public void setFormulaDependencies(List<String> formulaDependencies) {
        this.formulaDependencies = formulaDependencies;
    }

    public String getLinkedFieldName() {
        return linkedFieldName;
    }

    public void setLinkedFieldName(String linkedFieldName) {
        this.linkedFieldName = linkedFieldName;
    }

    /**
     * Returns 0 when the JSON omitted linkedFieldPage or gave null.
     */
    public int getLinkedFieldPage() {
        return linkedFieldPage;
    }

    public void setLinkedFieldPage(int linkedFieldPage) {
        this.linkedFieldPage = linkedFieldPage;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
