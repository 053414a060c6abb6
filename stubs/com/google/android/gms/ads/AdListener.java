package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: the stand-in AdView never calls it.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
