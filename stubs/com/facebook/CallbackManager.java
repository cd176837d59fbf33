// Stand-in for com.facebook.CallbackManager (facebook-core, not served here): the handle a login
// callback is registered on. The stand-in login answers without an activity round trip, so
// onActivityResult has nothing pending and returns false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
