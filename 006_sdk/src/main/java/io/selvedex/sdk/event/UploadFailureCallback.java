package io.selvedex.sdk.event;

import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Error;

/**
 * Puts a package whose upload failed back into the uploader's queue
 * and reports the failure to the completion.
 */
public class UploadFailureCallback implements NetworkClient.UploadCallback {

  public final Completion completion;
  public final EventUploader uploader;

  public UploadFailureCallback(EventUploader uploader, Completion completion) {
    this.uploader = uploader;
    this.completion = completion;
  }

  @Override
  public void onFailure(EventPackage pack) {
    // A package whose id is in seenIds is dropped instead of requeued. Either way the completion
    // gets the error.
    if (!uploader.seenIds.contains(pack.id)) {
      uploader.packages.offer(pack);
    }
    completion.handle(Error.of("network connection error"));
  }
}
