/*
 * Robolectric tests of the USB path of HardwareInterface. The Bulk shadow plays the device on
 * every bulk transfer, recording what is sent and replaying a canned reply, and device() builds a
 * fake reader with one interface of a chosen class. The first test checks that a 100-byte command
 * leaves as 64- and 36-byte packets and that a 12-byte reply is read back whole; the second
 * expects Init to reject a device without permission and one whose interface is mass storage.
 */
package brisato.hw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardwareInterfaceTest.Bulk.class)
public class HardwareInterfaceTest {

    /** The device's side of the bulk endpoints: keeps each OUT transfer, answers IN with reply. */
    @Implements(UsbDeviceConnection.class)
    public static class Bulk extends ShadowUsbDeviceConnection {
        /**
         * Static and shared across tests, so each test clears it before the transfer it checks.
         */
        static final List<byte[]> sent = new ArrayList<>();
        /**
         * Empty by default, so an IN transfer returns 0 bytes until a test sets it.
         */
        static byte[] reply = new byte[0];

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                // Copies at most the caller's length: a 12-byte reply into a 64-byte request
                // returns 12.
                int n = Math.min(length, reply.length);
                System.arraycopy(reply, 0, buffer, 0, n);
                return n;
            }
            // Copied because the caller may reuse its buffer for the next packet.
            sent.add(Arrays.copyOf(buffer, length));
            return length;
        }
    }

    private final UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    /**
     * The class argument also ends the device name, so devices of different classes can be
     * registered side by side.
     */
    static UsbDevice device(int interfaceClass) {
        UsbInterface ccid = new UsbInterface(0, 0, "ccid", interfaceClass, 0, 0);
        // Bulk OUT at 0x01 and bulk IN at 0x82, each 64 bytes, plus a small interrupt IN endpoint
        // at 0x83.
        ccid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration configuration = new UsbConfiguration(1, "ccid", 0, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + interfaceClass, 0x1234, 0x5678, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Test
    public void txGoesOutInPacketsAndRxReadsTheAnswer() {
        UsbDevice device = device(UsbConstants.USB_CLASS_CSCID);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        HardwareInterface hw = new HardwareInterface(HWType.eUSB);
        assertTrue(hw.Init(manager, device));
        // Expected to match the 64-byte bulk endpoints built in device().
        assertEquals(64, hw.getMaxTxPkLength());

        byte[] command = new byte[100];
        for (int i = 0; i < command.length; i++) command[i] = (byte) (i + 1);
        Bulk.sent.clear();
        assertTrue(hw.Tx(command, command.length));
        // 100 bytes at 64 per packet: one full packet and one of 36.
        assertEquals(2, Bulk.sent.size());
        assertArrayEquals(Arrays.copyOfRange(command, 0, 64), Bulk.sent.get(0));
        assertArrayEquals(Arrays.copyOfRange(command, 64, 100), Bulk.sent.get(1));

        Bulk.reply = new byte[]{(byte) 0x80, 2, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0};
        byte[] in = new byte[64];
        // Passed as capacity 64; the test expects Rx to overwrite it with the 12 bytes received.
        int[] count = {64};
        assertTrue(hw.Rx(in, count));
        assertEquals(12, count[0]);
        assertArrayEquals(Bulk.reply, Arrays.copyOf(in, 12));
        hw.Close();
    }

    @Test
    public void initRefusesWithoutPermissionOrCcidInterface() {
        UsbDevice device = device(UsbConstants.USB_CLASS_CSCID);
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        UsbDevice storage = device(UsbConstants.USB_CLASS_MASS_STORAGE);
        // Granted, but its only interface is mass storage rather than smart card.
        shadowOf(manager).addOrUpdateUsbDevice(storage, true);
        for (UsbDevice d : new UsbDevice[]{device, storage}) {
            try {
                new HardwareInterface(HWType.eUSB).Init(manager, d);
                fail("Init accepted " + d.getInterface(0));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
