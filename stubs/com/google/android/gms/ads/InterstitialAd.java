/*
 * Stand-in for the Google Mobile Ads interstitial, which no registry serves here at a version that
 * has it: a plain ad stand-in that loads and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
