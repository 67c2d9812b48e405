/*
 * A JSONObject whose writes turn Java null or the text "null" into JSON null, and whose reads turn
 * that back: optString gives "", getString gives null, and optJSONObject gives an empty object
 * instead of null.
 */
package io.selvedex.sdk.data2;

import androidx.annotation.Nullable;

import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder  extends JSONObject {

	public JsonBuilder() {
		super();
	}

	public JsonBuilder(String json) throws JSONException {
		super(json);
	}

	@Override
	public JSONObject put(String name, Object value) throws JSONException {
		// Without this, a Java null would make the base put remove the key rather than store JSON
		// null.
		if (value == null || value.equals("null")) {
			value = JSONObject.NULL;
		}
		return super.put(name, value);
	}

	@Override
	public String optString(String name) {
		String strVal = super.optString(name);
		if ("null".equals(strVal)) {
			return "";
		}
		return strVal;
	}

	@Override
	public String getString(String name) throws JSONException {
		String val = super.getString(name);
		if (CommonUtils.isNull(val)) {
			return val;
		}
		return "null".equals(val) ? null : val;
	}

	@Nullable
	@Override
	public JSONObject optJSONObject(@Nullable String name) {
		JSONObject obj = super.optJSONObject(name);
		if (obj == null)
			obj = new JSONObject();
		return obj;
	}
}
