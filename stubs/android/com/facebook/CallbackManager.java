/*
 * Stand-in for the Facebook SDK's CallbackManager: where a screen forwards its activity results
 * so that the Facebook SDK can pick out its own. The stand-in LoginManager opens no login
 * activity (it delivers the outcome itself, see LoginManager), so no activity result is ever the
 * Facebook SDK's: onActivityResult returns false (not handled).
 */
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
