package io.selvedex.sdk.param;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.model.IDataModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a keyed value as its string form; the type is taken from the key, so the typed getters
 * only succeed for keys of the matching type. T is the type of the value it is built with.
 */
public class TypedParam<T> implements IDataModel {
    public static class TypeMismatchException extends Exception {}

    public final DataKey key;
    public final DataType type;
    public final String value;
    public final int priority;
    public final String provider;
    public final boolean persistent;

    public TypedParam(DataKey key, T value, int priority, String provider, boolean persistent) {
        this.key = key;
        this.type = key.getType();
        // A null value stays null; any other value keeps only its toString() form and is parsed
        // back on read.
        this.value = value == null ? null : value.toString();
        this.priority = priority;
        this.provider = provider;
        this.persistent = persistent;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder builder = new JsonBuilder();
        ((JSONObject) builder).put("key", this.key.name);
        builder.put("src_value", this.value);
        ((JSONObject) builder).put("priority", this.priority);
        builder.put("provider", this.provider);
        ((JSONObject) builder).put("is_persistence", this.persistent);
        return builder;
    }

    public String getStringValue() throws TypeMismatchException {
        if (type == DataType.STRING) {
            return value;
        } else {
            throw new TypeMismatchException();
        }
    }

    /**
     * Throws TypeMismatchException unless the key's type is LONG; Long.parseLong throws
     * NumberFormatException if the stored string is null or not a whole number.
     */
    public long getLongValue() throws TypeMismatchException {
        if (type == DataType.LONG) {
            return Long.parseLong(value);
        } else {
            throw new TypeMismatchException();
        }
    }
}
