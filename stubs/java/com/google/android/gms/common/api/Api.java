package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api, written for this project: names an API a GoogleApiClient
 * is built for.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
