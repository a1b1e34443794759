/*
 * Replacement of Tencent's location SDK (not the SDK itself): only what TencentGeolocation calls.
 * The served SDK lacks setAllowCache and needs Tencent's server and a phone; see README.md.
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {

    /** A fix, with error 0 and reason "OK": this replacement reports no failed fixes. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    /** A provider's ("gps", "network") state: 1 enabled, 0 disabled. */
    void onStatusUpdate(String name, int status, String desc);
}
