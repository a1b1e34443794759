/*
 * Robolectric tests of the TencentGeolocation plugin that Cordova built for the main activity.
 * Fixes come from Robolectric's location manager, and addresses come from a geocoder the test
 * feeds. Each test runs an action with a fresh recording callback, pushes fixes with feed and
 * reads the results in arrival order. The tests check the reply JSON, keep-callback on watches,
 * removal of listeners, the permission request, and the error codes.
 */
package org.apache.cordova.geolocation;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lanvaria.wqblbApp127978.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.RecordingCallback;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TencentGeolocationTest.FedGeocoder.class)
public class TencentGeolocationTest {

    /**
     * The tests expect the plugin to request this pair in this order; assertArrayEquals checks the
     * order too.
     */
    private static final String[] LOCATION = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};

    /** Android's geocoder, answering with the addresses a test feeds it. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static, so a test can set the list before any Geocoder is built; startApp empties it so
         * one test's address doesn't carry into the next.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Always true, so code that checks isPresent before geocoding goes on to call
         * getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and max, and gives the same list for any fix.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }

    private MainActivity activity;
    private CordovaPlugin plugin;
    /**
     * Tests push fixes into it and check which listeners are still registered.
     */
    private ShadowLocationManager locations;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Looked up by its service name; every call within a test goes to this one instance.
        plugin = RecordingCallback.plugin(activity, "TencentGeolocation");
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        FedGeocoder.addresses = Collections.emptyList();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
    }

    private RecordingCallback run(String action, String args) throws Exception {
        RecordingCallback page = new RecordingCallback();
        // The plugin must claim the action; false would make Cordova answer with an invalid-action
        // error.
        assertTrue(plugin.execute(action, new JSONArray(args), page));
        return page;
    }

    /**
     * Only the provider, latitude and accuracy vary; the longitude stays 114.06.
     */
    private void feed(String provider, double latitude, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(114.06);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        // Idling the main looper delivers the fix to the listeners before the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the status, compared as an ordinal int, then parses the message; error replies here
     * are JSON objects with a code too.
     */
    private static JSONObject reply(PluginResult result, PluginResult.Status status) throws Exception {
        assertEquals(status.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void currentPositionSendsTheFixWithItsAddressThenStops() throws Exception {
        grant();
        Address address = new Address(Locale.CHINA);
        address.setLocality("Shenzhen");
        address.setThoroughfare("Shennan Road");
        FedGeocoder.addresses = Collections.singletonList(address);
        // The timeout is long enough that it can't fire before the fix is fed.
        RecordingCallback page = run("getTencentCurrentPosition", "[{requestLevel: 'REQUEST_LEVEL_NAME', timeout: 5000}]");

        feed("gps", 22.54, 8);

        // poll without waiting: the reply must already be there once feed has idled the looper.
        JSONObject position = reply(page.results.poll(), PluginResult.Status.OK);
        assertEquals(0, position.getInt("code"));
        assertEquals(1, position.getJSONObject("status").getInt("gps"));
        JSONObject coords = position.getJSONObject("coords");
        assertEquals(22.54, coords.getDouble("latitude"), 1e-9);
        assertEquals("Shenzhen", coords.getString("city"));
        assertEquals("Shennan Road", coords.getString("street"));
        // isFromGps follows from the fix's provider being "gps".
        assertTrue(coords.getBoolean("isFromGps"));
        // No listener is left, so a one-shot request stops updates after its first answer.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void watchKeepsUpdatesUntilCleared() throws Exception {
        grant();
        // An interval of 0 asks for every fix, with no minimum gap.
        RecordingCallback page = run("watchTencentPosition", "[{timeout: 5000, interval: 0}]");

        feed("gps", 31.23, 8);
        feed("gps", 31.24, 8);

        for (double latitude : new double[] {31.23, 31.24}) {
            PluginResult result = page.results.poll();
            // Watch results keep the callback open, so later fixes still reach the page.
            assertTrue(result.getKeepCallback());
            assertEquals(latitude, reply(result, PluginResult.Status.OK)
                    .getJSONObject("coords").getDouble("latitude"), 1e-9);
        }
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        // Until this call the listener stays registered; clearTencentWatch is what removes it.
        run("clearTencentWatch", "[]");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionCordovaIsAskedThenGrantStartsAndDenialGives1000() throws Exception {
        // Without permission the call sends nothing yet and asks the activity for both location
        // permissions.
        RecordingCallback granted = run("getTencentCurrentPosition", "[{timeout: 5000}]");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        assertTrue(granted.results.isEmpty());
        grant();
        // The grant is made first, so the plugin's own check passes when it goes on; the answer
        // then comes back with the request's own code.
        activity.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        feed("gps", 39.9, 8);
        assertEquals(39.9, reply(granted.results.poll(), PluginResult.Status.OK)
                .getJSONObject("coords").getDouble("latitude"), 1e-9);

        // The grant is revoked, so the second call asks again; an empty argument array is accepted
        // too.
        shadowOf(activity.getApplication()).denyPermissions(LOCATION);
        RecordingCallback denied = run("getTencentCurrentPosition", "[]");
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        // The denial answers at once with code 1000; no fix is fed.
        assertEquals(1000, reply(denied.results.poll(), PluginResult.Status.ERROR).getInt("code"));
    }

    @Test
    public void highAccuracyHoldsBackACoarseFixUntilTheTimerSendsIt() throws Exception {
        grant();
        // With this mode and a 300 ms timeout, a coarse fix is expected to wait for the timer.
        RecordingCallback page = run("getTencentCurrentPosition", "[{locationMode: 'HIGHT_ACCURACY', timeout: 300}]");

        // A network fix with 500 m accuracy: nothing is sent at once.
        feed("network", 23.13, 500);
        assertTrue(page.results.isEmpty());

        // next waits up to 5 s; the timer sends the held fix rather than a timeout error.
        JSONObject position = reply(page.next(), PluginResult.Status.OK);
        assertEquals("network", position.getJSONObject("coords").getString("provider"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // Under HIGH_ACCURACY an 8 m GPS fix goes out at once, with no timer wait.
        page = run("getTencentCurrentPosition", "[{locationMode: 'HIGH_ACCURACY', timeout: 5000}]");
        feed("gps", 23.14, 8);
        assertEquals(23.14, reply(page.results.poll(), PluginResult.Status.OK)
                .getJSONObject("coords").getDouble("latitude"), 1e-9);
    }

    @Test
    public void failuresComeBackWithTheirCodes() throws Exception {
        grant();
        // Nothing is fed, so after 100 ms the timeout error 502 arrives, which next waits for.
        RecordingCallback timedOut = run("getTencentCurrentPosition", "[{timeout: 100}]");
        assertEquals(502, reply(timedOut.next(), PluginResult.Status.ERROR).getInt("code"));

        // With both providers removed, the call answers at once with 101.
        locations.removeProvider(LocationManager.GPS_PROVIDER);
        locations.removeProvider(LocationManager.NETWORK_PROVIDER);
        RecordingCallback noProvider = run("getTencentCurrentPosition", "[{timeout: 5000}]");
        assertEquals(101, reply(noProvider.results.poll(), PluginResult.Status.ERROR).getInt("code"));

        // An action the plugin doesn't handle returns false, and the callback gets nothing.
        assertFalse(plugin.execute("getCurrentPosition", new JSONArray(), new RecordingCallback()));
    }
}
