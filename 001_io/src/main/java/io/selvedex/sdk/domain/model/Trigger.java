/*
 * Holds one campaign trigger and decides whether an event's property JSON satisfies it. The
 * constructor parses the stored condition list into a JSON array. matchesTrigger walks that array
 * and skips any condition it cannot evaluate. For each remaining condition it gathers candidate
 * values from the event's top level or from every object in its abx:items array, compares them
 * through matchesString or matchesTypedValue, and ANDs each outcome into the final answer. The
 * small is/strip helpers classify conditions and normalise property names and values for that
 * loop.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trigger {
    /**
     * The value type only picks the numeric parser; only NUMBER, LONG and DOUBLE have a branch in
     * matchesTypedValue, so a numeric condition with any other type evaluates to false.
     */
    public enum ValueType {
        TEXT,
        NUMBER,
        BOOLEAN,
        DATETIME,
        ENUM,
        LONG,
        DOUBLE,
    }

    /**
     * Constants are looked up with valueOf on the raw condition string, so the JSON must use these
     * exact camel-case names; for example greaterThanEqual matches but greaterthanequal is
     * skipped.
     */
    public enum Condition {
        greater,                // >
        greaterThanEqual,       // >=
        less,                   // <
        lessThanEqual,          // <=
        between,                // left < (value) < right
        contains,               // contains any
        notContains,            // not contains
        notEqual,               // not equal any
        equal,                  // equal any
        startWith,              // start with any
        notBetween;              // (value) <= left or (value) >= right
    }

    /**
     * Fields are public and mutable; matchesTrigger reads only eventProperties.
     */
    public String campaignId;
    public String type;
    public String eventName;
    public int priority;
    public JSONArray eventProperties;
    public Long lastUpdatedTime;

    public Trigger(String campaignId, String type, String eventName, int priority, String evt_properties, Long lastUpdatedTime) {
        this.campaignId = campaignId;
        this.type = type;
        this.eventName = eventName;
        this.priority = priority;
        // Any exception while parsing evt_properties, such as malformed text, is logged and leaves
        // eventProperties null instead of failing construction.
        try {
            this.eventProperties = new JSONArray(evt_properties);
        } catch (Exception e) {
            AbxLog.w("evt_properties is null", true);
            this.eventProperties = null;
        }
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Returns true when the trigger has no conditions and false when the event has no properties.
     * Otherwise each condition is evaluated independently and the outcomes are ANDed. A skipped
     * condition does not count at all, so a rule on A and B checked against an event carrying only
     * A is decided by A alone; if every condition is skipped, the result stays false.
     */
    public boolean matchesTrigger(JSONObject eventProperties) {
        boolean result = false;
        boolean evaluated = false;
        if (CommonUtils.isNullOrEmpty(this.eventProperties)) {
            return true;
        } else if (CommonUtils.isNullOrEmpty(eventProperties)) {
            return result;
        }

        for (int i = 0; i < this.eventProperties.length(); i++) {
            JSONObject cond = this.eventProperties.optJSONObject(i);
            // Entries that are not JSON objects come back null from optJSONObject and are skipped.
            if (CommonUtils.isNullOrEmpty(cond)) {
                continue;
            }

            String property = cond.optString("property");
            // A condition whose property is absent from the event is skipped instead of failing
            // the trigger.
            if (!hasProperty(eventProperties, property)) {
                continue;
            }

            String conditionStr = cond.optString("condition");
            Trigger.Condition condition = null;
            if (!CommonUtils.isNullOrEmpty(conditionStr)) {
                try {
                    // An unknown or misspelled condition name throws here and is swallowed,
                    // leaving condition null so the entry is skipped below.
                    condition = Trigger.Condition.valueOf(conditionStr);
                } catch (Exception e) {
                }
            }
            if (CommonUtils.isNull(condition)) {
                continue;
            }

            String valueTypeStr = cond.optString("value_type");
            Trigger.ValueType valueType = null;
            if (!CommonUtils.isNullOrEmpty(valueTypeStr)) {
                // Unlike the condition name, the value type is upper-cased first, so number and
                // Number both resolve to NUMBER.
                valueTypeStr = valueTypeStr.toUpperCase();
                try {
                    valueType = Trigger.ValueType.valueOf(valueTypeStr);
                } catch (Exception e) {
                }
            }
            if (CommonUtils.isNull(valueType)) {
                continue;
            }

            List<String> valueList = new ArrayList<>();
            JSONArray values = new JSONArray();
            try {
                // optJSONArray returns null when values is missing or not an array; empty strings
                // inside it are dropped, and a condition left with no values is skipped.
                values = cond.optJSONArray("values");
            } catch (Exception e) {

            }
            if (!CommonUtils.isNullOrEmpty(values)) {
                for (int vi = 0; vi < values.length(); vi++) {
                    if (!CommonUtils.isNullOrEmpty(values.optString(vi))) {
                        valueList.add(values.optString(vi));
                    }
                }
            }
            if (CommonUtils.isNullOrEmpty(valueList)) {
                continue;
            }

            List<String> propList = new ArrayList<>();
            // For an abx:item_ property, one candidate is collected per item that has the stripped
            // key, so abx:item_price over two items yields both prices; otherwise at most one
            // value comes from the event's top level.
            if (isItemProperty(property)) {
                if (eventProperties.has("abx:items")) {
                    JSONArray items = new JSONArray();
                    try {
                        items = eventProperties.optJSONArray("abx:items");
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                    }
                    if (CommonUtils.isNullOrEmpty(items)) {
                        continue;
                    }

                    property = stripItemPrefix(property);
                    // Items that are not objects or lack the key contribute nothing.
                    for (int ii = 0; ii < items.length(); ii++) {
                        JSONObject item = items.optJSONObject(ii);
                        if (CommonUtils.isNullOrEmpty(item)) {
                            continue;
                        }

                        if (item.has(property)) {
                            String propName = item.optString(property);
                            if (!CommonUtils.isNullOrEmpty(propName)) {
                                // Candidate values lose everything up to the first colon before
                                // comparison, so an event value of abx:blue is compared as blue.
                                propList.add(stripNamespace(propName));
                            }
                        }
                    }
                }
            } else {
                if (eventProperties.has(property)) {
                    String propName = eventProperties.optString(property);
                    if (!CommonUtils.isNullOrEmpty(propName)) {
                        propList.add(stripNamespace(propName));
                    }
                }
            }

            // No non-empty candidate value means the condition is skipped, not failed.
            if (CommonUtils.isNullOrEmpty(propList)) {
                continue;
            }

            // Negative conditions (notContains, notEqual, notBetween) must hold for every
            // candidate, so their results are ANDed starting from the first; positive ones need
            // just one candidate and stop at the first hit.
            boolean match = false;
            for (int pi = 0; pi < propList.size(); pi++) {
                String p = propList.get(pi);
                if (isStringCondition(condition)) {  //string type
                    if (isNegativeStringCondition(condition)) {  //not%
                        if (pi == 0) {
                            match = matchesString(condition, valueList, p);
                        } else {
                            // The non-short-circuit & still evaluates each remaining candidate
                            // even after match is already false.
                            match = match & matchesString(condition, valueList, p);
                        }
                    } else {  //in%
                        match = matchesString(condition, valueList, p);
                        if (match) {
                            break;
                        }
                    }
                } else {  //numeric
                    // between and notBetween need exactly two values; with any other count every
                    // candidate is passed over, match stays false, and the condition still counts
                    // as evaluated, failing the trigger.
                    if (isRangeCondition(condition)) {
                        boolean isRangeValue = valueList.size() == 2;
                        if (!isRangeValue) {
                            continue;
                        }
                    }
                    // With item prices 5 and 15 and notBetween values 10 and 20, 5 passes but 15
                    // fails, so match ends false.
                    if (isNotBetween(condition)) {
                        if (pi == 0) {
                            match = matchesTypedValue(condition, valueList, p, valueType);
                        } else {
                            match = match & matchesTypedValue(condition, valueList, p, valueType);
                        }
                    } else {
                        // Other numeric conditions read only the first value; extra values are
                        // ignored.
                        match = matchesTypedValue(condition, valueList, p, valueType);
                        if (match) {
                            break;
                        }
                    }
                }
            }

            // The first evaluated condition assigns result directly. Every later one ANDs its match into it.
            if (!evaluated) {
                result = match;
                evaluated = true;
            } else {
                result = result & match;
            }

        }

        return result;
    }

    /**
     * Mirrors the value collection in matchesTrigger. For an item property it returns true as soon
     * as any object in abx:items has the stripped key, even if that value is empty; such a
     * condition is then skipped later for lack of candidates.
     */
    public final boolean hasProperty(JSONObject eventProperties, String property) {
        boolean result = false;
        if (isItemProperty(property)) {
            if (!eventProperties.has("abx:items")) {
                return result;
            }

            property = stripItemPrefix(property);
            JSONArray items = new JSONArray();
            try {
                items = eventProperties.optJSONArray("abx:items");
            } catch (Exception e) {
                AbxLog.w(e, true);
            }
            if (CommonUtils.isNullOrEmpty(items)) {
                return result;
            }

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (CommonUtils.isNullOrEmpty(item)) {
                    continue;
                }

                if (item.has(property)) {
                    return true;
                }
            }
        } else {
            if (eventProperties.has(property)) {
                return true;
            }
        }
        return result;
    }

    /**
     * The five string conditions compare text; every other condition is routed to the numeric
     * comparison in matchesTypedValue.
     */
    public final boolean isStringCondition(Trigger.Condition condition) {
        boolean result = false;

        switch (condition) {
            case contains:
            case notContains:
            case startWith:
            case equal:
            case notEqual:
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Comparisons are case-sensitive. With p as blue shirt and values red and shirt, contains
     * gives true and notContains false; equal needs an exact match with one value, and notEqual is
     * true only when p equals none of them. A numeric condition passed here returns false.
     */
    public final boolean matchesString(Trigger.Condition condition, List<String> valueList, String p) {
        boolean result = false;
        switch (condition) {
            case contains:
                for (String value : valueList) {
                    if (p.contains(value)) {  //value in p
                        result = true;
                        break;
                    }
                }
                break;
            case notContains:
                for (String value : valueList) {
                    if (p.contains(value)) {  //value in p
                        result = true;
                    }
                }
                result = !result;    //not
                break;
            case startWith:
                for (String value : valueList) {
                    if (p.startsWith(value)) {  //p starts with value
                        result = true;
                        break;
                    }
                }
                break;
            case equal:
                for (String value : valueList) {
                    if (p.equals(value)) {  //p in value
                        result = true;
                        break;
                    }
                }
                break;
            case notEqual:
                for (String value : valueList) {
                    if (p.equals(value)) {  //p in value
                        result = true;
                    }
                }
                result = !result;    //not
                break;
        }
        return result;
    }

    // drops the "abx:item_" prefix
    public final String stripItemPrefix(String property) {
        // 9 is the length of abx:item_. The prefix itself is not checked here, so callers test
        // isItemProperty first; strings shorter than that come back unchanged.
        if (CommonUtils.isNullOrEmpty(property)) {
            return property;
        } else if (property.length() < 9) {
            return property;
        }

        String result = property.substring(9, property.length());
        return result;
    }

    public final boolean isItemProperty(String property) {
        boolean result = false;
        // The prefix test is case-sensitive, and a null property would throw; matchesTrigger never
        // passes null because optString returns an empty string for a missing key.
        if (property.startsWith("abx:item_")) {
            result = true;
        }
        return result;
    }

    // drops everything up to the first ':'
    public final String stripNamespace(String propName) {
        if (!propName.contains(":")) {
            return propName;
        }
        // Pieces after the first are rejoined with colons, so abx:foo:bar becomes foo:bar; because
        // split drops trailing empty pieces, a value like abx: becomes an empty string.
        String[] splitStr = propName.split(":");
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < splitStr.length; i++) {
            sb.append(splitStr[i]);
            if (i < (splitStr.length - 1)) {
                sb.append(":");
            }

        }
        String result = sb.toString();
        return result;
    }

    /**
     * Parses p and the first value, plus the second for between and notBetween, in the width
     * chosen by valueType. between is strict and notBetween inclusive, so with values 10 and 20 a
     * p of 10 fails between but passes notBetween.
     */
    public final boolean matchesTypedValue(Trigger.Condition condition, List<String> valueList, String p, ValueType valueType) {
        boolean result = false;
        try {
            switch (valueType) {
                case NUMBER:
                    {
                        // A value that does not fit the type, such as 3.5 or a number beyond int
                        // range under NUMBER, throws NumberFormatException, which is logged below
                        // and yields false.
                        Integer numP = Integer.parseInt(p);
                        Integer numValue1 = Integer.parseInt(valueList.get(0));
                        Integer numValue2;
                        switch (condition) {
                            case greater:
                                if (numP > numValue1) {
                                    result = true;
                                }
                                break;
                            case greaterThanEqual:
                                if (numP >= numValue1) {
                                    result = true;
                                }
                                break;
                            case less:
                                if (numP < numValue1) {
                                    result = true;
                                }
                                break;
                            case lessThanEqual:
                                if (numP <= numValue1) {
                                    result = true;
                                }
                                break;
                            case between:
                                numValue2 = Integer.parseInt(valueList.get(1));
                                if (numP > numValue1 && numP < numValue2) {
                                    result = true;
                                }
                                break;
                            case notBetween:
                                numValue2 = Integer.parseInt(valueList.get(1));
                                if (numP <= numValue1 || numP >= numValue2) {
                                    result = true;
                                }
                                break;
                        }
                        break;
                    }
                case LONG:
                    {
                        Long lngP = Long.parseLong(p);
                        Long lngValue1 = Long.parseLong(valueList.get(0));
                        Long lngValue2;
                        switch (condition) {
                            case greater:
                                if (lngP > lngValue1) {
                                    result = true;
                                }
                                break;
                            case greaterThanEqual:
                                if (lngP >= lngValue1) {
                                    result = true;
                                }
                                break;
                            case less:
                                if (lngP < lngValue1) {
                                    result = true;
                                }
                                break;
                            case lessThanEqual:
                                if (lngP <= lngValue1) {
                                    result = true;
                                }
                                break;
                            case between:
                                lngValue2 = Long.parseLong(valueList.get(1));
                                if (lngP > lngValue1 && lngP < lngValue2) {
                                    result = true;
                                }
                                break;
                            case notBetween:
                                lngValue2 = Long.parseLong(valueList.get(1));
                                if (lngP <= lngValue1 || lngP >= lngValue2) {
                                    result = true;
                                }
                                break;
                        }
                        break;
                    }
                case DOUBLE:
                    {
                        Double dblP = Double.parseDouble(p);
                        Double dblValue1 = Double.parseDouble(valueList.get(0));
                        Double dblValue2;
                        switch (condition) {
                            case greater:
                                if (dblP > dblValue1) {
                                    result = true;
                                }
                                break;
                            case greaterThanEqual:
                                if (dblP >= dblValue1) {
                                    result = true;
                                }
                                break;
                            case less:
                                if (dblP < dblValue1) {
                                    result = true;
                                }
                                break;
                            case lessThanEqual:
                                if (dblP <= dblValue1) {
                                    result = true;
                                }
                                break;
                            case between:
                                dblValue2 = Double.parseDouble(valueList.get(1));
                                if (dblP > dblValue1 && dblP < dblValue2) {
                                    result = true;
                                }
                                break;
                            case notBetween:
                                dblValue2 = Double.parseDouble(valueList.get(1));
                                if (dblP <= dblValue1 || dblP >= dblValue2) {
                                    result = true;
                                }
                                break;
                        }
                        break;
                    }
            }
        } catch (NumberFormatException ne) {
            AbxLog.w(ne, true);
        }

        return result;
    }

    /**
     * Only notBetween makes matchesTrigger AND numeric results across candidates.
     */
    public final boolean isNotBetween(Trigger.Condition condition) {
        boolean result = false;

        switch (condition) {
            case notBetween:
                result = true;
                break;
        }
        return result;
    }

    /**
     * These two conditions need a second value, and matchesTrigger checks for it before calling
     * matchesTypedValue.
     */
    public final boolean isRangeCondition(Condition condition) {
        boolean result = false;

        switch (condition) {
            case between:
            case notBetween:
                result = true;
                break;
        }
        return result;
    }

    /**
     * These two string conditions must hold for every candidate value rather than just one.
     */
    public final boolean isNegativeStringCondition(Trigger.Condition condition) {
        boolean result = false;
        switch (condition) {
            case notContains:
            case notEqual:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Prints the parsed condition array, or null when parsing failed, for logging.
     */
    @Override
    public String toString() {
        return "Triggers{" +
                "CampaignId='" + campaignId + '\'' +
                ", Type='" + type + '\'' +
                ", EventName='" + eventName + '\'' +
                ", Priority=" + priority +
                ", evt_properties=" + eventProperties +
                ", LastUpdatedTime=" + lastUpdatedTime +
                '}';
    }
}
