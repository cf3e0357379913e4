/*
 * Represents one ADB stream over a shared connection: incoming payloads are queued by enqueue and
 * consumed by take, while writes wait for an acknowledgement between frames. Readers wait on the
 * queue's monitor and writers on the stream itself, which is why markClosed wakes both.
 */
package com.fenrario.mobile.helper.adb;

import java.io.Closeable;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdbStream implements Closeable {
    /**
     * Stays 0 until setRemoteId is called, and every frame built here carries it.
     */
    private int remoteId;
    private int localId;
    private boolean closed;
    private AdbConnection connection;
    private Queue<byte[]> queue;

    /**
     * Set by onAck and consumed by each write, so only one WRTE goes out per acknowledgement; it
     * starts false, so even the first write waits for an ack.
     */
    private AtomicBoolean writable;

    public AdbStream(AdbConnection adbConnection, int localId) {
        connection = adbConnection;
        this.localId = localId;
        queue = new ConcurrentLinkedQueue<byte[]>();
        writable = new AtomicBoolean(false);
        closed = false;
    }

    /**
     * Queues data received for this stream and wakes waiting readers.
     */
    void enqueue(byte[] data) {
        synchronized (queue) {
            queue.add(data);
            queue.notifyAll();
        }
    }

    /**
     * Sends an OKAY message for this stream to the remote side.
     */
    void sendOkay() throws IOException {
        byte[] packet = AdbPacket.buildOkayMessage(localId, remoteId);
        connection.outputStream.write(packet);
        connection.outputStream.flush();
    }

    void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    void onAck() {
        writable.set(true);
    }

    /**
     * Set the stream as closed and notify any waiting threads.
     */
    void markClosed() {
        closed = true;

        // Make sure everyone is notified of the close.
        synchronized (this) { notifyAll();}

        synchronized (queue) { queue.notifyAll();}
    }

    public byte[] take() throws InterruptedException, IOException {
        byte[] data = null;
        synchronized (queue) {
            // Queued data is still returned after close until the queue is drained; only an empty,
            // closed stream throws.
            while (((data = queue.poll()) == null) && !closed) { queue.wait();}
        }

        if (data == null) { throw new IOException("Stream closed");}

        return data;
    }

    public void write(byte[] bytes) throws IOException, InterruptedException {
        writeData(bytes, true);
    }

    public void writeData(byte[] bytes, boolean flush) throws IOException,
            InterruptedException {
        byte[] packet;
        synchronized (this) {
            // compareAndSet both checks and clears the flag, so two concurrent writers cannot both
            // send on one ack.
            while (!closed && !writable.compareAndSet(true, false)) { wait();}
            if (closed) { throw new IOException("Stream closed");}
        }
        packet = AdbPacket.buildWriteMessage(localId, remoteId, bytes);
        connection.outputStream.write(packet);
        if (flush) {
            connection.outputStream.flush();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            // Repeated calls return early, so CLSE is sent at most once.
            if (closed) { return;}
            markClosed();
        }

        byte[] packet = AdbPacket.buildCloseMessage(localId, remoteId);
        connection.outputStream.write(packet);
        connection.outputStream.flush();
    }

    public boolean isClosed() {
        return closed;
    }
}
