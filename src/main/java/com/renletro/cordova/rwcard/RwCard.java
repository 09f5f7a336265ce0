/*
 * Wraps a Bluetooth card reader for callers that pass results as strings. The constructor builds
 * the reader with the shared manager's connection settings when they exist, and without them
 * otherwise. setAddress stores the device address that the read, query and card methods pass to
 * openReader, and most of them open the reader before each operation. Results come back as JSON
 * text, hex strings or plain codes such as "-1", "-3" and "0".
 */
package com.renletro.cordova.rwcard;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderManagerService;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import sunrise.bluetooth.SRBluetoothCardReader;

public class RwCard {

    public static final int MAX_TIMES = 5;
    private SRBluetoothCardReader mBReader;
    int times = 0;
    /**
     * Null until setAddress is called; each openReader call passes this value to the reader.
     */
    private String mAddress = null;

    public RwCard(Activity activity) {
        if (mBReader == null) {

            ManagerInfo managerInfo = ReaderManagerService.getManager().getManagerInfo();
            if (managerInfo != null) {
                mBReader = new SRBluetoothCardReader(mHandler, activity,
                        managerInfo.host(), managerInfo.port(),
                        managerInfo.accessAccount(), managerInfo.accessPassword(), managerInfo.key());
            } else {
                mBReader = new SRBluetoothCardReader(mHandler, activity);
            }
        }
    }

    public boolean openReader(String mAddress) {
        return mBReader.registerBlueCard(mAddress);
    }


    /**
     * Given to the reader's constructor; it has no cases, so any message the reader posts is
     * ignored and results come only from the synchronous calls.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {

            switch (msg.what) {
            }
        }
    };


    /**
     * Returns JSON: {"result":"-1"} if opening fails or no card comes back, otherwise the reader's
     * resCode plus the card fields when resCode is 0 and a photo is present.
     */
    public String readIDCardSync() {

        boolean ok = openReader(mAddress);

        if (!ok) {
            JSONObject item = new JSONObject();
            try {
                item.put("result", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("DEBUG", item.toString());

            return item.toString();
        } else {
            IdentityCardZ mCardInfo = mBReader.readCardSync();
            JSONObject item = new JSONObject();
            try {
                // A null card answers "-1", as when the reader can't be opened.
                item.put("result", mCardInfo == null ? "-1" : mCardInfo.resCode);

                // Card fields are added only when resCode is 0 and a photo is present; any other
                // resCode returns just the code, e.g. resCode 2 gives {"result":2}.
                if (mCardInfo != null && mCardInfo.resCode == 0) {
                    if (mCardInfo != null && mCardInfo.avatar != null) {
                        item.put("name", mCardInfo.name);

                        item.put("sexcode", mCardInfo.sex);

                        item.put("sex", mCardInfo.sex);

                        item.put("nationcode", mCardInfo.ethnicity);

                        item.put("nation", mCardInfo.ethnicity);

                        item.put("born", mCardInfo.birth);

                        item.put("address", mCardInfo.address);

                        item.put("cardno", mCardInfo.cardNo);

                        item.put("issuedat", mCardInfo.authority);

                        // An exception while splitting is caught here: a period with no '-' keeps
                        // effecteddate as the whole string but gets no expireddate, and the
                        // picture is still added.
                        try {
                            String[] date = mCardInfo.period.split("-");
                            item.put("effecteddate", date[0]);
                            item.put("expireddate", date[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        item.put("picture",
                                Base64.encodeBytes(mCardInfo.avatar));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("DEBUG", item.toString());

            return item.toString();
        }

    }

    /**
     * Succeeds with no payload when the reader opens at mAddress, otherwise fails with "-1".
     */
    public void ConnetReader(CallbackContext callbackContext, Activity activity) {
        if (openReader(mAddress)) {
            callbackContext.success();
        } else {
            callbackContext.error("-1");
        }
    }

    public void DisConnetReader(CallbackContext callbackContext) {
        mBReader.unRegisterBlueCard();
        callbackContext.success();
    }


    /**
     * Returns "-1" when the reader can't be opened, otherwise the reader's answer unchanged.
     */
    public String queryImsi() {
        boolean ok = openReader(mAddress);

        if (!ok) {
            JSONObject item = new JSONObject();
            try {
                item.put("result", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "-1";
        } else {
            return mBReader.queryImsi();
        }

    }

    /**
     * Returns "-3" when the reader can't be opened, otherwise the reader's answer unchanged.
     */
    public String queryUsimNo() {
        boolean ok = openReader(mAddress);

        if (!ok) {
            JSONObject item = new JSONObject();
            try {
                item.put("result", "-3");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "-3";
        } else {
            return mBReader.queryUsimNo();
        }

    }

    public String readCardInfo() {
        boolean ok = openReader(mAddress);

        String resultString = null;

        if (!ok) {

        }
        // CARDTYPE "1" maps to "-2", RES_CARD_SUCCESS to the ICCID, and any other type to retCode;
        // an exception, a null result or an empty result all become "-1" below.
        try {
            IDReadCardInfo cardInfo = mBReader.readCardInfo();
            if ("1".equals(cardInfo.CARDTYPE)) {
                resultString = "-2";
            } else if (IDReadCardInfo.RES_CARD_SUCCESS
                    .equals(cardInfo.CARDTYPE)) {
                resultString = cardInfo.ICCID;
            } else {
                resultString = cardInfo.retCode;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (resultString == null || "".equals(resultString)) {
            resultString = "-1";
        }

        return resultString;
    }

    public String insertCard(String option, String iccid, String imsi, String number) {
        boolean ok = openReader(mAddress);
        if (!ok) {
        }

        Log.d("TAG", "进入 insertCard");
        // The reader's write result is logged and returned as is.
        String rest = mBReader.writeScaleCard(option, iccid, imsi, number);
        Log.d("TAG  insertCard", rest);

        return rest;

    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    /**
     * Returns one fixed reader name when the reader opens, or an empty array when it doesn't.
     */
    public String[] listCard() {
        boolean ok = openReader(mAddress);
        if (ok) {
            return new String[]{"BTReader_Android"};
        } else {
            return new String[]{};
        }
    }


    /**
     * When not connected, this only opens the reader and answers "0" without powering the card;
     * when already connected, it powers the card on and answers by the result.
     */
    public String connectCard(String mReaderUnityName) {
        if (!mBReader.connectStatus()) {
            boolean ok = openReader(mAddress);
            if (!ok) {
                return "-1";
            }
            return "0";
        }
        if (mBReader.cardPowerOn()) {
            return "0";
        } else {
            return "-1";
        }
    }

    public String transmitAPDU(String mReaderUnityName, String tempData) {
        Log.d("transmitAPDU", "apdu:" + tempData);
        // Spaces are stripped before hex conversion, so "00 A4 04 00" and "00A40400" pass the same
        // string; a null response from the reader yields an empty string.
        byte[] apdu = HexDump.hexStringToByteArray(tempData.replaceAll(" ", ""));

        byte[] rest = mBReader.transmitCard(apdu);
        String result = "";
        if (rest != null) {
            Log.d("transmitAPDU", "result:" + HexDump.toHexString(rest));
            result = HexDump.toHexString(rest);
        } else {
            Log.d("transmitAPDU", "result:null");
        }

        return result;
    }

    /**
     * Always answers "0", whatever cardPowerOff does.
     */
    public String disconnectCard(String mReaderUnityName) {
        mBReader.cardPowerOff();
        return "0";
    }

}
