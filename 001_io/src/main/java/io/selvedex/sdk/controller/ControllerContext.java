/*
 * Immutable holder passing SdkController's container and repository together; both references are
 * final.
 */
package io.selvedex.sdk.controller;

import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.repository.AppComponents;

/**
 * The container and repository SdkController was started with.
 */
public class ControllerContext {
    public final Component component;
    public final AppComponents repository;

    public ControllerContext(Component component, AppComponents repository) {
        this.component = component;
        this.repository = repository;
    }
}
