/*
 * Downloads an APK from a URL given by the web layer, shows its progress in one system
 * notification, and opens the system installer once the file is confirmed to be an update of the
 * running app. initialize must run first: it creates the download folder, gets the notification
 * service and app icon, and loads this app's package info with signatures. The download callback
 * later compares those signatures against the downloaded archive. execute also answers versionCode
 * and versionName from that same package info. Every notification is posted under id 1001, so each
 * one replaces the one before.
 */
package com.renletro.cordova.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.tools.HttpTools;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AutoUpdatePlugin extends CordovaPlugin {
    private String mFilePath;
    private String tag = AutoUpdatePlugin.class.getSimpleName();
    private int mIcon;
    private NotificationManager manager;
    /**
     * Holds this app's package name, version and signing certificates; stays null if the lookup in
     * initialize fails.
     */
    private PackageInfo packageInfo;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Downloads go to an app-specific external folder; mkdirs below creates any missing parent
        // folders so the downloader can write the target file.
        mFilePath = cordova.getActivity().getExternalFilesDir(null).getAbsolutePath() + "/sunrise/download/";
        File file = new File(mFilePath);
        if (!file.exists()) file.mkdirs();
        manager = ((NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
        mIcon = cordova.getActivity().getApplication().getApplicationInfo().icon;

        try {
            PackageManager packageManager = cordova.getActivity().getPackageManager();
            // GET_SIGNATURES fills packageInfo.signatures, which onResult needs to compare against
            // the downloaded archive.
            packageInfo = packageManager.getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext context) throws JSONException {
        Log.d(tag, "execute:" + action);
        try {
            // Decoding is only for the log line; a malformed percent escape throws
            // IllegalArgumentException, which is caught so logging never stops the action.
            Log.d(tag, "args:" + URLDecoder.decode(args.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        if ("download".equals(action)) {
            HttpTools httpTools = new HttpTools(cordova.getActivity());
            // The current millisecond count prefixes the name, so each download gets its own file,
            // e.g. <millis>update.apk inside mFilePath.
            final String target = mFilePath + System.currentTimeMillis() + "update.apk";
            httpTools.download(args.getString(0), target, true, new HttpCallback() {
                @Override
                public void onStart() {
                    Notification notification = new Notification.Builder(cordova.getActivity()).setProgress(100, 0, false).setContentTitle("应用更新").setSmallIcon(mIcon).setAutoCancel(true).getNotification();
                    notification.icon = mIcon;
                    manager.notify(1001, notification);
                }

                @Override
                public void onResult(String arg) {
                    Log.d(tag, "onResult:" + arg);
                    // Only an update of this app, signed with its own key, is offered for install.
                    PackageInfo archive = cordova.getActivity().getPackageManager().getPackageArchiveInfo(arg, PackageManager.GET_SIGNATURES);
                    // getPackageArchiveInfo gives null when the file cannot be parsed as a
                    // package; Arrays.equals then compares the two signature arrays element by
                    // element and in order, so a different key or a differently ordered set is
                    // rejected.
                    if (archive == null || !packageInfo.packageName.equals(archive.packageName)
                            || archive.signatures == null || !Arrays.equals(archive.signatures, packageInfo.signatures)) {
                        // The rejection goes through onError, which reports the message to the web
                        // layer and swaps in the failure notification; the file is never opened.
                        onError(new Exception("not an update of this app: " + arg));
                        return;
                    }

                    Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    resultIntent.setAction(Intent.ACTION_VIEW);
                    resultIntent.setDataAndType(Uri.fromFile(new File(arg)), "application/vnd.android.package-archive");

                    // The pending intent lets a tap on the finished notification open the
                    // installer again later, in addition to the direct launch below.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            cordova.getActivity(),
                            1002,
                            resultIntent,
                            0);

                    Notification notification = new Notification.Builder(cordova.getActivity()).setProgress(100, 100, false).setContentTitle("点击安装").setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(mIcon).setContentIntent(resultPendingIntent).getNotification();
                    notification.icon = mIcon;
                    manager.notify(1001, notification);
                    // Opens the installer right away, then resolves the web call with the local
                    // file path.
                    instanll(new File(arg), cordova.getActivity());
                    context.success(arg);
                }

                @Override
                public void onLoading(long total_length, long current_length) {
                    // Multiplying as a long before dividing avoids int overflow on large files;
                    // e.g. 512 of 2048 bytes gives 100*512/2048 = 25.
                    final int i = (int) (100L * current_length / total_length);
                    Log.d(tag, "正在下载:" + i);
                    Notification notification = new Notification.Builder(cordova.getActivity())
                            .setProgress(100, i, false)
                            .setContentTitle("应用更新")
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(mIcon)
                            .setAutoCancel(true)
                            .getNotification();
                    notification.icon = mIcon;
                    manager.notify(1001, notification);
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onError(Exception error) {
                    // Reports the message to the web layer, then posts a failure notification
                    // under the same id, replacing any progress bar.
                    context.error(error.getMessage());
                    error.printStackTrace();
                    Notification notification = new Notification.Builder(cordova.getActivity()).
                            setWhen(System.currentTimeMillis()).
                            setContentText(error.getMessage() + "").
                            setContentTitle("下载失败").
                            setSmallIcon(mIcon).
                            setAutoCancel(true).
                            getNotification();
                    notification.icon = mIcon;
                    manager.notify(1001, notification);
                }

                @Override
                public void onCancelled() {

                }
            });
        } else if ("versionCode".equals(action)) {
            try {
                // Returned as a string; any exception, such as packageInfo being null after a
                // failed lookup, is reported as error code -1.
                context.success(packageInfo.versionCode + "");
            } catch (Exception e) {
                context.error(-1);
            }
        } else if ("versionName".equals(action)) {
            try {
                context.success(packageInfo.versionName + "");
            } catch (Exception e) {
                context.error(-1);
            }
        } else {
            // Returning false lets Cordova report an unknown action to the caller.
            return false;
        }

        return true;
    }

    private void instanll(File file, Context context) {
        // Viewing the file with the package-archive MIME type is what opens the system installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

}
