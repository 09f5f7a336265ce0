package com.renletro.cordova.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renletro.app.Host;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdatePluginTest {

    @Test
    public void downloadSavesTheFileAndStartsTheInstall() throws Exception {
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.start();
        try {
            Host host = new Host();
            Host.Call call = host.call("AutoUpdate", "download",
                    "[\"http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk\"]");
            PluginResult r = call.await(1);
            assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
            String path = r.getStrMessage();
            assertEquals(true, path.matches(".*/sunrise/download/\\d+update\\.apk"));
            assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
            Intent install = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(path, install.getData().getPath());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadFromABadUrlAnswersAnError() throws Exception {
        Host host = new Host();
        Host.Call call = host.call("AutoUpdate", "download", "[\"http://127.0.0.1:1/none.apk\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.await(1).getStatus());
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("下载失败", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void versionsComeFromTheManifest() throws Exception {
        Host host = new Host();
        assertEquals("1", host.call("AutoUpdate", "versionCode", "[]").await(1).getStrMessage());
        assertEquals("1.0.0", host.call("AutoUpdate", "versionName", "[]").await(1).getStrMessage());
    }
}
