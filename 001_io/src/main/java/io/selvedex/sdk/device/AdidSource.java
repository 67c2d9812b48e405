/*
 * Declares the advertising ID source type and nests AdidInfo, an immutable pair of the ID and its
 * limit-ad-tracking flag, both set once in the constructor.
 */
package io.selvedex.sdk.device;

/**
 * Where DeviceInfoCollector reads the advertising ID from.
 */
public interface AdidSource {

    /**
     * One advertising ID reading: the ID, which may be null, and whether ad tracking is limited.
     */
    class AdidInfo {
        public final String adid;
        public final boolean limitAdTracking;

        public AdidInfo(String adid, boolean limitAdTracking) {
            this.adid = adid;
            this.limitAdTracking = limitAdTracking;
        }
    }
}
