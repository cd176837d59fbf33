// Stand-in for com.facebook.FacebookException (facebook-core, not served here): a failed Facebook call.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
