/*
 * Relays remote commands to and from the web layer over HTTP with Volley. startCheckMsg stores the
 * server base URL and session id in fields and polls for commands. resultReturn, resultException
 * and resultWait reuse those fields, so startCheckMsg must have run first. Each execute call works
 * on a new thread and builds a GET through CmdStringRequest.getRequest, which attaches the session
 * cookie, timeout and logging, then adds it to the shared queue. A reply succeeds only when it
 * parses as JSON with header.code equal to 0; any other code, a parse failure or a network error
 * goes to the error callback.
 */
package com.renletro.cordova.commandtransfer;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTransferClient extends CordovaPlugin {
    /**
     * 30000 ms, sent to the server as the resultWait wait time and also used as each request's
     * initial timeout.
     */
    private static final long WAITTIME = 1000*30;//30s
    private static String tag = CommandTransferClient.class.getSimpleName();
    /**
     * Written by the startCheckMsg thread and read by the threads of later actions.
     */
    private String mSessionId="";
    private RequestQueue mRequestQueue;
    private String mServerUrl;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mCmdLog = CmdLog.initCmdLog(Environment.getExternalStorageDirectory().getAbsolutePath()+"/sunrise/CmdLog/",false);
        mRequestQueue = Volley.newRequestQueue(cordova.getActivity());
        mRequestQueue.start();
    }
    /**
     * Static so the static getRequest factory can log through it; set in initialize, so it must
     * exist before any request is built.
     */
    private static CmdLog mCmdLog ;

    @Override
    public void onDestroy() {
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(tag,"execute:"+action);
        try {
            Log.d(tag,"args:"+URLDecoder.decode(args.toString(),"UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        // Work runs off the calling thread and true is returned at once, so every outcome,
        // including an unknown action, arrives through callbackContext.
        new Thread(){
            @Override
            public void run() {
                try {
                    if (action.equals("startCheckMsg")){
                        mSessionId = args.getString(1);
                        mServerUrl = args.getString(0);
                        // Each request method appends its endpoint name to this prefix, e.g.
                        // <base>!sale/rwcard/~java/RWCardCmdTrans.checkCmd?...
                        mServerUrl += "!sale/rwcard/~java/RWCardCmdTrans.";
                        requestPush(callbackContext, mServerUrl, mSessionId);
                    }else if (action.equals("resultReturn")){
                        resultReturn(callbackContext, mServerUrl, mSessionId, args.getString(0));
                    }else if (action.equals("resultException")){
                        resultException(callbackContext, mServerUrl, mSessionId, args.getString(0));
                    }else if (action.equals("resultWait")){
                        resultWait(callbackContext, mServerUrl, mSessionId);
                    }else {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        }.start();
        return true;
    }
    private void requestPush(final CallbackContext callbackContext, String url, String sessionId){
        // The current time in milliseconds makes each poll URL differ from the one before.
        url +="checkCmd?fetchTypes=0,1,2,3,4&distination="+sessionId+"&time="+new Date().getTime();
        CmdStringRequest request = CmdStringRequest.getRequest(url,sessionId, new OnResponse() {
            @Override
            public void success(String object) {
                try {
                    JSONObject jsonObject = new JSONObject(object);
                    int code = jsonObject.getJSONObject("header").getInt("code");
                    if (code ==0 ){
                        // Unlike resultException and resultWait, the whole response body is passed
                        // back for the web layer to read.
                        callbackContext.success(object);
                    }else {
                        // A nonzero code becomes an error of the form header.code:<n>, e.g.
                        // header.code:3.
                        callbackContext.error("header.code:"+code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage() + "");
                }
            }

            @Override
            public void error(String error) {
                callbackContext.error(error);
            }
        });
        mRequestQueue.add(request);
    }



    private void resultReturn(final CallbackContext callbackContext, String url, String sessionId, String result){
        // result is appended exactly as passed, with no URL encoding here, so the caller must
        // supply a query-safe string.
        url += "resultReturned?result="+result+"&distination="+sessionId;
        CmdStringRequest request = CmdStringRequest.getRequest(url,sessionId, new OnResponse() {
            @Override
            public void success(String object) {
                try {
                    JSONObject jsonObject = new JSONObject(object);
                    int code = jsonObject.getJSONObject("header").getInt("code");
                    if (code ==0 ){
                        callbackContext.success(object);
                    }else {
                        callbackContext.error("header.code:"+code);
                    }
                } catch (Exception e) {
                    // Parse and lookup failures are written to the command log as well as
                    // reported.
                    mCmdLog.log(e);
                    e.printStackTrace();
                    callbackContext.error(e.getMessage() + "");
                }
            }

            @Override
            public void error(String error) {
                callbackContext.error(error);
            }
        });
        mRequestQueue.add(request);
    }



    private void resultException(final CallbackContext callbackContext, String url, String sessionId, String exception){
        url += "resultException?result="+exception+"&distination="+sessionId;
        CmdStringRequest request = CmdStringRequest.getRequest(url,sessionId, new OnResponse() {
            @Override
            public void success(String object) {
                try {
                    JSONObject jsonObject = new JSONObject(object);
                    int code = jsonObject.getJSONObject("header").getInt("code");
                    if (code ==0 ){
                        // Success carries no payload; only header.code is checked.
                        callbackContext.success();
                    }else {
                        callbackContext.error("header.code:"+code);
                    }
                } catch (Exception e) {
                    mCmdLog.log(e);
                    e.printStackTrace();
                    callbackContext.error(e.getMessage() + "");
                }
            }

            @Override
            public void error(String error) {
                callbackContext.error(error);
            }
        });
        mRequestQueue.add(request);
    }

    private void resultWait(final CallbackContext callbackContext, String url, String sessionId){
        url += "resultWait?waitTime="+WAITTIME+"&distination="+sessionId;
        CmdStringRequest request = CmdStringRequest.getRequest(url,sessionId, new OnResponse() {
            @Override
            public void success(String object) {
                try {
                    JSONObject jsonObject = new JSONObject(object);
                    int code = jsonObject.getJSONObject("header").getInt("code");
                    if (code ==0 ){
                        callbackContext.success();
                    }else {
                        callbackContext.error("header.code:"+code);
                    }
                } catch (Exception e) {
                    mCmdLog.log(e);
                    e.printStackTrace();
                    callbackContext.error(e.getMessage() + "");
                }
            }

            @Override
            public void error(String error) {
                callbackContext.error(error);
            }
        });
        mRequestQueue.add(request);
    }

    /**
     * The three-argument StringRequest constructor issues a GET; requests are built through
     * getRequest, not directly.
     */
    static class CmdStringRequest extends StringRequest {
        public CmdStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        public static CmdStringRequest getRequest(final String url, String sessionId, final OnResponse onResponse){
            CmdStringRequest cmdStringRequest = new CmdStringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(tag, "" + response);
                    try {
                        // checkCmd polls stay out of the command log. Other replies are parsed
                        // here only to choose between logging a result and logging a parse
                        // failure. Success is passed on either way, and OnResponse does its own
                        // parsing.
                        if (!url.contains("checkCmd")) {
                            new JSONObject(response);
                            mCmdLog.log("请求结果>>"+response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mCmdLog.log("请求失败>>"+e.getMessage());
                    }
                    onResponse.success(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mCmdLog.log("请求失败>>"+error.getLocalizedMessage());
                    error.printStackTrace();
                    // Volley errors are reduced to their message text for the per-action handlers.
                    onResponse.error(error.getMessage());
                }
            });
            if (!url.contains("checkCmd")) {
                mCmdLog.log("发送请求>>"+url);
            }
            // 30000 ms initial timeout, one retry, backoff 1.2: the retry waits 30000 + 30000 ×
            // 1.2 = 66000 ms.
            cmdStringRequest.setRetryPolicy(new DefaultRetryPolicy((int) WAITTIME, 1, 1.2f));
            // The session cookie is stored in the header map returned by getHeaders()
            try {
                // This works because getHeaders returns the mHeader field itself, so the put stays
                // in place until Volley reads the headers when sending.
                cmdStringRequest.getHeaders().put("Cookie", "JSESSIONID=" + sessionId);
            } catch (AuthFailureError authFailureError) {
                authFailureError.printStackTrace();
            }
            return cmdStringRequest;
        }

        /**
         * A new map comes with each request, so one request's cookie never reaches another.
         */
        private HashMap<String,String> mHeader = new HashMap<>();
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return mHeader;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Passes the response unchanged to StringRequest, which decodes the body using the
            // charset from the response headers.
            return super.parseNetworkResponse(response);
        }
    }


    /**
     * Reduces Volley's listener pair to plain strings for the per-action handlers above.
     */
    interface OnResponse {
        void success(String object);
        void error(String error);
    }


}
