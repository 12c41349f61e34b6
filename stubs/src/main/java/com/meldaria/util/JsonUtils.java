/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class JsonUtils {
    /** The text parsed as a JSON object; null when the text is empty, malformed or not an object. */
    public static JsonObject convertStringToJsonObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The member as text (objects and arrays as their JSON); null when missing or JSON null. */
    public static String getString(JsonObject obj, String name) {
        JsonElement element = getJsonElement(obj, name);
        if (element == null) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /** The member as a number (a JSON number or numeric text); null when missing, JSON null or empty text. */
    public static BigDecimal getBigDecimal(JsonObject obj, String name) {
        JsonElement element = getJsonElement(obj, name);
        if (element == null) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            throw new IllegalArgumentException("O membro '" + name + "' não é um número: " + element);
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        return p.isNumber() ? p.getAsBigDecimal() : BigDecimalUtil.valueOf(p.getAsString());
    }

    public static BigDecimal getBigDecimalOrZero(JsonObject obj, String name) {
        return BigDecimalUtil.getValueOrZero(getBigDecimal(obj, name));
    }

    /** true for JSON true, for the texts "S" and "true", and for a non-zero number; false otherwise. */
    public static boolean getBoolean(JsonObject obj, String name) {
        JsonElement element = getJsonElement(obj, name);
        if (element == null || !element.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            return p.getAsBigDecimal().signum() != 0;
        }
        return StringUtils.toBoolean(p.getAsString());
    }

    /** The member when it is an array; null when missing, JSON null or of another kind. */
    public static JsonArray getJsonArray(JsonObject obj, String name) {
        JsonElement element = getJsonElement(obj, name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /** The member as it is; null when the object is null, the member is missing or it is JSON null. */
    public static JsonElement getJsonElement(JsonObject obj, String name) {
        if (obj == null || name == null) {
            return null;
        }
        JsonElement element = obj.get(name);
        return element == null || element.isJsonNull() ? null : element;
    }

    /** The member when it is an object; null when missing, JSON null or of another kind. */
    public static JsonObject getJsonObject(JsonObject obj, String name) {
        JsonElement element = getJsonElement(obj, name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** The objects of the array, in order (other items are skipped); empty for a null array. */
    public static Collection<JsonObject> getJsonObjectList(JsonArray array) {
        Collection<JsonObject> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                if (element != null && element.isJsonObject()) {
                    list.add(element.getAsJsonObject());
                }
            }
        }
        return list;
    }
}
