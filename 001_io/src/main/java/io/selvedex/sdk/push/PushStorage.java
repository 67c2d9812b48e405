package io.selvedex.sdk.push;

/**
 * Type under which the service container hands out the store of scheduled local pushes. PushStore
 * is the implementation; users cast to it for its table.
 */
public interface PushStorage {
}
