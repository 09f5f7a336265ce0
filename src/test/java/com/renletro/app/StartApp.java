package com.renletro.app;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts the app under Robolectric and makes each call that -Dcalls gives
 * ("Service action [json args]", calls separated by ";"), printing every result that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("started " + host.activity.getClass().getName());
        // -Dcalls="AutoUpdate versionName;AutoUpdate versionCode" makes two calls. With no
        // property set, the single empty part is skipped.
        for (String line : System.getProperty("calls", "").split(";")) {
            // A limit of 3 keeps JSON arguments that contain spaces in one part.
            String[] part = line.trim().split("\\s+", 3);
            if (part.length < 2) continue;
            Host.Call call = host.call(part[0], part[1], part.length > 2 ? part[2] : "[]");
            // Only the first result is awaited, so a kept callback prints just once.
            PluginResult r = call.await(1);
            System.out.println(line.trim() + " -> " + (r == null ? "no answer yet"
                    : PluginResult.StatusMessages[r.getStatus()] + " (" + r.getStatus() + ") " + call.text(r)));
        }
    }
}
