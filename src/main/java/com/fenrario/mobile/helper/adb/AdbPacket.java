/*
 * Encodes and decodes the 24-byte little-endian frames that the ADB connection exchanges: six int
 * header fields followed by an optional payload. Message.read pulls one frame from a stream, and
 * isValid checks its magic and payload checksum. The build methods produce complete frames ready
 * to write. All of them go through buildMessage, so length, checksum and magic are always derived
 * the same way.
 */
package com.fenrario.mobile.helper.adb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AdbPacket {
    /**
     * One decoded frame; payload stays null when dataLength is 0, so callers must check the length
     * before touching it.
     */
    public static final class Message {
        public int command;
        public int arg0;
        public int arg1;
        public int dataLength;
        public int dataChecksum;
        public int magic;

        public byte[] payload;

        /**
         * Blocks until a full frame arrives; end of stream at any point, even mid-payload, raises
         * IOException rather than returning a partial frame.
         */
        public static Message read(InputStream is) throws IOException {
            Message header = new Message();
            ByteBuffer buffer = ByteBuffer.allocate(24);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            int offset = 0;
            do {
                // InputStream.read may return fewer bytes than asked, so the offset loop keeps
                // going until all 24 header bytes are in the backing array; the buffer's position
                // stays 0, so the getInt calls below read from the start.
                int read = is.read(buffer.array(), offset, 24 - offset);
                if (read < 0) {
                    throw new IOException("Stream closed");
                }
                offset += read;
            } while (offset < 24);

            header.command = buffer.getInt();
            header.arg0 = buffer.getInt();
            header.arg1 = buffer.getInt();
            header.dataLength = buffer.getInt();
            header.dataChecksum = buffer.getInt();
            header.magic = buffer.getInt();

            // A negative length would make the remaining-count loop meaningless, so it is rejected
            // before any payload read.
            if (header.dataLength < 0) {
                throw new IOException("Invalid payload length: " + header.dataLength);
            }
            if (header.dataLength != 0) {
                // The chunk is capped at 4096 bytes so a huge declared length does not allocate a
                // matching array up front; e.g. length 10000 is read in pieces of at most 4096,
                // 4096 and 1808 bytes.
                int chunkSize = Math.min(header.dataLength, 4096);
                ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
                byte[] chunk = new byte[chunkSize];

                int remaining = header.dataLength;
                do {
                    int read = is.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (read < 0) {
                        throw new IOException("Stream closed");
                    }
                    out.write(chunk, 0, read);
                    remaining -= read;
                } while (remaining > 0);
                header.payload = out.toByteArray();
            }
            return header;
        }
    }

    /**
     * Sums each byte as an unsigned value 0 to 255, e.g. bytes 0x01 and 0xFF give 1 + 255 = 256;
     * int overflow wraps silently.
     */
    private static int checksum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            if (b >= 0) {
                sum += b;
            } else {
                sum += b + 256;
            }
        }
        return sum;
    }

    public static boolean isValid(Message header) {
        // XOR with 0xFFFFFFFF flips every bit, so a well-formed frame's magic is the bitwise
        // complement of its command, exactly as buildMessage writes it.
        if (header.command != (header.magic ^ 0xFFFFFFFF)) {
            return false;
        }
        // Only frames that declare a payload are checksummed; a zero-length frame skips this, and
        // its payload is null.
        if (header.dataLength != 0
                && checksum(header.payload) != header.dataChecksum) {
            return false;
        }

        return true;
    }

    /**
     * Null-terminated payload sent with the connect frame.
     */
    public static byte[] hostPrefix;

    static {
        try {
            hostPrefix = "host::\0".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) { /* cannot happen */ }
    }

    /**
     * Null data yields a bare 24-byte header with length and checksum 0; otherwise the data
     * follows the header and its length and checksum are computed here, so callers never supply
     * them.
     */
    private static byte[] buildMessage(int command, int arg0, int arg1, byte[] data) {
        ByteBuffer message;
        if (data != null) {
            message = ByteBuffer.allocate(24 + data.length);
            message.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            message = ByteBuffer.allocate(24);
            message.order(ByteOrder.LITTLE_ENDIAN);
        }

        message.putInt(command);    // command
        message.putInt(arg0);       // arg0
        message.putInt(arg1);       // arg1
        if (data != null) {
            message.putInt(data.length);    // data length
            message.putInt(checksum(data)); // data checksum
        } else {
            message.putInt(0);              // data length = 0
            message.putInt(0);              // data checksum = 0
        }
        message.putInt(command ^ 0xFFFFFFFF);   // magic
        if (data != null) {
            message.put(data);
        }

        return message.array();
    }

    // CNXN
    public static byte[] buildConnectMessage() {
        return AdbPacket.buildMessage(AdbConnection.CNXN, 16777216,
            4096, hostPrefix);
    }

    // AUTH
    public static byte[] buildAuthMessage(int type, byte[] data) {
        return AdbPacket.buildMessage(AdbConnection.AUTH, type, 0, data);
    }

    // OPEN
    public static byte[] buildOpenMessage(int localId, String str)
        throws UnsupportedEncodingException {
        // The string is sent with a trailing zero byte; e.g. "sync:" becomes a 6-byte payload.
        ByteBuffer stringMessage = ByteBuffer.allocate(str.length() + 1);
        stringMessage.put(str.getBytes("UTF-8"));
        stringMessage.put((byte) 0);
        return AdbPacket.buildMessage(1313165391, localId, 0, stringMessage.array());
    }

    // WRTE
    public static byte[] buildWriteMessage(int localId, int remoteId, byte[] data) {
        return buildMessage(AdbConnection.WRTE, localId, remoteId, data);
    }

    // CLSE
    public static byte[] buildCloseMessage(int localId, int remoteId) {
        return buildMessage(AdbConnection.CLSE, localId, remoteId, null);
    }

    // OKAY
    public static byte[] buildOkayMessage(int localId, int remoteId) {
        return buildMessage(AdbConnection.OKAY, localId, remoteId, null);
    }
}
