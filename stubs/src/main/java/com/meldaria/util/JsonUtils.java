/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.Collection;

public class JsonUtils {
    public static JsonObject convertStringToJsonObject(String p0) {
        throw new UnsupportedOperationException();
    }
    public static String getString(JsonObject p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal getBigDecimal(JsonObject p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal getBigDecimalOrZero(JsonObject p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static boolean getBoolean(JsonObject p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static JsonArray getJsonArray(JsonObject p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static JsonElement getJsonElement(JsonObject p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static JsonObject getJsonObject(JsonObject p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static Collection<JsonObject> getJsonObjectList(JsonArray p0) {
        throw new UnsupportedOperationException();
    }
}
