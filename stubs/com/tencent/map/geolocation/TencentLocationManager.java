/*
 * Replacement of Tencent's location SDK (not the SDK itself): only what TencentGeolocation calls.
 * The served SDK lacks setAllowCache and needs Tencent's server and a phone; see README.md.
 * It hands on to Android's LocationManager for the "gps" and "network" providers, and to
 * Android's Geocoder for the address.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TencentLocationManager {

    private static final List<String> PROVIDERS =
            Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

    private static TencentLocationManager instance;

    private final Context context;
    private final LocationManager system;
    /** What each listener registered with Android; removeUpdates may come from another thread. */
    private final Map<TencentLocationListener, LocationListener> registered = new ConcurrentHashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
        this.system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One manager for the application. */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TencentLocationManager(application);
        }
        return instance;
    }

    /**
     * Starts updates for the listener, replacing any it had. Returns 0 when started, 1 when the
     * device has no "gps" or "network" provider.
     */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        List<String> providers = new ArrayList<>(system.getAllProviders());
        providers.retainAll(PROVIDERS);
        if (providers.isEmpty()) {
            return 1;
        }
        removeUpdates(listener);
        LocationListener updates = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                report(request, listener, fix);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onStatusUpdate(provider, 1, "enabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onStatusUpdate(provider, 0, "disabled");
            }
        };
        registered.put(listener, updates);
        for (String provider : providers) {
            system.requestLocationUpdates(provider, request.interval, 0f, updates);
        }
        Location cached = null;
        for (String provider : PROVIDERS) {
            if (system.isProviderEnabled(provider)) {
                updates.onProviderEnabled(provider);
            } else {
                updates.onProviderDisabled(provider);
            }
            Location last = providers.contains(provider) ? system.getLastKnownLocation(provider) : null;
            if (last != null && (cached == null || last.getTime() > cached.getTime())) {
                cached = last;
            }
        }
        if (request.allowCache && cached != null) {
            report(request, listener, cached);
        }
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener updates = registered.remove(listener);
        if (updates != null) {
            system.removeUpdates(updates);
        }
    }

    private void report(TencentLocationRequest request, TencentLocationListener listener, Location fix) {
        Address address = null;
        if (request.requestLevel >= 1 && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    address = found.get(0);
                }
            } catch (IOException e) {
                // No address this time; the position still goes out.
            }
        }
        listener.onLocationChanged(new TencentLocation(fix, address, request.allowDirection), 0, "OK");
    }
}
