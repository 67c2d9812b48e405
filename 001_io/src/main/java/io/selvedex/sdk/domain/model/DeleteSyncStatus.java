/*
 * Constants only, with no fields or methods, so callers compare them by identity or switch on
 * them.
 */
package io.selvedex.sdk.domain.model;

/**
 * The SDK's delete/restart state, read from the stopped and server-sync flags by
 * MiscUtils.getDrState.
 */
public enum DeleteSyncStatus {
    NORMAL, DELETE_SYNCED, DELETE_NOT_SYNCED, INIT_RESTART_SYNCED, INIT_RESTART_NOT_SYNCED
}
