// Stand-in for Google Mobile Ads' OnPaidEventListener, not the real library.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
