/*
 * Drives a USB smart-card (CCID class) reader through Android's USB host API. Init picks the
 * matching interface and its bulk and interrupt endpoints, checks permission, opens and claims the
 * device, and only then marks the object ready. Rx and Tx check that ready state, then move bytes
 * over the bulk endpoints under one shared lock. Close releases the interface and connection and
 * clears the state, so Init must run again before further transfers.
 */
package brisato.hw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HardwareInterface
{
	private UsbDevice usbDevice;
	private UsbManager usbManager;
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	private UsbRequest request;
	private UsbEndpoint endpointOut, endpointIn, endpointInterrupt;
	private boolean initialized;
	private HWType hwType;
	/**
	 * Shared by Rx and Tx; both use tryLock, so a transfer attempted while another holds the lock
	 * returns false at once instead of waiting.
	 */
	private Lock lock;
	private int logFlags;
	private Object mDevObj;

	public HardwareInterface(HWType type) {
		reset();
		setHWType(type);
		lock = new ReentrantLock();

		// Bit mask read by the log helpers: 3 & 1 is nonzero so errors are logged, while 3 & 8 and
		// 3 & 0x10 are zero, so info and debug output stay off.
		logFlags = 3;
	}

	private void setHWType(HWType type) {
		switch (type) {
		case eUSB:
		case eRS232:
		case eEMPTY:
			hwType = type;
			break;

		default:
			throw new IllegalArgumentException(
					"Hardware Interface HWType is invalid");
		}
	}

	public Object getmDevObj() {
		return mDevObj;
	}

	private void setmDevObj(Object mDevObj) {
		this.mDevObj = mDevObj;
	}

	private void logError(String errorMsg) {
		if ((logFlags & 1) != 0)
			Log.e("SC-HW", errorMsg);
	}

	private void logDebug(String debugMsg) {
		if ((logFlags & 0x10) != 0)
			Log.d("SC-HW", debugMsg);
	}

	private void logInfo(String infoMsg) {
		if ((logFlags & 8) != 0)
			Log.d("SC-HW", infoMsg);
	}

	private boolean isReady() {
		boolean res = false;
		if ((usbDevice != null) && initialized) {
			res = true;
		} else {
			logError("Hardware Interface is not ready");
		}

		return res;
	}

	/**
	 * Leaves usbManager and mDevObj untouched and sets the type to eEMPTY, so after Close
	 * getHWType no longer reports the constructor's type.
	 */
	private void reset() {
		usbDevice = null;
		usbInterface = null;
		connection = null;
		request = null;
		endpointOut = null;
		endpointIn = null;
		endpointInterrupt = null;
		initialized = false;
		hwType = HWType.eEMPTY;
	}

	public boolean Close() {
		logInfo("HardwareInterface-Close");

		if (connection != null) {
			if (usbInterface != null) {
				// The request exists here because Init creates it after claiming the interface; it
				// is cancelled and closed before the interface is released.
				request.cancel();
				request.close();
				if (connection.releaseInterface(usbInterface) == false)
					logError("HW releaseInterface Fail!");
				else
					logError("HW releaseInterface Successfully!");

				usbInterface = null;
			}
			connection.close();
		}
		reset();

		return false;
	}

	public boolean Init(UsbManager pManager, UsbDevice pDev) {
		boolean res = false;
		UsbDeviceConnection conn;

		logInfo("HardwareInterface-Init");

		if ((pDev != null) && (pManager != null)) {
			usbDevice = pDev;
			usbManager = pManager;

			setmDevObj(usbDevice);

			// If several interfaces are CCID class with subclass 0, the last one found wins.
			for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
				UsbInterface mInterface = usbDevice.getInterface(i);
				if ((mInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID)
						&& (mInterface.getInterfaceSubclass() == 0)) {
					usbInterface = mInterface;
					logInfo("Got UsbInterface : " + usbInterface.toString());
				}
			}

			if (usbInterface != null) {
				UsbEndpoint mEndpoint;
				int u;
				// Later bulk endpoints of the same direction overwrite earlier ones; interrupt
				// endpoints are kept only when they point in.
				for (u = 0; u < usbInterface.getEndpointCount(); u++) {
					mEndpoint = usbInterface.getEndpoint(u);
					if (mEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (mEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
							endpointOut = mEndpoint;
							logInfo("Got EndpointOut : "
									+ endpointOut.toString());
						} else {
							endpointIn = mEndpoint;
							logInfo("Got EndpointIn : " + endpointIn.toString());
						}
					} else {
						if (mEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
							if (mEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
								endpointInterrupt = mEndpoint;
								logInfo("Got EndpointInterrupt : "
										+ endpointInterrupt.toString());
							}
						}
					}
				}
				if ((endpointOut == null) || (endpointIn == null)) {
					logError("not all endpoints found");

					throw new IllegalArgumentException(
							"not all endpoints found");
				}
			} else {
				throw new IllegalArgumentException("UsbInterface is null");
			}

			// Each failure below throws; fields already assigned stay set, but initialized remains
			// false, so isReady rejects later transfers.
			if (usbInterface != null) {
				if (!usbManager.hasPermission(usbDevice)) {
					throw new IllegalArgumentException(
							"USB Device Permission denied");
				}

				conn = usbManager.openDevice(usbDevice);
				if (conn == null) {
					throw new IllegalArgumentException(
							"UsbDeviceConnection is null");
				}
				// False means the kernel driver is not forcibly detached; on failure the opened
				// connection is closed before throwing.
				if (conn.claimInterface(usbInterface, false)) {
					connection = conn;

					res = true;
				} else {
					conn.close();

					throw new IllegalArgumentException("Claim Interface Fail");
				}
			}

			request = new UsbRequest();
			// The request is bound to the interrupt-in endpoint; a device that exposes none leaves
			// it unbound.
			if (endpointInterrupt != null)
				request.initialize(connection, endpointInterrupt);
			initialized = true;
		} else {
			throw new IllegalArgumentException("UsbDevice or Manager is null");
		}

		return res;
	}

	/**
	 * bytesToReceive[0] carries the requested length in and the count actually read out. An
	 * exception during the transfer is logged and treated as a zero-byte read, which still returns
	 * true.
	 */
	public boolean Rx(byte[] pBuffToRecv, int[] bytesToReceive) {
		boolean res = false;
		int length = 0;

		logDebug("HardwareInterface-Rx");

		if (isReady() == false) {
			throw new IllegalArgumentException("Device is not initialed");
		}

		if (lock.tryLock()) {
			try {
				length = connection.bulkTransfer(endpointIn, pBuffToRecv, bytesToReceive[0], 1000000);
			} catch (Exception e) {
				length = 0;
				logError("HW RX Exception : " + e.getMessage());
			}

			if (length >= 0) {
				logDebug("Bulk Read " + Integer.toString(length) + " bytes successfully");
				for (int i = 0; i < length; i++)
					logDebug("pBuffToSend[" + i + "]=" + Integer.toHexString(pBuffToRecv[i]));

				bytesToReceive[0] = length;

				res = true;
			} else {
				logError("bulk read error(" + length + ") : " + endpointIn.toString());
			}
			lock.unlock();
		}
		return res;
	}

	/**
	 * Sends the buffer in chunks no larger than the OUT endpoint's max packet size. With 64-byte
	 * packets and 150 bytes: 64 at offset 0, 64 at 64, then 22 at 128, after which offset 192 ends
	 * the loop. A failed chunk unlocks and returns false.
	 */
	public boolean Tx(byte[] pBuffToSend, int bytesToSend) {
		int i;
		byte[] msg = new byte[this.getMaxTxPkLength()];

		logDebug("HardwareInterface-Tx");
		int nStartPos = 0;
		if (isReady() == false)
			throw new IllegalArgumentException("Device is not initialed");

		if (lock.tryLock()) {
			do {

				int wrap = endpointOut.getMaxPacketSize();	//write at most one packet per transfer
				int nLen = wrap;
				if ((nStartPos + wrap) >= bytesToSend)
					nLen = bytesToSend - nStartPos;

				for (i = 0; i < wrap; i++)
					msg[i] = '\0';

				System.arraycopy(pBuffToSend, nStartPos, msg, 0, nLen);

				for (i = 0; i < nLen; i++)
					logDebug("pBuffToSend[" + i + "]=" + Integer.toHexString(msg[i]));

				int length = connection.bulkTransfer(endpointOut, msg, nLen, 1000000);
				if (length >= 0) {
					logDebug("Bulk write " + Integer.toString(length) + " bytes successfully");
				} else {
					logError("bulk write error(" + length + ") : " + endpointOut.toString());
					lock.unlock();
					return false;
				}
				nStartPos += wrap;

			} while (nStartPos < bytesToSend);

			lock.unlock();
			return true;
		}

		return false;
	}

	public HWType getHWType() {
		return hwType;
	}

	/**
	 * Valid only after a successful Init, which assigns the endpoints.
	 */
	public int getMaxRxPkLength() {
		return endpointIn.getMaxPacketSize();
	}

	public int getMaxTxPkLength() {
		return endpointOut.getMaxPacketSize();
	}


}
