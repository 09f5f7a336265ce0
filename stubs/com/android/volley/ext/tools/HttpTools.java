/*
 * Stand-in for a Volley extension that no registry serves: a file download over HTTP on a
 * background thread, resuming a partial file when asked, with the callbacks on the main thread.
 */
package com.android.volley.ext.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ext.HttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {
    private final Handler main = new Handler(Looper.getMainLooper());

    public HttpTools(Context context) {
    }

    public void download(final String url, final String target, final boolean isResume, final HttpCallback callback) {
        main.post(callback::onStart);
        new Thread(() -> {
            try {
                File file = new File(target);
                long done = isResume && file.exists() ? file.length() : 0;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
                int code = conn.getResponseCode();
                if (code != 200 && code != 206) throw new IOException("HTTP " + code);
                if (code == 200) done = 0;
                final long total = done + conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        final long current = done;
                        if (total > 0) main.post(() -> callback.onLoading(total, current));
                    }
                }
                main.post(() -> callback.onResult(target));
            } catch (final Exception e) {
                main.post(() -> callback.onError(e));
            }
            main.post(callback::onFinish);
        }).start();
    }
}
