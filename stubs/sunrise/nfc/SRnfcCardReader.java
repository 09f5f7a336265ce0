/*
 * Stand-in for the NFC identity-card reader's device SDK. There is no card and no reader here: the
 * card "on the reader" is what a run or a test puts there with putCard, and no server is ever
 * dialled (setTheServer only records its address).
 */
package sunrise.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;

import com.renletro.icardreader.model.IdentityCardZ;

public class SRnfcCardReader {
    private static IdentityCardZ card;
    private final Handler handler;
    private boolean enabled;
    private String identity;
    private String server;

    public SRnfcCardReader(Handler handler, Activity activity, String host, int port,
                           String account, String password, String key) {
        this.handler = handler;
        this.server = host + ":" + port;
    }

    /** Puts a card on the reader; null takes it away. */
    public static void putCard(IdentityCardZ c) {
        card = c;
    }

    public void setTheServer(String host, int port) {
        server = host + ":" + port;
    }

    public void EnableSystemNFCMessage() {
        enabled = true;
    }

    public void DisableSystemNFCMessage() {
        enabled = false;
    }

    /** True for NFC discovery intents while NFC messages are enabled. */
    public boolean isNFC(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        return enabled && (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action));
    }

    /** Posts what 1 (reading), then what 3 with the card or what 4 with a code and a message. */
    public void readCardWithIntent(Intent intent) {
        handler.obtainMessage(1).sendToTarget();
        IdentityCardZ c = card;
        if (c != null) {
            handler.obtainMessage(3, c).sendToTarget();
        } else {
            handler.obtainMessage(4, -1, 0, "no card answered").sendToTarget();
        }
    }

    /** The registration code of a device id: the hex of a checksum over it. */
    public String getRegisterCode(String deviceId) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(deviceId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return String.format("%08X", crc.getValue());
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }
}
