/*
 * Bridges an NFC identity-card reader to Cordova JavaScript. initialize builds the reader from the
 * shared manager's connection settings and hands it uiHandler, so reader events come back on the
 * main thread. onNewIntent feeds NFC intents to the reader, and onPause and onResume switch its
 * system NFC messages off and on. The "init" action stores a kept-alive callback, and each card
 * the handler delivers is turned into JSON by readCardSuccess and sent through that callback, so
 * "init" must run before reads can reach JavaScript.
 */
package com.renletro.cordova.nfc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderManagerService;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sunrise.nfc.SRnfcCardReader;

public class NFCReaderPlugin extends CordovaPlugin {
    private final static String TAG = NFCReaderPlugin.class.getSimpleName();
    private CallbackContext mCallbackContext;
    private SRnfcCardReader mSRnfcCardReader;
    /**
     * Bound to the main looper, so toasts and callback sends run on the UI thread; only message
     * code 3 carries a card in msg.obj, the listed others just show a toast, and any unlisted code
     * is ignored.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 3:
                    readCardSuccess((IdentityCardZ) msg.obj);
                    break;

                case 1:
                    Toast.makeText(cordova.getActivity(), "正在读取...",
                            Toast.LENGTH_LONG).show();
                    break;

                case 4:
                    // Shows arg1 and obj joined by a colon, e.g. arg1 5 with obj "x" shows "5:x".
                    Toast.makeText(cordova.getActivity(), msg.arg1 + ":"
                            + msg.obj, Toast.LENGTH_LONG).show();
                    break;

                case 0:
                    Toast.makeText(cordova.getActivity(), "读取成功",
                            Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };

    public void onPause(boolean multitasking) {
        mSRnfcCardReader.DisableSystemNFCMessage();
    }

    public void onResume(boolean multitasking) {
        mSRnfcCardReader.EnableSystemNFCMessage();
    }

    /**
     * Only intents the reader recognises as NFC are read; the card arrives later through
     * uiHandler, not as a result of this call.
     */
    public void onNewIntent(Intent intent) {
        if (mSRnfcCardReader.isNFC(intent)) {
            mSRnfcCardReader.readCardWithIntent(intent);
        }
        super.onNewIntent(intent);
    }

    /**
     * Every other method calls the reader built here, so this must run first; Cordova calls
     * initialize before execute and the lifecycle callbacks.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        ManagerInfo managerInfo = ReaderManagerService.getManager().getManagerInfo();
        mSRnfcCardReader = new SRnfcCardReader(uiHandler,
                cordova.getActivity(), managerInfo.host(), managerInfo.port(),
                managerInfo.accessAccount(), managerInfo.accessPassword(), managerInfo.key());
        // Called after construction with a fixed host and port, in addition to the manager's
        // settings given to the constructor.
        mSRnfcCardReader.setTheServer("203.0.113.10", 6000);
        mSRnfcCardReader.EnableSystemNFCMessage();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);
        if ("init".equals(action)) {
            // keepCallback true keeps this callback open so readCardSuccess can reuse it for every
            // later card; a second "init" replaces the stored one.
            mCallbackContext = callbackContext;

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else if ("getRegisterCode".equals(action)) {
            callbackContext.success(mSRnfcCardReader.getRegisterCode(args.getString(0)));
        } else if ("setIdentity".equals(action)) {
            // A null first argument clears the identity and answers "-1"; any string is passed on
            // and answers "0".
            if (args.isNull(0)) {
                mSRnfcCardReader.setIdentity(null);
                callbackContext.success("-1");
            } else {
                mSRnfcCardReader.setIdentity(args.getString(0));
                callbackContext.success("0");
            }
        } else {
            return false;
        }
        return true;
    }

    protected void readCardSuccess(IdentityCardZ mCardInfo) {
        JSONObject jsonObject = new JSONObject();
        // A card with no avatar, or read before "init" saved a callback, is dropped silently and
        // no result is sent.
        if (mCardInfo == null || mCardInfo.avatar == null || mCallbackContext == null) {
            return;
        }
        try {
            jsonObject.put("result", 0);

            jsonObject.put("name", mCardInfo.name);

            jsonObject.put("sexcode", mCardInfo.sex);

            // "sexcode" and "sex" carry the same field, as do "nationcode" and "nation".
            jsonObject.put("sex", mCardInfo.sex);

            jsonObject.put("nationcode", mCardInfo.ethnicity);

            jsonObject.put("nation", mCardInfo.ethnicity);

            jsonObject.put("born", mCardInfo.birth);

            jsonObject.put("address", mCardInfo.address);

            jsonObject.put("cardno", mCardInfo.cardNo);

            jsonObject.put("issuedat", mCardInfo.authority);

            // period is split on '-': "20100101-20200101" gives effecteddate 20100101 and
            // expireddate 20200101; a period with no '-' throws on date[1] and is reported as an
            // ERROR result.
            String[] date = mCardInfo.period.split("-");

            jsonObject.put("effecteddate", date[0]);

            jsonObject.put("expireddate", date[1]);

            jsonObject.put("picture", Base64.encodeBytes(mCardInfo.avatar));

            // keepCallback stays true on both success and error, so the callback remains open for
            // the next card.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }
}
