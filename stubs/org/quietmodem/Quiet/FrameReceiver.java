/*
 * Stand-in for org.quietmodem.Quiet.FrameReceiver (Quiet, a modem over sound on the microphone),
 * which no registry serves here. It stands for the microphone: hear(frame) is a frame decoded from
 * the air, and receive() gives back the oldest frame heard, or waits up to the setBlocking time and
 * throws SocketTimeoutException when nothing was heard; close() releases the microphone.
 */
package org.quietmodem.Quiet;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameReceiver {

    private static final BlockingQueue<byte[]> HEARD = new LinkedBlockingQueue<>();

    private long mTimeoutNanos;
    private volatile boolean mClosed;

    public FrameReceiver(FrameReceiverConfig config) throws ModemException {
    }

    /**
     * The microphone hears one frame.
     */
    public static void hear(byte[] frame) {
        HEARD.add(frame.clone());
    }

    public void setBlocking(long seconds, long nanos) {
        mTimeoutNanos = TimeUnit.SECONDS.toNanos(seconds) + nanos;
    }

    /**
     * Copies the frame into buffer, cut to its length, and returns the number of bytes copied.
     */
    public long receive(byte[] buffer) throws IOException {
        if (mClosed) {
            throw new IOException("Receiver closed");
        }
        byte[] frame;
        try {
            frame = HEARD.poll(mTimeoutNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while listening", e);
        }
        if (frame == null) {
            throw new SocketTimeoutException("Nothing heard");
        }
        int length = Math.min(frame.length, buffer.length);
        System.arraycopy(frame, 0, buffer, 0, length);
        return length;
    }

    /**
     * Releases the microphone; later reads fail.
     */
    public void close() {
        mClosed = true;
    }
}
