/*
 * Keeps typed values keyed by DataKey in a concurrent map, filled at construction from one JSON
 * string stored under "abx_data_registry_v1" and written back through shared preferences after a
 * persistent entry is put. put applies a priority rule, so a new value replaces an existing one
 * only if its priority is not lower, and it calls any listeners for that key when notifyListeners
 * is on. The getters that take a default read under the read lock and return the default on a
 * missing key, a wrong type or a parse error. increment holds the write lock across its read and
 * its put, so the counter update happens as one step.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.event.ComponentFactory;
import io.selvedex.sdk.event.ErrorReporter;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.DataType;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.storage2.SharedPrefsLocator;
import io.selvedex.sdk.storage2.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRegistry {

    /**
     * Current value per key; being concurrent lets getBoolean(key) without a default read it
     * without taking the lock.
     */
    public ConcurrentHashMap<DataKey, TypedParam> units;
    /**
     * Listener lists per key; put calls each list in the order the listeners were added.
     */
    public HashMap<DataKey, List<DataChangeListener>> listeners;
    /**
     * Starts false, so put calls no listeners until this is set to true.
     */
    public boolean notifyListeners = false;
    public final Storage storage;
    public final ComponentFactory reporter;
    /**
     * The read lock guards the getters that take a default and the write lock guards put and
     * increment. A thread that holds the write lock may also take the read lock, so increment can
     * call getLong and put while holding it.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static class NotFoundException extends Exception {}

    /**
     * Set by put for persistent units and cleared by save after it writes, or after it fails to
     * write.
     */
    public boolean dirty = false;

    /**
     * storage must be a SharedPrefsLocator and componentFactory an ErrorReporter, or the casts
     * below throw ClassCastException; with no cached string the registry starts empty and the
     * absence is reported.
     */
    public DataRegistry(Storage storage, ComponentFactory componentFactory) {
        units = new ConcurrentHashMap<DataKey, TypedParam>();
        this.storage = storage;
        this.reporter = componentFactory;
        this.listeners = new HashMap<DataKey, List<DataChangeListener>>();

        final String currentCache = ((SharedPrefsLocator) storage).getValue("abx_data_registry_v1");
        if (currentCache == null) {
            ((ErrorReporter) componentFactory).report("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
        } else {
            load(currentCache);
        }
    }

    /**
     * Serializes the whole map, non-persistent units included, and stores it with apply(), which
     * commits asynchronously; dirty is cleared even after a JSONException, so a failed write is
     * only retried after the next persistent put.
     */
    public void save() {
        if (dirty) {
            try {
                final String json = toJsonString();
                ((SharedPrefsLocator) storage).sharedPreferences.edit().putString("abx_data_registry_v1", json).apply();
            } catch (JSONException e) {
                AbxLog.d("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.", true);
            }
            dirty = false;
        }
    }

    /**
     * A null unit or a unit with a null key is ignored. Example: with a stored priority of 5, a
     * new unit at 3 is dropped, while one at 5 or 7 replaces it, because ties go to the new unit.
     */
    public void put(TypedParam unit) {
        // The lock is taken before the null check, so the early return has to unlock it itself.
        lock.writeLock().lock();
        if (unit == null || unit.key == null) {
            lock.writeLock().unlock();
            return;
        }
        try {
            final TypedParam currentValue = units.get(unit.key);
            if (currentValue != null) {
                // Returning here still runs the finally block, which unlocks and calls save.
                if (unit.priority < currentValue.priority) return;
            }
            units.put(unit.key, unit);
            if (notifyListeners && listeners.get(unit.key) != null) {
                List<DataChangeListener> loop = listeners.get(unit.key);
                for (DataChangeListener l : loop) {
                    // Each listener gets the previous unit, which is null when the key was new,
                    // and the new unit, and it runs while the write lock is held.
                    l.onDataChanged(currentValue, unit);
                }
            }
            if (unit.persistent) dirty = true;
        } finally {
            lock.writeLock().unlock();
            // save runs after the unlock, except when increment still holds the write lock around
            // this call.
            save();
        }
    }

    /**
     * Takes no lock. It throws NotFoundException when the key is absent and TypeMismatchException
     * when the type is not BOOLEAN; parseBoolean gives true only for "true" in any case, so "yes"
     * reads as false.
     */
    public boolean getBoolean(DataKey key) throws TypedParam.TypeMismatchException, NotFoundException {
        if (units.containsKey(key)) {
            final TypedParam unit = units.get(key);
            if (unit.type != DataType.BOOLEAN) throw new TypedParam.TypeMismatchException();
            else return Boolean.parseBoolean(unit.value);
        } else {
            throw new NotFoundException();
        }
    }

    /**
     * Returns null for both a missing key and a wrong type, so null can be told apart from a
     * stored false.
     */
    @Nullable
    public Boolean getBooleanOrNull(DataKey key) {
        try {
            return getBoolean(key);
        } catch (TypedParam.TypeMismatchException e) {
            return null;
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Any failure, including NumberFormatException, is logged and turns into the default; for
     * example, an INT unit holding "abc" returns defaultValue.
     */
    public int getInt(DataKey key, int defaultValue) {
        lock.readLock().lock();
        try {
            final TypedParam unit = units.get(key);
            if (unit == null) return defaultValue;
            if (unit.type != DataType.INT) throw new TypedParam.TypeMismatchException();
            else return Integer.parseInt(unit.value);
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * No type check here: any unit type is converted by getStringValue, and a failure there
     * returns the default.
     */
    public String getString(DataKey key, String defaultValue) {
        lock.readLock().lock();
        try {
            final TypedParam unit = units.get(key);
            if (unit == null) return defaultValue;
            return unit.getStringValue();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same pattern as getInt, but it requires BOOLEAN and parses with parseBoolean.
     */
    public boolean getBoolean(DataKey key, boolean defaultValue) {
        lock.readLock().lock();
        try {
            final TypedParam unit = units.get(key);
            if (unit == null) return defaultValue;
            if (unit.type != DataType.BOOLEAN) throw new TypedParam.TypeMismatchException();
            else return Boolean.parseBoolean(unit.value);
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same pattern as getInt, but it requires DOUBLE and parses with parseDouble.
     */
    public double getDouble(DataKey key, double defaultValue) {
        lock.readLock().lock();
        try {
            final TypedParam unit = units.get(key);
            if (unit == null) return defaultValue;
            if (unit.type != DataType.DOUBLE) throw new TypedParam.TypeMismatchException();
            else return Double.parseDouble(unit.value);
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * No type check here, so conversion is left to getLongValue, and any exception it throws gives
     * the default.
     */
    public long getLong(DataKey key, long defaultValue) {
        lock.readLock().lock();
        try {
            final TypedParam unit = units.get(key);
            if (unit == null) return defaultValue;
            return unit.getLongValue();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A missing or unreadable counter counts from 0, so the first call stores and returns 1. The
     * unit is persistent at priority 5, so if the stored entry has a priority above 5, put keeps
     * that entry and the returned value is not stored.
     */
    public long increment(DataKey key) {
        lock.writeLock().lock();
        try {
            long value = getLong(key, 0L);
            value += 1;
            put(new TypedParam(key, value, 5, DataRegistry.class.getName(), true));
            return value;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The first listener for a key gets a new ArrayList, because the list from Arrays.asList alone
     * is fixed-size and later adds would throw. Adding the same listener twice makes it run twice.
     */
    public void addListener(final DataKey key, DataChangeListener listener) {
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<DataChangeListener>(Arrays.asList(listener)));
        } else {
            List<DataChangeListener> loop = listeners.get(key);
            if (loop != null) {
                loop.add(listener);
            }
        }
    }

    // 인 메모리에 로딩
    public final void load(String json) {
        // Expects {"dataUnits":[{key, src_value, provider, priority, is_persistence}, ...]} and
        // puts the entries directly, with no priority rule. Any other missing field or bad JSON
        // stops the loop, so entries read so far stay, the rest are lost, and the raw string is
        // logged.
        try {
            final JSONArray ja = new JSONObject(json).getJSONArray("dataUnits");
            for (int i = 0; i < ja.length(); i++) {
                final JSONObject jo = ja.getJSONObject(i);
                String value;
                String providerName;
                try {
                    // If either field is missing, both value and providerName become null, even
                    // when src_value itself was present.
                    value = jo.getString("src_value");
                    providerName = jo.getString("provider");
                } catch (JSONException e) {
                    value = null;
                    providerName = null;
                }
                units.put(
                        DataKey.fromKey(jo.getInt("key")),
                        new TypedParam(
                                DataKey.fromKey(jo.getInt("key")),
                                value,
                                jo.getInt("priority"),
                                providerName,
                                jo.getBoolean("is_persistence")
                        )
                );
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
            AbxLog.d("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + json, true);
        }
    }

    /**
     * Wraps each unit's getJson() in an array under "dataUnits", the key that load reads. If the
     * loop throws ConcurrentModificationException, the root is returned without "dataUnits", as
     * "{}", and a later load of that string fails and is logged.
     */
    public final String toJsonString() throws JSONException {
        final JSONObject root = new JSONObject();
        try {
            final JSONArray ja = new JSONArray();
            for (TypedParam u : units.values()) {
                ja.put(u.getJson());
            }
            root.put("dataUnits", ja);
        } catch (ConcurrentModificationException e) {
            AbxLog.d("DataRegistry.toJsonString exception: " + Arrays.toString(e.getStackTrace()), true);
        }
        return root.toString();
    }
}
