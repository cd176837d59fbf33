/*
 * Adds a name's hash to a running hash, then multiplies by prime.
 */
package com.velriren.sdk;

public final class HashUtil {
    public static int hashCombine(String name, int prevHash, int prime) {
        return (prevHash + name.hashCode()) * prime;
    }
}
