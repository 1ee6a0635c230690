// Stand-in for Google Maps v2's MapsInitializer: there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
