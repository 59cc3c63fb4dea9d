/*
 * Holds one MTI message: a command id such as "Api.init", an optional request id and return code,
 * and named parameters kept in one map per value type. parse fills the fields from a JSON string,
 * while the addParam overloads and setters build a message by hand, and getJSON writes command,
 * requestId, returnCode and params back out. MTIHelper uses parse to read a command's id and
 * request id, and the setters plus getJSON to build its timeout reply. Parameter maps stay null
 * until first needed, and each parameter getter returns null for an absent map or key.
 */
package de.velravik.android.mti.extension;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for representing MTI data in JSON format. Implements methods for
 * getting and setting parameters and parsing code to and from JSON string.
 */
public class MTIJsonData {

    // keys of JSON structure elements

    private static final String COMMAND = "command";

    private static final String PARAMS = "params";

    private static final String REQUEST_ID = "requestId";

    private static final String RETURN_CODE = "returnCode";

    /**
     * Null until set or parsed; getJSON and getMethodId both return null while it is null.
     */
    private String commandId = null;

    // JSON command parameters grouped by their type
    private java.util.Map<String, Boolean> params_Boolean = null;

    /**
     * Each value type has its own map, so one key may sit in several; getJSON writes String,
     * Double, Integer, Boolean, then array entries, so the later type wins, e.g. addParam("x","a")
     * then addParam("x",5) serialises as "x":5.
     */
    private java.util.Map<String, Double> params_Double = null;

    /**
     * Boxed so that absence is visible; getJSON omits requestId while it is null.
     */
    private Integer requestId = null;

    private Integer returnCode = null;

    // parsed data

    private String jsonString;

    public MTIJsonData() {
    }

    /**
     * Same as the empty constructor followed by parse(json); fields that malformed input never
     * reaches stay null.
     */
    public MTIJsonData(String json) {
        this.parse(json);
    }

    // data building

    public void addParam(String id, String value) {
        // Created on first use, so getStringParam returns null for every key until a string is
        // added or parsed.
        if (params_String == null) {
            params_String = new java.util.HashMap<String, String>();
        }

        if (params_String.containsKey(id)) {
            params_String.remove(id);
        }

        params_String.put(id, value);
    }

    public void addParam(String id, int value) {
        if (params_Integer == null) {
            params_Integer = new java.util.HashMap<String, Integer>();
        }

        if (params_Integer.containsKey(id)) {
            params_Integer.remove(id);
        }

        params_Integer.put(id, value);
    }

    public void addParam(String id, Integer[] value) {
        if (params_IntegerArray == null) {
            params_IntegerArray = new java.util.HashMap<String, Integer[]>();
        }

        if (params_IntegerArray.containsKey(id)) {
            params_IntegerArray.remove(id);
        }

        params_IntegerArray.put(id, value);
    }

    public void addParam(String id, double value) {

        if (params_Double == null) {
            params_Double = new java.util.HashMap<String, Double>();
        }

        if (params_Double.containsKey(id)) {
            params_Double.remove(id);
        }

        params_Double.put(id, value);
    }

    public void addParam(String id, boolean value) {

        if (params_Boolean == null) {
            params_Boolean = new java.util.HashMap<String, Boolean>();
        }

        if (params_Boolean.containsKey(id)) {
            params_Boolean.remove(id);
        }

        params_Boolean.put(id, value);
    }

    // data getting

    public Boolean getBooleanParam(String id) {
        if (params_Boolean == null) {
            return null;
        }
        return params_Boolean.get(id);
    }

    public String getCommandId() {
        return commandId;
    }

    public Double getDoubleParam(String id) {
        if (params_Double == null) {
            return null;
        }
        return params_Double.get(id);
    }

    /**
     * Returns the raw text given to parse, even when parsing failed; it stays null for a message
     * built with setters.
     */
    public String getInitJSON() {
        return jsonString;
    }

    public Integer[] getIntArrayParam(String id) {
        if (params_IntegerArray == null) {
            return null;
        }
        return params_IntegerArray.get(id);
    }

    /**
     * getJSON writes each entry as a JSON array and skips entries whose array is null.
     */
    private java.util.Map<String, Integer[]> params_IntegerArray = null;

    public Integer getIntParam(String id) {
        if (params_Integer == null) {
            return null;
        }
        return params_Integer.get(id);
    }

    private java.util.Map<String, Integer> params_Integer = null;

    private java.util.Map<String, String> params_String = null;

    /**
     * Returns JSON string from current data.
     *
     * @return the string in JSON representation
     */
    public String getJSON() {
        if (commandId == null) {
            return null;
        }

        JSONObject commandJsonData = new JSONObject();
        try {
            commandJsonData.put(MTIJsonData.COMMAND, commandId);

            if (requestId != null) {
                commandJsonData.put(MTIJsonData.REQUEST_ID, requestId);
            }

            if (returnCode != null) {
                commandJsonData.put(MTIJsonData.RETURN_CODE, returnCode);
            }

            // The params object is always written, even when empty, giving "params":{}.
            JSONObject jsonParams = new JSONObject();
            if (params_String != null) {
                for (String key : params_String.keySet()) {
                    jsonParams.put(key, params_String.get(key));
                }
            }

            if (params_Double != null) {
                for (String key : params_Double.keySet()) {
                    jsonParams.put(key, params_Double.get(key));
                }
            }

            if (params_Integer != null) {
                for (String key : params_Integer.keySet()) {
                    jsonParams.put(key, params_Integer.get(key));
                }
            }

            if (params_Boolean != null) {
                for (String key : params_Boolean.keySet()) {
                    jsonParams.put(key, params_Boolean.get(key));
                }
            }

            if (params_IntegerArray != null) {
                for (String key : params_IntegerArray.keySet()) {
                    Integer[] values = params_IntegerArray.get(key);
                    if (values != null) {
                        jsonParams.put(key, new JSONArray(java.util.Arrays.asList(values)));
                    }
                }
            }

            commandJsonData.put(MTIJsonData.PARAMS, jsonParams);
        } catch (JSONException e) {
        }
        // A JSONException above, for instance from a NaN or infinite double, is swallowed, and the
        // keys put before it are still returned as text.
        return commandJsonData.toString();
    }

    // method part of the commandId, after the first dot

    public String getMethodId() {
        if (commandId == null) {
            return null;
        }
        // Text after the first dot: "Api.init" gives "init"; without a dot indexOf returns -1, so
        // the whole id is returned.
        return commandId.substring(commandId.indexOf(".") + 1);
    }

    public Integer getRequestId() {
        return requestId;
    }

    public Integer getReturnCode() {
        return returnCode;
    }

    public String getStringParam(String id) {

        if (params_String == null) {
            return null;
        }
        return params_String.get(id);
    }

    // composing and decomposing

    // parse JSON string into a MTI command with parameters, stored in this
    // class.

    public void parse(String json) {
        // A null string changes nothing, not even the stored raw text.
        if (json == null) {
            return;
        }

        // Stored before parsing so getInitJSON returns it even when the JSON is invalid.
        jsonString = json;
        try {
            JSONObject myjson = new JSONObject(json);
            // A missing command throws here and abandons the rest, leaving every parameter map as
            // it was.
            commandId = myjson.getString(MTIJsonData.COMMAND);

            try {
                // Both ids share one try: a message without requestId never has its returnCode
                // read, while one with requestId but no returnCode keeps the requestId.
                requestId = myjson.getInt(MTIJsonData.REQUEST_ID);
                returnCode = myjson.getInt(MTIJsonData.RETURN_CODE);
            } catch (JSONException e) {
            }

            // A missing params object throws here, after command and ids are set but before the
            // maps are replaced.
            JSONObject paramPart = myjson.getJSONObject(MTIJsonData.PARAMS);

            // All five maps are replaced, so a second parse on the same object drops parameters
            // from the first.
            params_String = new java.util.HashMap<String, String>();
            params_Double = new java.util.HashMap<String, Double>();
            params_Integer = new java.util.HashMap<String, Integer>();
            params_IntegerArray = new java.util.HashMap<String, Integer[]>();
            params_Boolean = new java.util.HashMap<String, Boolean>();

            for (Iterator<String> iter = paramPart.keys(); iter.hasNext(); ) {
                String fieldName = iter.next();
                // Dispatch is on the runtime class org.json gives the value; a value of any other
                // class, such as a nested JSONObject or JSONObject.NULL, is not stored.
                Class typeOfValue = paramPart.get(fieldName).getClass();

                if (typeOfValue.equals(String.class)) {
                    String tmpString = paramPart.getString(fieldName);
                    params_String.put(fieldName, tmpString);
                } else if (typeOfValue.equals(Double.class)) {
                    double tmpDouble = paramPart.getDouble(fieldName);
                    params_Double.put(fieldName, tmpDouble);
                } else if (typeOfValue.equals(Integer.class)) {
                    int tmpInt = paramPart.getInt(fieldName);
                    params_Integer.put(fieldName, tmpInt);
                } else if (typeOfValue.equals(Boolean.class)) {
                    boolean tmpBoolean = paramPart.getBoolean(fieldName);
                    params_Boolean.put(fieldName, tmpBoolean);
                } else if (typeOfValue.equals(JSONArray.class)) {
                    JSONArray tmpArray = paramPart.getJSONArray(fieldName);
                    Integer[] tmpInts = new Integer[tmpArray.length()];
                    // One element that cannot be read as an int drops the whole array, yet the
                    // loop goes on with the next key because this try is inside it.
                    try {
                        for (int i = 0; i < tmpArray.length(); i++) {
                            tmpInts[i] = tmpArray.getInt(i);
                        }
                        params_IntegerArray.put(fieldName, tmpInts);
                    } catch (JSONException e) {
                    }
                }
            }

        } catch (JSONException e) {
        }
    }

    // a helper guessing the JSON type of a raw value string

    private Class getJSONType(String rawString) {
        // Classifies raw text by full-string regex: "true" gives Boolean, "1.5" Double, "12"
        // Integer; signs and exponents are not matched, so "-3" and "1e5" both give String.
        if (rawString.matches("true|false")) {
            return Boolean.class;
        } else if (rawString.matches("[0-9]+\\.[0-9]+")) {
            return Double.class;
        } else if (rawString.matches("[0-9]+")) {
            return Integer.class;
        } else {
            return String.class;
        }
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    /**
     * Stored boxed, so after this call getJSON always includes requestId.
     */
    public void setRequestId(int id) {
        this.requestId = id;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
}
