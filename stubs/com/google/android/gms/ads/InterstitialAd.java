/*
 * Stand-in for Google Mobile Ads, which is not served here: no ad is ever requested or loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Requests nothing. */
    public void loadAd(AdRequest request) {
    }

    /** Always false: nothing loads. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
