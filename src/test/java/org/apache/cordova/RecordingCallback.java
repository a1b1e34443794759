/*
 * A CallbackContext that queues each result instead of sending it to a web view, so tests read
 * results in the order a plugin sent them.
 */
package org.apache.cordova;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The page's side of a call: records what Cordova would hand the page. */
public class RecordingCallback extends CallbackContext {

    /**
     * Thread-safe, so results sent from other threads can be polled here.
     */
    public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    public RecordingCallback() {
        // The null web view is never used, because sendPluginResult is overridden.
        super("page", null);
    }

    /** The plugin that Cordova made from config.xml for this activity. */
    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return activity.appView.getPluginManager().getPlugin(service);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    /** The next result, waiting for a timer; null when none comes in 5 s. */
    public PluginResult next() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }
}
