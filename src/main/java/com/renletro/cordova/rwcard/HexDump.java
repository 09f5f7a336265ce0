package com.renletro.cordova.rwcard;

/**
 * Hex text to bytes and back, as the APDU calls use it.
 */
public class HexDump {

    /**
     * Two digits make one byte, and an odd last digit is dropped, so "ABC" gives {0xAB}. A
     * character that is not hex throws NumberFormatException.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, so -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
