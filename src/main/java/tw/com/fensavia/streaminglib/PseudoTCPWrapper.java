/*
 * Relays bytes between a local TCP client and a native UDP-based pseudo-TCP session. run() opens a
 * server socket on a free port of the local host address and posts that address to the handler as
 * StartTCPConnection. It then waits for one connection, calls native init with conv and port, and
 * connects toward remoteAddress, reporting each stage as a handler message whose what is a
 * MessageType ordinal. After that, this thread reads the local socket and hands each chunk to
 * native send, while a second thread loops on native recv and writes what arrives to the same
 * socket. Both loops watch the volatile running flag: quit() clears it, wakes the selector,
 * interrupts the receive thread and joins this thread, and run()'s finally block closes every
 * channel and then the native session.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * 辅助 UDP 实现伪 TCP 通信的 Socket
 */
public class PseudoTCPWrapper extends HandlerThread {

    static {
        // Runs once when the class is initialised, ahead of any call to the native methods below.
        System.loadLibrary("pseudotcp_jni");
    }

    /**
     * Target for every status message; data travels either in a Bundle or as the message's obj.
     */
    private Handler handler;

    /**
     * First watches the server channel for a connection, then is replaced by one that watches only
     * the accepted channel for reads; quit() wakes whichever is current.
     */
    private Selector socketSelector;
    /**
     * The accepted local connection: this thread reads from it and the receive thread writes to
     * it, both in non-blocking mode.
     */
    private SocketChannel socketChannel;
    private ServerSocketChannel serverSocketChannel;
    /**
     * Holds one read from the local socket; clear() before each read restarts at array offset 0,
     * so the first result bytes of the array are what native send gets.
     */
    private ByteBuffer buffer;
    private Thread recvThread;
    /**
     * Passed unchanged to native init together with port.
     */
    private int conv;
    private int port;
    private InetSocketAddress remoteAddress;
    private InetSocketAddress localAddress;

    /**
     * Only stores its arguments and allocates the 64 KiB send buffer; no socket is opened until
     * the thread is started and run() executes.
     */
    public PseudoTCPWrapper(String name, Handler handler, InetSocketAddress remoteAddress, int conv, int port) {
        super(name);
        this.handler = handler;
        this.remoteAddress = remoteAddress;
        this.conv = conv;
        this.port = port;
        this.buffer = ByteBuffer.allocate(64 * 1024).order(ByteOrder.BIG_ENDIAN);
    }

    public void setAddress(InetSocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    /** cleared when quit() is called */
    private volatile boolean running = true;

    @Override
    public void run() {
        try {
            socketSelector = Selector.open();
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.configureBlocking(false);
            serverSocketChannel.socket().setReuseAddress(true);
            // Port 0 lets the system pick a free port; the chosen port is read back below and sent
            // to the handler so the client side knows where to connect.
            serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), 0));
            serverSocketChannel.register(socketSelector, SelectionKey.OP_ACCEPT);

            Bundle data = new Bundle();
            // Local server IP and port
            data.putString("RemoteIP", serverSocketChannel.socket().getInetAddress().getHostAddress());
            data.putInt("RemotePort", serverSocketChannel.socket().getLocalPort());
            // Inform the socket IP port connection to APK can start create socket channel to connect
            Message msg = this.handler.obtainMessage(MessageType.StartTCPConnection.ordinal());
            msg.setData(data);
            // The receiver is expected to open a TCP connection to RemoteIP and RemotePort; the
            // select below waits for it.
            msg.sendToTarget();

            // Blocks until a client connects or quit() calls wakeup(); after a wakeup the selected
            // set may be empty, so the loop below does nothing and the running check stops run().
            int readyChannels = socketSelector.select();
            Log.d(getName(), "readyChannels = " + readyChannels);

            // Wait for TCP connection
            Set<SelectionKey> selectedKeys = socketSelector.selectedKeys();
            Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
            while (keyIterator.hasNext()) {
                SelectionKey key = keyIterator.next();
                // To avoid next time select() to get duplicated key; removed before the selector is
                // closed below, which empties the set under this iterator
                keyIterator.remove();
                if (key.isAcceptable()) {
                    Log.d(getName(), "accept");
                    // a connection was accepted by a ServerSocketChannel.
                    socketChannel = serverSocketChannel.accept();
                    // A channel must be non-blocking before it can be registered with a Selector;
                    // this is also why the receive thread loops on write.
                    socketChannel.configureBlocking(false);
                    // register the SocketChannel to Selector
                    socketSelector.close();
                    // With the client on a fresh selector, only read readiness of this one
                    // connection wakes the main loop; later connection attempts are not accepted,
                    // though the server channel stays open until the finally block.
                    socketSelector = Selector.open();
                    socketChannel.register(socketSelector, SelectionKey.OP_READ);
                }
            } // while (keyIterator.hasNext())

            // quit() woke the select above before a connection came
            if (!running)
                return;
            Log.d(getName(), "init");
            // A -1 from init reports UDPConnectionFail with a text reason and returns, so the
            // finally block still closes the channels and the native session.
            if (PseudoTCPWrapper.init(this.conv, this.port) == -1) {
                this.handler.obtainMessage(MessageType.UDPConnectionFail.ordinal(),
                        "Initialize UDP fail").sendToTarget();
                return;
            }

            Log.d(getName(), "connecting...");
            this.handler.obtainMessage(MessageType.UDPConnecting.ordinal(), this.remoteAddress).sendToTarget();
            // remoteAddress has to be resolved: for an unresolved address getAddress() is null,
            // and the resulting exception ends run() through the catch below.
            if (PseudoTCPWrapper.connect(this.remoteAddress.getAddress().getHostAddress(),
                    this.remoteAddress.getPort(), 5) == -1) {
                this.handler.obtainMessage(MessageType.UDPConnectionFail.ordinal(), "Connection fail").sendToTarget();
                return;
            }
            // The receive thread is started only after this message, so native recv is never
            // called before connect has succeeded.
            this.handler.sendEmptyMessage(MessageType.UDPConnected.ordinal());

            // Init recv Thread
            startRecvThread();

            // Main Loop
            while (running) {
                // Returns 0 when quit() wakes it with nothing ready; the loop then re-checks
                // running.
                if (socketSelector.select() == 0) {
                    continue;
                }
                keyIterator = socketSelector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    if (key.isReadable()) {
                        // Returns the number of bytes read, or -1 at end of stream.
                        int result = socketChannel.read(buffer.clear());
                        if (result == -1) {
                            Log.e(getName(), "SocketChannel read fail");
                            // The local peer closed, so the main loop ends as well.
                            running = false;
                            break;
                        }
                        // Only the first result bytes of the array carry data from this read.
                        if (PseudoTCPWrapper.send(buffer.array(), result, 5) == -1) {
                            Log.e(getName(), "Pseudo TCP send fail");
                            break;
                        }
                    }
                    // Removing the handled key lets the next select() report it again only when
                    // new data is ready.
                    keyIterator.remove();
                }
            }

        } catch (Exception e) {
            // Any exception ends run() here without a message to the handler; the finally block
            // below still runs.
            e.printStackTrace();
        } finally {
            // Clearing the flag also tells the receive thread to stop once its current recv
            // returns.
            running = false;
            if (socketSelector != null)
                try {
                    socketSelector.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (serverSocketChannel != null)
                try {
                    serverSocketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The native close() of this class, which takes no arguments; it runs on every
                // exit from run(), including returns before init or connect.
                close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Meant to be called from another thread: it blocks the caller in join() until run() has
     * finished its cleanup, then returns what HandlerThread.quit() returns.
     */
    @Override
    public boolean quit() {
        // Stops both the main loop and the receive loop; the main loop's select is woken, the
        // receive loop sees the flag after its current recv returns.
        running = false;
        // Makes a blocked select() in run() return at once so the loop sees running as false.
        if (socketSelector != null)
            socketSelector.wakeup();
        // Try to stop blocked PseudoTCPWrapper.recv
        try {
            // The receive loop still ends only when recv returns -1, when running is false at its
            // next check, or when a write throws.
            if (recvThread != null)
                recvThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Wait for thread to finish
        try {
            // Waits for run()'s finally block, so on return the channels and the native session
            // have been closed.
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return super.quit();
    }

    /** The new thread is stored in the field, so quit() can interrupt it. */
    private void startRecvThread() {
        // Named "RT"; it shares socketChannel and running with run().
        recvThread = new Thread("RT") {
            @Override
            public void run() {
                // Each native recv can deliver at most 4096 bytes, the capacity passed as len.
                ByteBuffer buff = ByteBuffer.allocate(4 * 1024);
                try {
                    while (running) {
                        buff.clear();
                        // Blocking here
                        int result = PseudoTCPWrapper.recv(buff.array(), buff.capacity(), 30);
                        if (result == -1) {
                            Log.e(getName(), "Pseudo TCP recv fail");
                            break;
                        }
                        // Position is 0 after clear(), so remaining equals result; for a result of
                        // 1500 the loop below writes until all 1500 bytes are out.
                        buff.limit(result);
                        // A non-blocking write can take fewer bytes than remain, so it repeats
                        // until the buffer is drained.
                        while (buff.remaining() > 0) {
                            socketChannel.write(buff);
                        }
                    }
                } catch (IOException e) {
                    // A write after run() has closed socketChannel throws here, which ends the
                    // receive thread.
                    e.printStackTrace();
                }
            }
        };
        recvThread.start();
    }

    /**
     * These natives take no session handle; run() and the receive thread treat a return of -1 from
     * each as failure.
     */
    public static native int recv(byte[] buff, int len, int timeout);

    public static native int send(byte[] buff, int len, int timeout);

    public static native int init(int conv, int port);

    public static native int connect(String address, int port, int timeout);

    public static native int getErrno();

    public static native int close();
}
