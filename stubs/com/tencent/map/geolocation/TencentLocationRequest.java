/*
 * Replacement of Tencent's location SDK (not the SDK itself): only what TencentGeolocation calls.
 * The served SDK lacks setAllowCache and needs Tencent's server and a phone; see README.md.
 */
package com.tencent.map.geolocation;

public final class TencentLocationRequest {

    int requestLevel;
    long interval;
    boolean allowCache;
    boolean allowDirection;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    /** 0 position only; 1 or more adds the address from Android's Geocoder. */
    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }

    /** Milliseconds between updates. */
    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Whether the last known fix is given first. */
    public TencentLocationRequest setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
        return this;
    }

    /** Whether the direction is taken from the fix's bearing. */
    public TencentLocationRequest setAllowDirection(boolean allowDirection) {
        this.allowDirection = allowDirection;
        return this;
    }
}
