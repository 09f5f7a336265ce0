/*
 * Stand-in for a Volley extension that no registry serves: the download callback of HttpTools.
 */
package com.android.volley.ext;

public interface HttpCallback {
    void onStart();

    void onLoading(long total_length, long current_length);

    void onResult(String result);

    void onError(Exception error);

    void onCancelled();

    void onFinish();
}
