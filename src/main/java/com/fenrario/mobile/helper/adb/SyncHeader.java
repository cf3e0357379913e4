/*
 * Builds the 8-byte little-endian header that precedes a sync request: a type code followed by a
 * length.
 */
package com.fenrario.mobile.helper.adb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SyncHeader {
    public static byte[] buildSyncHeader(int type, int len) {
        ByteBuffer message = ByteBuffer.allocate(8); //2 32-bit values
        message.order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(type);
        message.putInt(len);
        return message.array();
    }
}
