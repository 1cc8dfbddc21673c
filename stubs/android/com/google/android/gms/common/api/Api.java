/*
 * Stand-in for Google Play services' Api: the token of one service (location, Google sign-in)
 * that a GoogleApiClient is built with. O is the type of the options the service takes.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
