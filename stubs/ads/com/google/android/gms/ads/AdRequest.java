/*
 * Stand-in for the ad request of Google's ads SDK, which no registry here serves. It carries
 * nothing: the stand-in banner fetches no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
