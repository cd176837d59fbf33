// Stand-in for Google Mobile Ads' AdValue, not the real library.
package com.google.android.gms.ads;

/** The value one paid event earned, in micros of the currency, with how precise it is. */
public final class AdValue {
    private final int precisionType;
    private final long valueMicros;

    AdValue(int precisionType, long valueMicros) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public static final class PrecisionType {
        public static final int ESTIMATED = 1;

        private PrecisionType() {
        }
    }
}
