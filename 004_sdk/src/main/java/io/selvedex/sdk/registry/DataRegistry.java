/*
 * Keeps typed settings in memory, keyed by DataKey. They are loaded once at construction from a
 * JSON string in DataStorage and written back by save(). put() replaces an entry only when its
 * priority is not lower than the stored one, and it marks the registry dirty for persistent
 * entries, so save() writes only after such a change. The typed getters read under the read lock
 * and fall back to a default on any failure, while put() holds the write lock; parseUnits and save
 * take no lock.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.config.data.DataKey;
import io.selvedex.sdk.config.data.DataType;
import io.selvedex.sdk.config.data.PreferenceEntry;
import io.selvedex.sdk.storage.prefs.DataStorage;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Logger;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataRegistry {
    /**
     * Holds one entry per key and is filled both by parseUnits at load time and by put().
     */
    public ConcurrentHashMap<DataKey, PreferenceEntry> units;
    private final Logger logger;
    final DataStorage storage;
    public boolean notifyEnabled = false;
    /**
     * Lists looked up by notifyListeners for the key of each accepted entry, and only when
     * notifyEnabled is true.
     */
    HashMap<DataKey, List<Object>> unitsByKey;

    private final ReentrantReadWriteLock lock;
    /**
     * Set only by put() for persistent entries and cleared only by save(), so it tells save()
     * whether anything worth storing changed.
     */
    private boolean dirty = false;

    public DataRegistry(DataStorage storage, Logger logger) {
        units = new ConcurrentHashMap<>();
        this.storage = storage;
        this.logger = logger;
        unitsByKey = new HashMap<>();
        lock = new ReentrantReadWriteLock();
        // This storage key must match the one save() writes; null means nothing has been stored
        // yet, and the registry then starts empty.
        String str = this.storage.getString("abx_data_registry_v1");
        if (str == null) {
            logger.warn("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
        } else {
            parseUnits(str);
        }
    }

    private void parseUnits(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            JSONArray jSONArray = jSONObject.getJSONArray("dataUnits");
            // If src_value or provider is missing, both become null for that entry. A missing key,
            // priority or is_persistence instead throws to the outer catch, which keeps the
            // entries already parsed and drops the rest: if the third item lacks priority, only
            // the first two load.
            for (int i8 = 0; i8 < jSONArray.length(); i8++) {
                JSONObject jSONObject2 = jSONArray.getJSONObject(i8);
                String src;
                String provider;
                try {
                    src = jSONObject2.getString("src_value");
                    provider = jSONObject2.getString("provider");
                } catch (JSONException unused) {
                    src = null;
                    provider = null;
                }
                // This writes to the map directly instead of calling put(), so for a key that
                // repeats in the array the later item wins whatever its priority.
                this.units.put(DataKey.fromInt(jSONObject2.getInt("key")), new PreferenceEntry(DataKey.fromInt(jSONObject2.getInt("key")), src, jSONObject2.getInt("priority"), provider, jSONObject2.getBoolean("is_persistence")));
            }
        } catch (Exception unused2) {
            this.logger.error("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + str);
        }
    }

    /**
     * dirty is cleared even when serialization throws, so a failed write is not retried until
     * another persistent put() sets it again.
     */
    public final void save() {
        if (this.dirty) {
            try {
                this.storage.putString("abx_data_registry_v1", toJsonString());
            } catch (JSONException unused) {
                this.logger.warn("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
            }
            this.dirty = false;
        }
    }

    private String toJsonString() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        // Every entry in units is serialized, including non-persistent ones, whenever a persistent
        // change triggers a save. If the loop throws, "dataUnits" is never added and "{}" is
        // stored, which parseUnits later rejects and logs.
        try {
            JSONArray jSONArray = new JSONArray();
            Iterator<PreferenceEntry> it2 = this.units.values().iterator();
            while (it2.hasNext()) {
                jSONArray.put(it2.next().toJson());
            }
            jSONObject.put("dataUnits", jSONArray);
        } catch (ConcurrentModificationException e8) {
            AbxLog.d("DataRegistry.toJsonString exception: " + Arrays.toString(e8.getStackTrace()), true);
        }
        return jSONObject.toString();
    }

    public static final class RegistryException extends Exception {
    }

    public final void put(PreferenceEntry preferenceEntry) {
        this.lock.writeLock().lock();
        try {
            if (preferenceEntry == null || preferenceEntry.key == null) {
                return;
            }
            // An entry with a lower priority than the stored one is ignored.
            PreferenceEntry existing = this.units.get(preferenceEntry.key);
            // An equal priority replaces the stored entry: with a stored priority of 5, a new
            // entry with 5 is accepted and one with 4 is ignored.
            if (existing != null && preferenceEntry.priority < existing.priority) {
                return;
            }
            this.units.put(preferenceEntry.key, preferenceEntry);
            notifyListeners(preferenceEntry);
            // OR-ing keeps an earlier pending change dirty when a non-persistent entry arrives
            // after it.
            this.dirty = preferenceEntry.persistence | this.dirty;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    private void notifyListeners(PreferenceEntry preferenceEntry) {
        List<Object> list;
        // This runs inside put() while the write lock is held, so any listener work here blocks
        // all readers.
        if (!this.notifyEnabled || (list = this.unitsByKey.get(preferenceEntry.key)) == null) {
            return;
        }
        for (Object listener : list) {
        }
    }

    public final int getInt(DataKey dataKey, int i8) {
        this.lock.readLock().lock();
        try {
            PreferenceEntry preferenceEntry = this.units.get(dataKey);
            if (preferenceEntry == null) {
                return i8;
            }
            // A stored LONG, or a value that does not parse as int, ends in the catch below: the
            // stack trace is logged and the caller's default is returned.
            if (preferenceEntry.type != DataType.INT) {
                throw new PreferenceEntry.TypeMismatchException();
            }
            return Integer.parseInt(preferenceEntry.value);
        } catch (Exception e8) {
            AbxLog.e(Arrays.toString(e8.getStackTrace()), true);
            return i8;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public final long getLong(DataKey dataKey, long j8) {
        this.lock.readLock().lock();
        try {
            PreferenceEntry preferenceEntry = this.units.get(dataKey);
            if (preferenceEntry == null) {
                return j8;
            }
            // The same fallback as getInt applies here: a wrong type or a value that fails
            // Long.parseLong returns j8.
            if (preferenceEntry.type != DataType.LONG) {
                throw new PreferenceEntry.TypeMismatchException();
            }
            return Long.parseLong(preferenceEntry.value);
        } catch (Exception e8) {
            AbxLog.e(Arrays.toString(e8.getStackTrace()), true);
            return j8;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public final String getString(DataKey dataKey, String str) {
        this.lock.readLock().lock();
        try {
            PreferenceEntry preferenceEntry = this.units.get(dataKey);
            if (preferenceEntry == null) {
                return str;
            }
            // No parsing happens here, so only a missing key or a type other than STRING yields
            // the default str.
            if (preferenceEntry.type != DataType.STRING) {
                throw new PreferenceEntry.TypeMismatchException();
            }
            return preferenceEntry.value;
        } catch (Exception e8) {
            AbxLog.e(Arrays.toString(e8.getStackTrace()), true);
            return str;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Unlike the other getters, there is no type check here; any conversion failure inside
     * asBoolean becomes false, the same result as a missing key.
     */
    public final boolean getBoolean(DataKey dataKey) {
        this.lock.readLock().lock();
        try {
            PreferenceEntry preferenceEntry = this.units.get(dataKey);
            if (preferenceEntry == null) {
                return false;
            }
            return preferenceEntry.asBoolean();
        } catch (Exception e8) {
            AbxLog.e(Arrays.toString(e8.getStackTrace()), true);
            return false;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * A missing key, a type other than DOUBLE, or a value that Double.parseDouble rejects all
     * return 0.0, so a stored zero looks the same as no value.
     */
    public final double getDouble(DataKey dataKey) {
        this.lock.readLock().lock();
        try {
            PreferenceEntry preferenceEntry = this.units.get(dataKey);
            if (preferenceEntry == null) {
                return 0.0d;
            }
            if (preferenceEntry.type != DataType.DOUBLE) {
                throw new PreferenceEntry.TypeMismatchException();
            }
            return Double.parseDouble(preferenceEntry.value);
        } catch (Exception e8) {
            AbxLog.e(Arrays.toString(e8.getStackTrace()), true);
            return 0.0d;
        } finally {
            this.lock.readLock().unlock();
        }
    }
}
