// Stand-in for Google Mobile Ads' AdRequest, not the real library.
package com.google.android.gms.ads;

/** An ad request with no targeting (the code sets none). */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
