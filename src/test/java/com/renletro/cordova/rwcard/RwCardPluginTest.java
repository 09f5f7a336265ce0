/*
 * Tests the RwCard plugin with Robolectric's shadow Bluetooth adapter. setUp enables the default
 * adapter, bonds the reader and a headset, creates a Host and selects the reader with setAddress.
 * Tests switch to the unbonded address 01:02:03:04:05:06 to reach the failure paths. The identity
 * card comes from NFCReaderPluginTest.card through SRBluetoothCardReader.putCard and is removed
 * after each test. call and text wait for an action's first result and return it or its message.
 */
package com.renletro.cordova.rwcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.renletro.app.Host;
import com.renletro.cordova.nfc.NFCReaderPluginTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

import sunrise.bluetooth.SRBluetoothCardReader;

@RunWith(RobolectricTestRunner.class)
public class RwCardPluginTest {
    /**
     * Used both as a bonded device's address and as the setAddress argument, so the selected
     * reader is one the adapter knows.
     */
    static final String READER = "00:11:22:33:44:55";
    private Host host;

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        // The headset is bonded as well, so deviceList has a device it must leave out.
        for (String[] d : new String[][]{{READER, "SR-Reader"}, {"66:77:88:99:AA:BB", "Headset"}}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(d[0]);
            shadowOf(device).setName(d[1]);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        host = new Host();
        call("setAddress", "[\"" + READER + "\"]");
    }

    @After
    public void takeCardAway() {
        SRBluetoothCardReader.putCard(null);
    }

    private PluginResult call(String action, String args) throws Exception {
        return host.call("RwCard", action, args).await(1);
    }

    private String text(String action, String args) throws Exception {
        return call(action, args).getStrMessage();
    }

    @Test
    public void readIDCardSync() throws Exception {
        SRBluetoothCardReader.putCard(NFCReaderPluginTest.card("20200101-20400101"));
        JSONObject json = new JSONObject(text("readIDCardSync", "[]"));
        // result 0 and the card's own fields; expireddate is the period's part after the dash, as
        // in the NFC test.
        assertEquals(0, json.getInt("result"));
        assertEquals("110101199001011234", json.getString("cardno"));
        assertEquals("20400101", json.getString("expireddate"));
        call("setAddress", "[\"01:02:03:04:05:06\"]");
        // The new address is not bonded, so the link fails and the read is expected to answer
        // result "-1", this time as a string.
        assertEquals("{\"result\":\"-1\"}", text("readIDCardSync", "[]"));
    }

    @Test
    public void writeThenQueryTheSimCard() throws Exception {
        // Before any write the SIM is blank, and readCardInfo is expected to give -2.
        assertEquals("-2", text("readCardInfo", "[]"));
        // The arguments are an option, then ICCID, IMSI and number; each query below reads one of
        // them back.
        assertEquals("0", text("insertCard", "[\"1\",\"89860012345678901234\",\"460001234567890\",\"13800000000\"]"));
        assertEquals("460001234567890", text("queryImsi", "[]"));
        assertEquals("13800000000", text("queryUsimNo", "[]"));
        assertEquals("89860012345678901234", text("readCardInfo", "[]"));
        // The single reader name returned here is the one connectCard and transmitAPDU take.
        assertEquals("[\"BTReader_Android\"]", call("listCard", "[]").getMessage());
    }

    @Test
    public void apduExchange() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), call("ConnetReader", "[]").getStatus());
        assertEquals("0", text("connectCard", "[\"BTReader_Android\"]"));
        // With the card powered by connectCard, a SELECT (second byte A4) is expected to give
        // status 9000; the APDU may be written with or without spaces.
        assertEquals("9000", text("transmitAPDU", "[\"BTReader_Android\",\"00 A4 04 00\"]"));
        assertEquals("0", text("disconnectCard", "[\"BTReader_Android\"]"));
        // disconnectCard leaves the card unpowered, so the exchange gets no answer and the plugin
        // is expected to return an empty string.
        assertEquals("", text("transmitAPDU", "[\"BTReader_Android\",\"00A40400\"]"));
        assertEquals(PluginResult.Status.OK.ordinal(), call("DisConnetReader", "[]").getStatus());
        call("setAddress", "[\"01:02:03:04:05:06\"]");
        // ConnetReader is expected to fail once the selected address is not bonded.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("ConnetReader", "[]").getStatus());
    }

    @Test
    public void deviceListSendsOnlySrReadersUntilDestroy() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        // A device with no name is added, and the listing below must leave it out.
        bonded.add(ShadowBluetoothDevice.newInstance("77:77:77:77:77:77")); // no name yet
        shadowOf(adapter).setBondedDevices(bonded);
        Host.Call list = host.call("RwCard", "deviceList", "[]");
        // Of three bonded devices only SR-Reader is listed: the headset and the unnamed device are
        // filtered out.
        assertEquals("[{\"name\":\"SR-Reader\"}]", list.await(1).getStrMessage());
        host.controller.destroy();
        // idleUntil stops early if the call gets a second result or discovery starts, otherwise
        // after 4000; the asserts then require that neither happened after destroy.
        Host.idleUntil(() -> list.results.size() > 1 || adapter.isDiscovering(), 4000);
        assertEquals(1, list.results.size());
        assertEquals(false, adapter.isDiscovering());
    }
}
