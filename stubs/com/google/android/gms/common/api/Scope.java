package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: names an access scope that a client asks for.
 */
public final class Scope {
}
