// Stand-in for Google's User Messaging Platform (UMP) ConsentRequestParameters, not the real library.
package com.google.android.ump;

/** Parameters of a consent info update (the code sets none). */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    /**
     * Unlike UMP's Builder, this one sets nothing.
     */
    public static final class Builder {
        public Builder() {
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
