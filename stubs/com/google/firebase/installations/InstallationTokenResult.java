// Stand-in for com.google.firebase.installations.InstallationTokenResult (firebase-installations is
// served as an AAR but not on the class path; FirebaseInstallations is a stand-in, so is its result).
package com.google.firebase.installations;

public final class InstallationTokenResult {

    private final String token;
    private final long expirationTimestamp;

    InstallationTokenResult(String token, long expirationTimestamp) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getToken() {
        return token;
    }

    /**
     * Package-private here; the real class exposes it publicly.
     */
    long getTokenExpirationTimestamp() {
        return expirationTimestamp;
    }
}
