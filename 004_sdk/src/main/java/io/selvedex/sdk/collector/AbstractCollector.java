package io.selvedex.sdk.collector;

import io.selvedex.sdk.config.data.DataKey;
import io.selvedex.sdk.config.data.PreferenceEntry;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.registry.DataRegistry;

/**
 * Base for collectors that write into a shared DataRegistry. Every put tags the entry with the
 * concrete subclass name and the fixed value 5.
 */
public abstract class AbstractCollector {
    DataRegistry dataRegistry;

    public AbstractCollector(final DataRegistry registry) {
        this.dataRegistry = registry;
    }

    public abstract void collect();

    public abstract void collectAndNotify(final ComponentListener listener);

    /***
     * Returns a String value from DataRegistry with matching key. If no such key exists, return null.
     * @param key A DataKey enum, from which the String value corresponds
     * @return A String value, if the corresponding value exists on DataRegistry. Otherwise null.
     */
    protected final String getString(DataKey key) {
        return dataRegistry.getString(key, null);
    }

    /***
     * Returns a Boolean value from DataRegistry with matching key. If no such key exists or it cannot be changed into a Boolean value, return null.
     * @param key A DataKey enum, from which the Boolean value corresponds
     * @return A Boolean value, if the corresponding value exists on DataRegistry. Otherwise null.
     */
    protected final Boolean getBoolean(DataKey key) {
        // Missing keys and type mismatches are both logged and returned as null, so callers must
        // handle a null Boolean.
        try {
            if (!dataRegistry.entries.containsKey(key)) {
                throw new DataRegistry.RegistryException();
            }
            return dataRegistry.entries.get(key).getBooleanValue();
        } catch (PreferenceEntry.TypeMismatchException e) {
            AbxLog.e("Invalid type casting of dataRegistryKey " + key.name(), true);
        } catch (DataRegistry.RegistryException e) {
            AbxLog.e("Cannot find dataRegistryKey " + key.name(), true);
        }
        return null;
    }

    /**
     * Integers and Booleans are stored in their string form. The value must not be null, because
     * toString is called on it.
     */
    protected final void putInteger(final DataKey key, final Integer value, final boolean doFlush) {
        dataRegistry.put(new PreferenceEntry(key, value.toString(), 5, getClass().getName(), doFlush));
    }

    protected final void putString(final DataKey key, final String value, final boolean doFlush) {
        dataRegistry.put(new PreferenceEntry(key, value, 5, getClass().getName(), doFlush));
    }

    protected final void putBoolean(final DataKey key, final Boolean value, final boolean doFlush) {
        dataRegistry.put(new PreferenceEntry(key, value.toString(), 5, getClass().getName(), doFlush));
    }
}
