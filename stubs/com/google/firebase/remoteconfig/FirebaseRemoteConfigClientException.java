// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException
// (firebase-config, not served here): a fetch that failed on the client's side, e.g. without an answer.
package com.google.firebase.remoteconfig;

/**
 * Not a FirebaseRemoteConfigException here, unlike Firebase.
 */
public class FirebaseRemoteConfigClientException extends Exception {

    public FirebaseRemoteConfigClientException(String message) {
        super(message);
    }
}
