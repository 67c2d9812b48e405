/*
 * Keeps a keyed store of typed DataUnit values in memory, loads it from one JSON string in
 * PrefStore at construction, and writes it back only through save. Writers go through put, which
 * keeps an existing unit unless the new one has equal or higher priority. put also marks the
 * registry dirty when a persistent unit is stored. Typed getters read under a shared lock and fall
 * back to a default when a key is missing, the ValueType is wrong or the value cannot be parsed.
 * Changes survive a restart only if a caller runs save after them.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.core.data.ValueType;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.DataModule;
import io.selvedex.sdk.storage.prefs.PrefStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataRegistry
{
    /**
     * Backing store; the whole registry lives under the single key storageKey as an object holding
     * a "dataUnits" array.
     */
    private PrefStore storage;
    private HashMap<DataKey, DataUnit> units;
    private DataModule logger;
    private HashMap<DataKey, List<Object>> listeners;
    private final String storageKey = "abx_data_registry_v1";
    /**
     * While this is false, notifyListeners returns at once without reading listeners.
     */
    private boolean observing = false;
    /**
     * Guards units in put and in the getters; save, clear, toJson and parseUnits run without it.
     */
    private final ReentrantReadWriteLock lock;
    /**
     * put sets this when a persistent unit is stored, and save clears it; a later non-persistent
     * put never clears it.
     */
    private boolean dirty = false;

    public DataRegistry(PrefStore store, DataModule logger)
    {
        units = new HashMap<>();
        this.storage = store;
        this.logger = logger;
        this.listeners = new HashMap<>();
        this.lock = new ReentrantReadWriteLock();
        // A null value means nothing has been saved under storageKey, so the registry starts
        // empty.
        String dataUnitsJsonStr = storage.getValue(storageKey);
        if (dataUnitsJsonStr == null) {
            logger
            .info("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
            return;
        }
        parseUnits(dataUnitsJsonStr);
    }

    /**
     * Entries go straight into units and skip put's priority check, so a later entry with the same
     * key replaces an earlier one whatever their priorities.
     */
    private void parseUnits(String units)
    {
        try {
            final JSONObject unitsObj = new JSONObject(units);
            final JSONArray arr = unitsObj.getJSONArray("dataUnits");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonMeta = arr.getJSONObject(i);
                String src_value = null;
                String provider = null;

                // src_value and provider are optional, but if either is missing both become null,
                // so an entry with a value and no provider loads with a null value.
                try {
                    src_value = jsonMeta.getString("src_value");
                    provider = jsonMeta.getString("provider");
                } catch (final JSONException e) {
                    //불필요한 예외처리 출력 Just Pass
                    src_value = null;
                    provider = null;
                }

                // A missing key, priority or is_persistence throws out of the loop to the outer
                // catch. Entries read before it stay loaded and the rest are dropped.
                this.units.put(
                    DataKey.fromKey(jsonMeta.getInt("key")),
                    new DataUnit(
                        DataKey.fromKey(jsonMeta.getInt("key")),
                        src_value,
                        jsonMeta.getInt("priority"),
                        provider,
                        jsonMeta.getBoolean("is_persistence")
                    )
                );
            }

        } catch (final Exception e) {
            logger
            .error("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + units);
        }
    }

    /**
     * Writes only when a persistent unit has been stored since the last save. dirty is reset even
     * when serialization fails, so nothing is written again until another persistent put.
     */
    public final void save()
    {
        if (dirty) {
            try {
                storage.putValue(storageKey, toJson());
            } catch (final JSONException e) {
                logger
                .info("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
            }
            dirty = false;
        }
    }

    /**
     * Drops all units and listeners and calls clearAll on the whole PrefStore, not only on
     * storageKey; dirty keeps its current value.
     */
    public final void clear()
    {
        units = new HashMap<>();
        listeners = new HashMap<>();
        storage.clearAll();
    }

    /**
     * Serializes every unit in HashMap order through DataUnit.toJson, including non-persistent
     * ones.
     */
    private String toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();
        final JSONArray dataUnits = new JSONArray();
        for (final DataUnit u : units.values()) {
            JSONObject meta = u.toJson();
            dataUnits.put(meta);
        }
        json.put("dataUnits", dataUnits);
        return json.toString();
    }

    /**
     * Replaces an existing unit only when the new priority is at least as high. With a stored
     * priority of 5, a put at 5 or 7 wins and a put at 3 is dropped without notice.
     */
    public final void put(DataUnit unit)
    {
        lock.writeLock().lock();
        try {
            DataUnit prev = units.get(unit.key);
            //처음 put하거나 정책에 따라 overwrite 가능한 경우
            if (prev == null || unit.priority >= prev.priority) {
                units.put(unit.key, unit);

                //observing flag 가 켜져있고, 해당 유닛을 구독하는 리스너가 존재한다면
                notifyListeners(unit);
                // OR-ing keeps dirty true across non-persistent puts until save runs.
                dirty |= unit.persistent;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns defaultValue when the key is absent, when the unit is not INT, or when
     * Integer.parseInt fails. The TypeMismatchException and parse errors are caught here and only
     * logged.
     */
    public final int getInt(DataKey key, int defaultValue)
    {
        lock.readLock().lock();
        try {
            DataUnit unit = units.get(key);
            if (unit == null) {
                return defaultValue;
            }
            if (unit.type != ValueType.INT) {
                throw new DataUnit.TypeMismatchException();
            }
            return Integer.parseInt(unit.value);
        } catch (final Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Returns the stored text only for STRING units; any other type logs and returns defaultValue.
     */
    public final String getString(DataKey key, String defaultValue)
    {
        lock.readLock().lock();
        try {

            DataUnit unit = units.get(key);
            if (unit == null) {
                return defaultValue;
            } else {
                if (unit.type != ValueType.STRING) {
                    throw new DataUnit.TypeMismatchException();
                }

                return unit.value;
            }
        } catch (final Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Takes no default: absent, mismatched and failed lookups all return false.
     * Boolean.parseBoolean yields true only for the text "true" in any letter case.
     */
    public final boolean getBoolean(DataKey key)
    {
        lock.readLock().lock();
        try {
            DataUnit unit = units.get(key);
            if (unit == null) {
                return false;
            }
            if (unit.type != ValueType.BOOLEAN) {
                throw new DataUnit.TypeMismatchException();
            }
            return Boolean.parseBoolean(unit.value);
        } catch (final Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return false;
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * An absent key, a non-DOUBLE unit or an unparsable value all give 0.0.
     */
    public final double getDouble(DataKey key)
    {
        lock.readLock().lock();
        try {
            DataUnit unit = units.get(key);
            if (unit == null) {
                return 0.0d;
            }
            if (unit.type != ValueType.DOUBLE) {
                throw new DataUnit.TypeMismatchException();
            }
            return Double.parseDouble(unit.value);
        } catch (final Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return 0.0d;
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Uses the same fallback rules as getInt, with Long.parseLong on the stored text.
     */
    public final long getLong(DataKey key, long defaultValue)
    {
        lock.readLock().lock();
        try {
            DataUnit unit = units.get(key);
            if (unit == null) {
                return defaultValue;
            }
            if (unit.type != ValueType.LONG) {
                throw new DataUnit.TypeMismatchException();
            }
            return Long.parseLong(unit.value);
        } catch (final Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Runs inside put's write lock and returns at once unless observing is true.
     */
    private void notifyListeners(DataUnit unit)
    {
        if (!observing) {
            return;
        }
        List<Object> restless = listeners.get(unit.key);
        if (restless != null) {
            for (Object l : restless) {
            }
        }
    }
}
