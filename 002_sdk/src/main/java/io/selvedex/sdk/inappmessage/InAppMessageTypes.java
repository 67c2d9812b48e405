/*
 * Builds one full-screen, one modal and one sticky-banner message object from a single shared
 * config and exposes them as public final fields.
 */
package io.selvedex.sdk.inappmessage;

public final class InAppMessageTypes {
    public final FullScreenInAppMessage fullScreen;
    private final String fullScreenType = "full_screen";
    public final ModalInAppMessage modal;
    private final String modalType = "modal";
    public final SlideUpMessageViewFactory stickyBanner;
    private final String stickyBannerType = "sticky_banner";

    public InAppMessageTypes(InAppMessageConfig config) {
        fullScreen = new FullScreenInAppMessage(config);
        modal = new ModalInAppMessage(config);
        stickyBanner = new SlideUpMessageViewFactory(config);
    }
}
