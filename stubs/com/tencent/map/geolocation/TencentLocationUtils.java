/*
 * Replacement of Tencent's location SDK (not the SDK itself): only what TencentGeolocation calls.
 * The served SDK lacks setAllowCache and needs Tencent's server and a phone; see README.md.
 */
package com.tencent.map.geolocation;

import android.location.LocationManager;

public final class TencentLocationUtils {

    private TencentLocationUtils() {
    }

    public static boolean isFromGps(TencentLocation location) {
        return LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }

    public static boolean isFromNetwork(TencentLocation location) {
        return LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
    }
}
