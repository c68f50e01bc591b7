/*
 * Declares one Feature named CLIENT_TELEMETRY at version 1, and a one-element array holding that
 * same instance.
 */
package com.google.android.gms.internal.base;

import com.google.android.gms.common.Feature;

public final class zad {
    public static final Feature zaa;
    public static final Feature[] zab;

    static {
        Feature feature = new Feature("CLIENT_TELEMETRY", 1L);
        zaa = feature;
        Feature[] featureArr = {feature};
        zab = featureArr;
    }

}
