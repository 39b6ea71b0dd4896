/*
 * Writes a fixed 8-byte message to a socket channel on a 10 s tick, once every third tick while
 * heartbeats are enabled. Each send increments a counter that resetTimeout sets back to zero. Once
 * the counter reaches three and timeouts are enabled, the thread posts Disconnection to the
 * handler.
 */
package tw.com.fensavia.streaminglib;

import android.os.Handler;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class HeartbeatThread extends Thread {
    private SocketChannel socketChannel;
    private Handler handler;
    private volatile boolean running = true;
    /**
     * The counter is not cleared after Disconnection is posted, so each later send posts it again
     * while timeoutEnable stays true.
     */
    private volatile int timeoutCount = 0;
    private ByteBuffer data;
    private volatile boolean timeoutEnable = true;
    private volatile boolean heartbeatEnable = false;

    public HeartbeatThread(final SocketChannel socketChannel, final Handler handler) {
        this.socketChannel = socketChannel;
        this.handler = handler;
        setName("heartbeatThread");
    }

    public void setTimeoutEnable(boolean enable) {
        timeoutEnable = enable;
    }

    public void resetTimeout() {
        timeoutCount = 0;
    }

    public void setHeartbeatEnable(boolean enable) {
        heartbeatEnable = enable;
    }

    @Override
    public void run() {
        int i = 0;
        // 24 bytes are allocated, but flip limits the message to the 8 bytes written, and rewind
        // after each send replays those same 8 bytes.
        data = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
        data.putInt(8);
        data.putShort((short) 0x04);
        data.putShort((short) 0x00);
        ((Buffer) data).flip();
        try {
            while (running) {
                sleep(10000);
                // a heartbeat goes out on every third tick
                if (heartbeatEnable && i == 0) {
                    while (data.hasRemaining()) {
                        socketChannel.write(data);
                    }
                    ((Buffer) data).rewind();
                    timeoutCount++;
                    // For example, with the counter reset just before a send, Disconnection is
                    // posted on the third send after it.
                    if (timeoutCount >= 3 && timeoutEnable) {
                        Log.d(getName(), "heartbeat timeout...");
                        handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
                    }
                }
                i = (i + 1) % 3;
                // Disabling heartbeats holds i at 0, so the first tick after they are enabled
                // again sends at once.
                if (!heartbeatEnable)
                    i = 0;
            }
        } catch (Exception ex) {
            // A write failure or an interrupt ends the thread without telling the handler.
            ex.printStackTrace();
        }
    }
}
