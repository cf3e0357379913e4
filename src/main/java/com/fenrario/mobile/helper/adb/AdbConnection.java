/*
 * Runs one ADB session over a socket. connect sends CNXN and starts a daemon reader thread. That
 * thread answers AUTH challenges, marks the session connected on the device's CNXN, and routes
 * OKAY, WRTE and CLSE to the AdbStream whose local id is in arg1. open must follow a successful
 * connect; it registers a stream and blocks until the reader reports that the device accepted or
 * refused it. When the reader ends, it closes every stream and the socket.
 */
package com.fenrario.mobile.helper.adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One ADB transport over a socket: CNXN/AUTH handshake, then OPEN/OKAY/WRTE/CLSE streams.
 */
public class AdbConnection {
    static final int CNXN = 1314410051, AUTH = 1213486401, OKAY = 1497451343, WRTE = 1163154007, CLSE = 1163086915;
    /**
     * AUTH subtypes, read from arg0 of a device message and passed to buildAuthMessage for the
     * reply.
     */
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;

    private final Socket socket;
    private final InputStream inputStream;
    OutputStream outputStream;
    private final RsaKeyPair keyPair;
    /**
     * Live streams by local id. open adds them and the reader removes them on CLSE or shutdown, so
     * the map must be concurrent.
     */
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<Integer, AdbStream>();
    // ids of the streams the device took (OKAY); a shell stream may already be closed when open() looks
    private final Map<Integer, Boolean> accepted = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * Guarded by this; the first stream gets id 1.
     */
    private int lastLocalId;
    /**
     * Only the reader thread touches this. Once set it stays set, so every later token request is
     * answered with the public key.
     */
    private boolean signatureSent;
    /**
     * volatile because open and isConnected read it from threads other than the reader that sets
     * it.
     */
    private volatile boolean connected;
    /**
     * Used only to name the reader thread, so set it before connect.
     */
    private String host;

    private AdbConnection(Socket socket, RsaKeyPair keyPair) throws IOException {
        this.socket = socket;
        this.keyPair = keyPair;
        // Packets are small and flushed one by one; disabling Nagle sends each one at once.
        socket.setTcpNoDelay(true);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    public static AdbConnection create(Socket socket, RsaKeyPair keyPair) throws IOException {
        return new AdbConnection(socket, keyPair);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends CNXN and waits up to timeout seconds for the device's CNXN (the device may first ask
     * the user to accept our key).
     */
    public void connect(int timeout) throws IOException, InterruptedException {
        send(AdbPacket.buildConnectMessage());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "adb-" + host);
        reader.setDaemon(true);
        reader.start();
        synchronized (this) {
            // Checking first, under the same lock the reader uses to notify, means a CNXN that
            // arrived earlier isn't missed. A closed socket means the reader has already quit. A
            // timeout of 0 waits without limit, as Object.wait(0) does.
            if (!connected && !socket.isClosed()) {
                wait(timeout * 1000L);
            }
        }
        if (!connected) {
            // Closing the socket also makes the reader's blocking read fail, so its thread ends.
            socket.close();
            throw new ConnectException("ADB connection not accepted");
        }
    }

    public AdbStream open(String destination) throws IOException, InterruptedException {
        if (!connected) {
            throw new IOException("Not connected");
        }
        int localId;
        synchronized (this) {
            // Guarded by this so concurrent opens get distinct ids.
            localId = ++lastLocalId;
        }
        AdbStream stream = new AdbStream(this, localId);
        // Registered before OPEN is sent so the reader can find the stream even if the reply comes
        // at once.
        streams.put(localId, stream);
        // The reader's OKAY or CLSE for this stream wakes us.
        synchronized (stream) {
            // Sending and waiting under the stream's lock means the reader, which needs that lock
            // to notify, can't signal before this thread is waiting.
            send(AdbPacket.buildOpenMessage(localId, destination));
            stream.wait();
        }
        // accepted, not streams, decides the outcome, since a fast CLSE may already have removed
        // the stream. Removing the flag keeps the map from growing. Having no OKAY, as after a
        // CLSE alone, means refusal.
        if (accepted.remove(localId) == null) {
            throw new ConnectException("Stream open refused: " + destination);
        }
        return stream;
    }

    private void send(byte[] packet) throws IOException {
        outputStream.write(packet);
        outputStream.flush();
    }

    private void readLoop() {
        try {
            while (true) {
                // Blocks until a whole message arrives. Any failure leaves the loop and runs the
                // shutdown below.
                AdbPacket.Message msg = AdbPacket.Message.read(inputStream);
                // Messages that fail AdbPacket.isValid are dropped and reading continues.
                if (!AdbPacket.isValid(msg)) {
                    continue;
                }
                if (msg.command == AUTH && msg.arg0 == AUTH_TOKEN) {
                    // The signed token first; if the device asks again it doesn't know the key, so offer it.
                    send(signatureSent ? AdbPacket.buildAuthMessage(AUTH_RSAPUBLICKEY, keyPair.publicKeyPayload())
                            : AdbPacket.buildAuthMessage(AUTH_SIGNATURE, keyPair.sign(msg.payload)));
                    signatureSent = true;
                } else if (msg.command == CNXN) {
                    synchronized (this) {
                        // Set under this lock so connect's check-then-wait can't miss it.
                        connected = true;
                        notifyAll();
                    }
                } else if (msg.command == OKAY || msg.command == WRTE || msg.command == CLSE) {
                    // arg1 carries our local id; a message for an unknown or already-closed stream
                    // is ignored.
                    AdbStream stream = streams.get(msg.arg1);
                    if (stream == null) {
                        continue;
                    }
                    synchronized (stream) {
                        if (msg.command == OKAY) {
                            // arg0 is the device's id for the stream. Every OKAY records it and
                            // calls onAck, and it marks the stream accepted.
                            stream.setRemoteId(msg.arg0);
                            accepted.put(msg.arg1, true);
                            stream.onAck();
                            stream.notifyAll();
                        } else if (msg.command == WRTE) {
                            if (msg.payload != null) {
                                stream.enqueue(msg.payload);
                            }
                            // Every WRTE is answered with OKAY, which the ADB protocol requires
                            // before the device sends more on this stream.
                            stream.sendOkay();
                        } else {
                            // Unregistered first so later messages for this id are dropped.
                            streams.remove(msg.arg1);
                            stream.markClosed();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // connection lost or closed
        }
        // On shutdown, streams are closed and forgotten, and any connect still waiting is woken to
        // see connected as false.
        connected = false;
        for (AdbStream stream : streams.values()) {
            stream.markClosed();
        }
        streams.clear();
        synchronized (this) {
            notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
