/*
 * Declares the lookups through which code obtains the SDK's shared components. Each lookup can
 * fail with the checked ComponentException, which ComponentContainer throws when its context is
 * unset.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.core.EventQueue;
import io.selvedex.sdk.core.PreferenceStore;
import io.selvedex.sdk.core.Tracker;
import io.selvedex.sdk.event.EventBuffer;
import io.selvedex.sdk.event.EventDatabase;
import io.selvedex.sdk.event.SamplingFilter;
import io.selvedex.sdk.storage.Storage;

public interface ComponentProvider {

    Storage getDataSource() throws ComponentException;

    Context getContext() throws ComponentException;

    EventDatabase getEventStore() throws ComponentException;

    PreferenceStore getPreferenceStore() throws ComponentException;

    EventQueue getQueue() throws ComponentException;

    EventBuffer getGateway() throws ComponentException;

    Tracker getTracker() throws ComponentException;

    SamplingFilter getConfig() throws ComponentException;

    /**
     * Checked exception carrying only a message, so that any getter can report that a component
     * could not be created.
     */
    class ComponentException extends Exception {
        public ComponentException(String message) {
            super(message);
        }
    }

}
