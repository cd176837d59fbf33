// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (firebase-config, not
// served here): one active value, as FirebaseRemoteConfig.getAll() hands it out.
package com.google.firebase.remoteconfig;

/**
 * Offers only asString, unlike Firebase's typed getters.
 */
public final class FirebaseRemoteConfigValue {

    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
