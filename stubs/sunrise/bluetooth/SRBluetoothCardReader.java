/*
 * Stand-in for the Bluetooth card reader's device SDK. The reader is any bonded device of the
 * Bluetooth adapter; the identity card on it is what a run or a test puts there with putCard, and
 * the SIM card in it starts blank and keeps what writeScaleCard writes. No server is dialled.
 */
package sunrise.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;

import java.nio.charset.StandardCharsets;

public class SRBluetoothCardReader {
    private static IdentityCardZ card;
    private boolean connected;
    private boolean powered;
    private String iccid, imsi, number;

    public SRBluetoothCardReader(Handler handler, Activity activity) {
    }

    public SRBluetoothCardReader(Handler handler, Activity activity, String host, int port,
                                 String account, String password, String key) {
    }

    /** Puts an identity card on the reader; null takes it away. */
    public static void putCard(IdentityCardZ c) {
        card = c;
    }

    /** Opens the link to the reader at that address: true when the adapter knows the device. */
    public boolean registerBlueCard(String address) {
        connected = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address != null && adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                connected |= address.equalsIgnoreCase(device.getAddress());
            }
        }
        return connected;
    }

    /** Closes the link to the reader. */
    public void unRegisterBlueCard() {
        connected = false;
        powered = false;
    }

    public boolean connectStatus() {
        return connected;
    }

    public IdentityCardZ readCardSync() {
        if (connected && card != null) return card;
        IdentityCardZ none = new IdentityCardZ();
        none.resCode = connected ? -2 : -1;
        return none;
    }

    public String writeScaleCard(String option, String iccid, String imsi, String number) {
        if (!connected) return "-1";
        this.iccid = iccid;
        this.imsi = imsi;
        this.number = number;
        return "0";
    }

    public String queryImsi() {
        return imsi == null ? "-2" : imsi;
    }

    public String queryUsimNo() {
        return number == null ? "-2" : number;
    }

    public IDReadCardInfo readCardInfo() {
        IDReadCardInfo info = new IDReadCardInfo();
        if (!connected) {
            info.retCode = "-1";
        } else if (iccid == null) {
            info.CARDTYPE = "1";
        } else {
            info.CARDTYPE = IDReadCardInfo.RES_CARD_SUCCESS;
            info.ICCID = iccid;
        }
        return info;
    }

    public boolean cardPowerOn() {
        powered = connected;
        return powered;
    }

    public void cardPowerOff() {
        powered = false;
    }

    /** The SIM answers SELECT with 9000, READ BINARY with its ICCID and 9000, and others with 6D00. */
    public byte[] transmitCard(byte[] apdu) {
        if (!powered || apdu.length < 4) return null;
        byte[] data = apdu[1] == (byte) 0xB0 && iccid != null ? iccid.getBytes(StandardCharsets.US_ASCII) : new byte[0];
        boolean known = apdu[1] == (byte) 0xA4 || apdu[1] == (byte) 0xB0;
        byte[] answer = new byte[data.length + 2];
        System.arraycopy(data, 0, answer, 0, data.length);
        answer[data.length] = (byte) (known ? 0x90 : 0x6D);
        answer[data.length + 1] = 0;
        return answer;
    }
}
