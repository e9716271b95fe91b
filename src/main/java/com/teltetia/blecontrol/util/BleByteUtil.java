package com.teltetia.blecontrol.util;

public class BleByteUtil {

    /**
     * XOR of the first len bytes, e.g. 01^01^00^AA^19^01 gives 0xB2.
     */
    public static byte crc(byte[] data, int len) {
        byte crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i];
        }
        return crc;
    }
}
