/*
 * Robolectric tests of the AutoUpdate plugin through Host. The Archives shadow answers the package
 * manager's archive query by looking up a file's exact bytes, and archive() registers generated
 * bytes with a package name and signer, so a download can be checked for signature without real
 * APK files. A local HTTP server serves a matching and a foreign-signed archive; the tests expect
 * the matching one to be saved and opened for install, the foreign one and an unreachable URL to
 * fail, and the version actions to return the manifest's values.
 */
package com.renletro.cordova.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.renletro.app.Host;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoUpdatePluginTest.Archives.class)
public class AutoUpdatePluginTest {

    /** The platform's reading of a downloaded archive: the package and signer each file's bytes stand for. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Archives extends ShadowApplicationPackageManager {
        /**
         * Keyed by file bytes read as ISO-8859-1, where each byte maps to one char, so the key
         * reproduces the bytes exactly.
         */
        static final Map<String, PackageInfo> byContent = new HashMap<>();

        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            try {
                return byContent.get(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // An unreadable file, like unknown bytes, yields null, as the platform does for an
                // archive it cannot parse.
                return null;
            }
        }
    }

    static byte[] archive(String packageName, String signer) {
        byte[] apk = new byte[50000];
        // The fill is offset by the signer's hash code, so archives of signers 0a0b and 0c0d get
        // different bytes and distinct keys.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i + signer.hashCode());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(signer)};
        Archives.byContent.put(new String(apk, StandardCharsets.ISO_8859_1), info);
        return apk;
    }

    @Test
    public void downloadSavesTheFileAndStartsTheInstall() throws Exception {
        // Makes the installed app's signer 0a0b, the signer the test expects an accepted update to
        // carry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.renletro.app").signatures = new Signature[]{new Signature("0a0b")};
        byte[] apk = archive("com.renletro.app", "0a0b");
        byte[] foreign = archive("com.renletro.app", "0c0d");
        // Loopback on port 0 lets the system pick a free port, read back when building URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (byte[] body : new byte[][]{apk, foreign}) {
            // Each handler captures its own body from the loop and sends it with an exact
            // Content-Length.
            server.createContext(body == apk ? "/app.apk" : "/foreign.apk", ex -> {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        server.start();
        try {
            Host host = new Host();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PluginResult r = host.call("AutoUpdate", "download", "[\"" + base + "/app.apk\"]").await(1);
            assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
            String path = r.getStrMessage();
            assertTrue(path.startsWith(host.activity.getExternalFilesDir(null).getPath()));
            // Expected as a digits-then-update.apk file under sunrise/download in the external
            // files folder.
            assertEquals(true, path.matches(".*/sunrise/download/\\d+update\\.apk"));
            assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
            Intent install = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(path, install.getData().getPath());

            // signed with another key: not installed
            r = host.call("AutoUpdate", "download", "[\"" + base + "/foreign.apk\"]").await(1);
            assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
            assertNull(shadowOf(host.activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadFromABadUrlAnswersAnError() throws Exception {
        Host host = new Host();
        // Port 1 on loopback is expected to refuse the connection, so the download fails at once.
        Host.Call call = host.call("AutoUpdate", "download", "[\"http://127.0.0.1:1/none.apk\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.await(1).getStatus());
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure is also expected to show as notification 1001 with a failure title.
        Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("下载失败", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void versionsComeFromTheManifest() throws Exception {
        Host host = new Host();
        // Both versions are checked as string messages.
        assertEquals("1", host.call("AutoUpdate", "versionCode", "[]").await(1).getStrMessage());
        assertEquals("1.0.0", host.call("AutoUpdate", "versionName", "[]").await(1).getStrMessage());
    }
}
