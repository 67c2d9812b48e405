/*
 * Prepares event payloads: it turns commerce product models into JSON items, wraps product arrays
 * under an items key, copies JSON objects, reads manifest meta-data and filters custom properties
 * down to allowed keys. putItems takes a JSONArray of product objects, like the one
 * toProductJsonArray builds, and passes each through CommonUtils type handling.
 * filterCustomProperties relies on replaceDashes and isValidKey to normalise and screen each key.
 * No state is held between calls.
 */
package io.selvedex.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDataUtils {

    /**
     * Builds one JSON object per non-null product and skips nulls, so the result may be shorter
     * than the list; productList itself must not be null.
     */
    public static JSONArray toProductJsonArray(List<SelveDexRm.CommerceProductModel> productList) throws JSONException {
        AbxLog.d("get Products List for Purchase,  products size ::" + productList.size() + "", true);
        JSONArray returnArray = new JSONArray();

        int size = productList.size();
        JSONObject category;
        for (int i = 0; i < size; i++) {
            SelveDexRm.CommerceProductModel product = productList.get(i);
            if (product == null) {
                continue;
            }

            JSONObject productJson;
            // The product's attributes form the base object, and the abx: fields written next
            // replace any attribute of the same name.
            if (product.getAttrs() == null) {
                productJson = new JSONObject();
            } else {
                productJson = product.getAttrs();
            }
            // A fresh random UUID is made for each product on each call, so the same product gets
            // a new item id every time it is converted.
            productJson.put("abx:item_id", UUID.randomUUID().toString());
            productJson.put("abx:product_id", product.getProductID());
            productJson.put("abx:product_name", product.getProductName());
            productJson.put("abx:price", product.getPrice());
            productJson.put("abx:quantity", product.getQuantity());
            productJson.put("abx:discount", product.getDiscount());

            // Sales is (price - discount) * quantity, so the discount applies per unit: price
            // 1000, discount 100 and quantity 2 give 1800.
            double _sales = (product.getPrice() - product.getDiscount()) * product.getQuantity();
            productJson.put("abx:sales", _sales);

            if (product.getCurrency() != null) {
                productJson.put("abx:currency", product.getCurrency().toString());
            }

            if (product.getCategory() != null) {
                // Categories are written as numbered keys starting from 1, in list order; a list
                // of two yields abx:category1 and abx:category2. A value that fails is logged and
                // its number is still used up.
                Iterator iterator = product.getCategory().categoriesLinkedList.iterator();
                int categoryIndex = 0;
                while (iterator.hasNext()) {
                    category = productJson;
                    categoryIndex = categoryIndex + 1;
                    Object item = iterator.next();

                    try {
                        category.put("abx:category" + categoryIndex, CommonUtils.replaceWithJSONNull(item));

                    } catch (Exception e) {
                        AbxLog.e(e, true);
                    }
                }
            }

            returnArray.put(productJson);
        }

        return returnArray;
    }

    /**
     * Converts each product with the PREFIX fix type and stores the array under abx:items. When
     * nothing is converted, eventObj is returned as passed, so a null eventObj then yields null
     * rather than the fresh object.
     */
    public static JSONObject putItems(JSONArray productArray, JSONObject eventObj) {
        JSONObject resultObj = eventObj;
        if (eventObj == null) {
            resultObj = new JSONObject();
        }
        try {
            JSONArray modifiedProductArray = new JSONArray();

            if (productArray != null && productArray.length() > 0) {
                int productsArrayLength = productArray.length();

                for (int i = 0; i < productsArrayLength; i++) {
                    if (productArray.getJSONObject(i) != null) {
                        modifiedProductArray.put(CommonUtils.parseValueWithDataType(productArray.getJSONObject(i), CommonUtils.FixType.PREFIX));
                    }
                }
            }
            if (modifiedProductArray.length() == 0) {
                return eventObj;
            }
            resultObj.put("abx:items", modifiedProductArray);
        } catch (JSONException je) {
            AbxLog.e(je, true);
        }
        return resultObj;
    }

    /**
     * Copies the top-level keys of source into a new JSONObject by listing all its names. It
     * returns null for null input or if the copy throws.
     */
    public static JSONObject cloneJsonObject(JSONObject source) {
        if (source == null) return null;
        JSONArray names = null;
        try {
            names = source.names();
        } catch (ArrayIndexOutOfBoundsException e) {
            AbxLog.e(e, true);
        }
        int nameLen = names != null ? names.length() : 0;
        String[] combinedList = new String[nameLen];
        for (int i = 0; i < nameLen; i++) {
            String name = names.optString(i);
            combinedList[i] = name;
        }
        try {
            return new JSONObject(source, combinedList);
        } catch (JSONException e) {
            AbxLog.e(e, true);
            return null;
        }
    }

    /**
     * Returns the meta-data value as a string. It returns an empty string when the package info,
     * the meta-data bundle or the key is missing, and null when the package lookup throws.
     */
    public static String getMetaDataValue(Context context, String metaData) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai == null) {
                AbxLog.d("SelveDexRm >> AndroidManifest.xml cannot find (cannot find package)/" + context.getPackageName(), true);
                return "";
            }

            Bundle bundle = ai.metaData;
            if (bundle == null) {
                AbxLog.d("SelveDexRm SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.", true);
                return "";
            }


            if (!bundle.containsKey(metaData)) {
                AbxLog.d("SelveDexRm >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Missing SelveDexRmAppKey or SecretKey meta tag", true);
                return "";
            }

            return String.valueOf(bundle.get(metaData));
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
            return null;
        }
    }

    /**
     * Keeps at most maxEvent properties, checked before each key, so maxEvent 0 returns an empty
     * object. Reserved keys and any key starting with abx: are copied unchanged and count toward
     * the cap. Other keys have their dashes turned into underscores and are kept only if the
     * result passes isValidKey: "my-key" is stored as "my_key", while "MyKey" is dropped. If two
     * keys normalise to the same name, the one iterated later overwrites the earlier one.
     */
    public static JSONObject filterCustomProperties(JSONObject customEvent, String keyType, int maxEvent) {
        JSONObject allowableCustomProperties = new JSONObject();

        if (customEvent != null) {
            try {
                Iterator iterator = customEvent.keys();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();

                    try {
                        if (allowableCustomProperties.length() >= maxEvent) {
                            AbxLog.d(keyType + " >> Reached maximum MAX_CUSTOM_PROPERTY_KEYS: " + maxEvent, true);
                            return allowableCustomProperties;
                        }

                        if (CommonUtils.isNullOrEmpty(key)) {
                            continue;
                        }

                        if ((key.equals("SPECIAL_KEY")) ||
                                key.equals("abx:deeplink_payload") ||
                                key.equals("COMMERCE_KEY") ||
                                key.startsWith("abx:")) {
                            allowableCustomProperties.put(key, customEvent.get(key));

                            continue;
                        }

                        // the value is read with the original key, stored under the normalized one
                        String replacedKey = replaceDashes(key);

                        if (isValidKey(replacedKey)) {
                            allowableCustomProperties.put(replacedKey, customEvent.get(key));
                        }

                    } catch (JSONException e) {
                        AbxLog.e(e, true);
                    }
                }
                return allowableCustomProperties;

            } catch (Exception e) {
                AbxLog.e(e, true);
            }
        }
        return allowableCustomProperties;
    }

    /**
     * Replaces every dash with an underscore, so "a-b-c" becomes "a_b_c"; null or empty input
     * gives an empty string.
     */
    public static String replaceDashes(String text) {
        String result = "";
        if (!CommonUtils.isNullOrEmpty(text)) {
            HashMap replaceDashMap = new HashMap();

            replaceDashMap.put("-", "_");

            Set keys;

            if ((keys = replaceDashMap.keySet()) != null) {
                for (Object key : keys) {
                    String replaceKey;
                    result = text.replace(replaceKey = (String) key, replaceDashMap.get(replaceKey) + "");
                }
            }
        }
        return result;
    }

    /**
     * Accepts non-empty keys made only of lowercase letters, digits and underscores, plus the
     * three listed abx: keys by name. Each result is logged.
     */
    public static boolean isValidKey(String key) {
        boolean isValid = false;
        if (!CommonUtils.isNullOrEmpty(key)) {
            String pattern = "^[a-z0-9_]*$";
            isValid = Pattern.matches(pattern, key);
        }
        if (isValid) {
            AbxLog.i(String.format("Validation REGEX CHECK :: '%s' SUCCESS", key), true);
        } else {
            if (key.equals("abx:user_id") || key.equals("abx:age") || key.equals("abx:gender")) {
                AbxLog.w(String.format("Validation REGEX CHECK :: '%s' Pass valid key ", key), true);
                isValid = true;
            } else {
                AbxLog.w(String.format("Validation REGEX CHECK :: '%s' Invalid key >> Key can use %s, so remove this key", key, "[a-z0-9_]"), true);
            }
        }

        return isValid;
    }
}
