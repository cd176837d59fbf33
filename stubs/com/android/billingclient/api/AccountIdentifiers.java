// Stand-in for Google Play Billing's AccountIdentifiers, not the real library.
package com.android.billingclient.api;

/** The profile tag the purchase flow was given. */
public final class AccountIdentifiers {
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
