/*
 * Drives Cordova plugins in Robolectric tests without a page. Constructing a Host starts
 * MainActivity through its full setup and takes the CordovaWebView from the engine view, whose
 * plugin manager resolves services by name. Each call gets a fresh Call that records every result
 * it receives; await then pumps the main looper so results posted there arrive.
 */
package com.renletro.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the page's part: starts MainActivity and calls a plugin as PluginManager.exec does,
 * keeping each PluginResult that comes back.
 */
public class Host {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final CordovaWebView webView =
            ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    private int ids;

    public Call call(String service, String action, String args) throws Exception {
        // Ids run Host0, Host1 and so on, unique per Host.
        Call call = new Call("Host" + ids++);
        // A false return is turned into INVALID_ACTION, so an unknown action still yields a
        // result.
        if (!webView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args), call))
            call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        return call;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void idleUntil(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Idles at least once even when the condition already holds, and sleeps 20 ms between
        // rounds.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end && sleep());
        // One last idle runs tasks posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    public class Call extends CallbackContext {
        /**
         * Thread-safe list, since plugins may answer from worker threads while the test reads it.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Call(String id) {
            super(id, webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** Waits for the n-th result (from 1) and returns it, or null when none came. */
        public PluginResult await(int n) throws InterruptedException {
            idleUntil(() -> results.size() >= n, 15000);
            return results.size() >= n ? results.get(n - 1) : null;
        }

        public String text(PluginResult r) {
            // String results come back bare; other types in their encoded form.
            return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
        }
    }
}
