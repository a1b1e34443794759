/*
 * Replacement of Tencent's location SDK (not the SDK itself): only what TencentGeolocation calls.
 * The served SDK lacks setAllowCache and needs Tencent's server and a phone; see README.md.
 * A fix from Android's LocationManager, with the address from Android's Geocoder. What Android has
 * no source for is null, 0 or an empty list.
 */
package com.tencent.map.geolocation;

import android.location.Address;
import android.location.Location;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class TencentLocation {

    private final Location fix;
    private final Address address;
    private final boolean allowDirection;

    /** address: the geocoder's result, or null when there is none. */
    TencentLocation(Location fix, Address address, boolean allowDirection) {
        this.fix = fix;
        this.address = address != null ? address : new Address(Locale.getDefault());
        this.allowDirection = allowDirection;
    }

    public String getProvider() {
        return fix.getProvider();
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public double getAltitude() {
        return fix.getAltitude();
    }

    public float getAccuracy() {
        return fix.getAccuracy();
    }

    public float getSpeed() {
        return fix.getSpeed();
    }

    /** Degrees from north, from the fix's bearing; 0 when not allowed or not known. */
    public double getDirection() {
        return allowDirection && fix.hasBearing() ? fix.getBearing() : 0;
    }

    /** 0: WGS84, the coordinates Android gives. */
    public int getCoordinateType() {
        return 0;
    }

    public int getGPSRssi() {
        return 0;
    }

    public String getIndoorBuildingFloor() {
        return null;
    }

    public String getName() {
        return address.getFeatureName();
    }

    public String getAddress() {
        return address.getAddressLine(0);
    }

    public String getNation() {
        return address.getCountryName();
    }

    public String getProvince() {
        return address.getAdminArea();
    }

    public String getCity() {
        return address.getLocality();
    }

    public String getDistrict() {
        return address.getSubLocality();
    }

    public String getTown() {
        return null;
    }

    public String getVillage() {
        return null;
    }

    public String getStreet() {
        return address.getThoroughfare();
    }

    public String getStreetNo() {
        return address.getSubThoroughfare();
    }

    public String getCityCode() {
        return null;
    }

    public Integer getAreaStat() {
        return null;
    }

    public List<Object> getPoiList() {
        return Collections.emptyList();
    }
}
