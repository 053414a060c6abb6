package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request; it carries nothing, since the stand-in AdView loads no ad.
 */
public class AdRequest {

    public static class Builder {

        /**
         * Ignored here; the real builder records the device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
