/*
 * Stand-in for Google Play services' GoogleSignInOptions: what the app asks of Google sign-in,
 * passed with Auth.GOOGLE_SIGN_IN_API to GoogleApiClient.Builder.addApi. The app signs out only,
 * with the default options.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
