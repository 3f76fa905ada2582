// Stand-in for Google Maps Android API v2: makes the camera moves GoogleMap.moveCamera takes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the camera on latLng at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Works without initialization, unlike the real factory, which first needs the map ready.
        return new CameraUpdate(latLng, zoom);
    }
}
