/*
 * Supplies a MapDataModel snapshot; EmptySnapshotProvider always returns one with a null ID and an
 * empty map.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.MapDataModel;

import java.util.HashMap;

public interface SnapshotProvider {
    MapDataModel getSnapshot();

    class EmptySnapshotProvider implements SnapshotProvider {

        @Override
        public MapDataModel getSnapshot() {
            return new MapDataModel(null, new HashMap<String, Object>());
        }
    }
}
