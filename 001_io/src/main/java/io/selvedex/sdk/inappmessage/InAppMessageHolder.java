/*
 * Abstract base for in-app message views: it keeps the event dispatcher given to its constructor,
 * and getMessage returns whatever is stored in the public message field.
 */
package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.controller.EventDispatcher;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;

public abstract class InAppMessageHolder implements InAppMessageView {
  public EventDispatcher dataSource;
  public DfnInAppMessage message;

  public InAppMessageHolder(InAppMessageRepository repository, EventDispatcher dataSource) {
    this.dataSource = dataSource;
  }


  @Override
  public DfnInAppMessage getMessage() {
    return this.message;
  }
}
