/*
 * Stand-in for Google Mobile Ads, which is not served here: no ad is ever requested or loaded.
 */
package com.google.android.gms.ads;

public final class VideoOptions {

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
