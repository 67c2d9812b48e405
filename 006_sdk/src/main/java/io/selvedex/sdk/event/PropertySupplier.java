/*
 * Supplies event parameters; DefaultProvider returns new parameters with a null first argument and
 * an empty map on each call.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.EventParams;

import java.util.HashMap;

public interface PropertySupplier {
  EventParams getProperties();
  class DefaultProvider implements PropertySupplier {
    @Override
    public EventParams getProperties() {
      return new EventParams(null, new HashMap<>());
    }
  }
}
