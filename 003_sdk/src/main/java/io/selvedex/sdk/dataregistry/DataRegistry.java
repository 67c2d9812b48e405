/*
 * Keeps configuration values as DataUnit entries keyed by ConfigKeys, loaded from a JSON document
 * in the key-value store and written back by save. Writes go through updateUnit, which accepts a
 * unit only when its priority is at least that of the stored one, notifies per-key listeners when
 * notifyOnChange is set, and marks the registry dirty for persistent units. Typed getters read
 * under the read lock and fall back to a default when a key is absent or its value cannot be
 * converted. Changes reach storage only when save is called.
 */
package io.selvedex.sdk.dataregistry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.core.data.ConfigKeys;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.core.data.ValueType;
import io.selvedex.sdk.registry.DataChangeListener;
import io.selvedex.sdk.storage.prefs.KeyValueStore;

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

/**
 * 데이터 저장소.
 */
public final class DataRegistry {
    /**
     * Stays false until a caller sets it, and while it is false updateUnit fires no listener.
     */
    public boolean notifyOnChange = false;
    private final Logger logger;
    private final ReentrantReadWriteLock lock;
    /**
     * Set only by updateUnit when a persistent unit is stored, and cleared by save; updates to
     * non-persistent units never make save write.
     */
    private boolean dirty = false;

    public DataRegistry(KeyValueStore store, Logger logger) {
        this.units = new ConcurrentHashMap<>();
        this.store = store;
        this.logger = logger;
        this.listeners = new HashMap<>();
        this.lock = new ReentrantReadWriteLock();
        final String raw = store.get("abx_data_registry_v1");
        if (raw == null) {
            logger.warn("DataRegistry 데이터가 없습니다. " +
                    "앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
            return;
        }
        loadFromJson(raw);
    }

    // handle deserialization
    private void loadFromJson(String json) {
        // Any failure outside the src_value/provider lookup, such as a missing key, priority or
        // is_persistence field, stops the loop; units read before it stay in the map and the rest
        // are dropped.
        try {
            final JSONArray azureADArray = new JSONObject(json).getJSONArray("dataUnits");
            for (int i = 0; i < azureADArray.length(); i++) {
                final JSONObject dataUnit = azureADArray.getJSONObject(i);
                String src;
                String provider;
                // If either src_value or provider is missing, both become null, even when
                // src_value itself was read.
                try {
                    src = dataUnit.getString("src_value");
                    provider = dataUnit.getString("provider");
                } catch (JSONException e) {
                    src = null;
                    provider = null;
                }
                units.put(
                        ConfigKeys.fromKey(dataUnit.getInt("key")),
                        new DataUnit(
                                ConfigKeys.fromKey(dataUnit.getInt("key")),
                                src,
                                dataUnit.getInt("priority"),
                                provider,
                                dataUnit.getBoolean("is_persistence")
                        )
                );
            }
        } catch (Exception e) {
            logger.error("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. " +
                    "원본 JSON : " + json);
        }
    }

    /**
     * Writes nothing unless a persistent unit changed since the last save; dirty is cleared even
     * when serialisation failed, so that change is not retried until another persistent update.
     */
    public void save() {
        if (dirty) {
            try {
                store.put("abx_data_registry_v1", toJsonString());
            } catch (JSONException e) {
                logger.warn("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
            }
            dirty = false;
        }
    }

    private String toJsonString() throws JSONException {
        final JSONObject json = new JSONObject();
        try {
            final JSONArray units = new JSONArray();
            for (DataUnit unit : this.units.values()) {
                units.put(unit.getJson());
            }
            json.put("dataUnits", units);
        } catch (ConcurrentModificationException e) {
            AbxLog.d("DataRegistry.toJsonString exception: " + Arrays.toString(e.getStackTrace()), true);
            return json.toString();
        }


        return json.toString();
    }

    public void updateUnit(DataUnit unit) {
        if (unit == null || unit.key == null) {
            return;
        }
        lock.writeLock().lock();
        try {
            final DataUnit old = this.units.get(unit.key);
            // 기존 것보다 priority 가 같거나 높아야 변경된다.
            if (old == null || unit.priority >= old.priority) {
                units.put(unit.key, unit);
                // Listeners run while the write lock is held, so reads and writes from other
                // threads wait until every listener returns.
                notifyListeners(old, unit);
                dirty |= unit.persistence;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unlike the other getters, this one takes no lock, and it returns null both when the key is
     * absent and when the unit's value is not a boolean.
     */
    @Nullable
    public Boolean getBoolean(ConfigKeys key) {
        try {
            if (!units.containsKey(key)) {
                throw new DataNotFoundException();
            }
            return units.get(key).getBoolean();
        } catch (DataUnit.DataTypeException ignored) {
            return null;
        } catch (DataNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Only units whose valueType is INT are parsed; any other type, or text that Integer.parseInt
     * rejects, is logged and yields def.
     */
    public int getInt(ConfigKeys key, int def) {
        lock.readLock().lock();
        try {
            final DataUnit unit = this.units.get(key);
            if (unit == null) {
                // 키에 해당하는 DataUnit이 없습니다.
                return def;
            } else if (unit.valueType != ValueType.INT) {
                throw new DataUnit.DataTypeException();
            }
            return Integer.parseInt(unit.value);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return def;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getString(ConfigKeys key, String def) {
        lock.readLock().lock();
        try {
            final DataUnit unit = this.units.get(key);
            if (unit == null) {
                // 키에 해당하는 DataUnit이 없습니다.
                return def;
            }
            return unit.getString();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return def;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Absence and any conversion error both read as false, so callers cannot tell them apart from
     * a stored false.
     */
    public boolean isTrue(ConfigKeys key) {
        lock.readLock().lock();
        try {
            final DataUnit unit = this.units.get(key);
            if (unit == null) {
                // 키에 해당하는 DataUnit이 없습니다.
                return false;
            }

            return unit.getBoolean();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * There is no default parameter here: a missing key, a non-DOUBLE unit or an unparsable value
     * all return 0.
     */
    public double getDouble(ConfigKeys key) {
        lock.readLock().lock();
        try {
            final DataUnit unit = this.units.get(key);
            if (unit == null) {
                // 키에 해당하는 DataUnit이 없습니다.
                return 0;
            } else if (unit.valueType != ValueType.DOUBLE) {
                throw new DataUnit.DataTypeException();
            }

            return Double.parseDouble(unit.value);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    public long getLong(ConfigKeys key, long def) {
        lock.readLock().lock();
        try {
            final DataUnit unit = this.units.get(key);
            if (unit == null) {
                // 키에 해당하는 DataUnit이 없습니다.
                return def;
            }

            return unit.getLong();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return def;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Long Type의 값을 하나씩 증가시킬 때 사용합니다. 코드에서 사용하는 측에서 카운트 하는 경우에 적합합니다.
     *
     * @param key ConfigKeys
     * @return 증가 후 값
     */
    public long increment(ConfigKeys key) {
        // Example: a stored 4 becomes 5 and is written back as a persistent unit of priority 5
        // with this class's name as provider; a missing key counts as 0, so the first call returns
        // 1.
        final long newValue = getLong(key, 0) + 1;
        updateUnit(new DataUnit(key, newValue, 5,
                getClass().getName(), true));
        return newValue;
    }

    private void notifyListeners(@Nullable DataUnit oldValue, DataUnit newValue) {
        if (!notifyOnChange) {
            return;
        }
        // Only listeners registered for the changed unit's own key are called, in the order they
        // were added.
        final List<DataChangeListener> localListeners = listeners.get(newValue.key);
        if (localListeners == null) {
            return;
        }
        for (DataChangeListener listener : localListeners) {
            listener.onDataChanged(oldValue, newValue);
        }
    }

    /**
     * Takes no lock; a listener added twice for one key is called twice per change.
     */
    public void addListener(ConfigKeys key, DataChangeListener listener) {
        if (!this.listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<>(Arrays.asList(listener)));
        } else {
            listeners.get(key).add(listener);
        }
    }

    ConcurrentHashMap<ConfigKeys, DataUnit> units;
    final KeyValueStore store;
    HashMap<ConfigKeys, List<DataChangeListener>> listeners;
    /**
     * Thrown only inside getBoolean, to route a missing key to the same null result as a type
     * error.
     */
    public static final class DataNotFoundException extends Exception {}
}
