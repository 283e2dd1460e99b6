package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (play-services-base): the token an app passes to
 * GoogleApiClient.Builder.addApi (here only LocationServices.API). It carries just a name.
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
