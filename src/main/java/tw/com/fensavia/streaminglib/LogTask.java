/*
 * Sends one text log line to a log server over TCP and then closes the connection. setLog stores
 * the text and returns this so it can be chained. run resolves the host if needed, connects with a
 * 5 s limit, writes a single line carrying both ids and the text, and closes the socket whether or
 * not the write succeeded.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class LogTask extends Thread {
    private final String TAG = "LogTask";
    protected SocketChannel socketChannel;
    protected BufferedWriter bw;
    protected InetSocketAddress server;
    protected String myID;
    protected String deviceID;
    protected String log;

    public LogTask(String name, final String host, final int port, final String myID, final String deviceID) {
        super(name);
        // Creating an unresolved address leaves the name lookup to run, on this thread rather than
        // the caller's.
        server = InetSocketAddress.createUnresolved(host, port);
        this.myID = myID;
        this.deviceID = deviceID;
    }

    public LogTask setLog(String log) {
        this.log = log;
        return this;
    }

    @Override
    public void run() {
        try {
            if (server.isUnresolved())
                server = new InetSocketAddress(server.getHostName(), server.getPort());
            socketChannel = SocketChannel.open();
            // Gives up after 5 s; the socket is closed below either way.
            socketChannel.socket().connect(server, 5000);
            bw = new BufferedWriter(new OutputStreamWriter(socketChannel.socket().getOutputStream()));
            Log.d(TAG, "Log: " + log);
            // If setLog was never called, the word null is written in place of the text.
            bw.write("LOG ID=" + myID + " TID=" + deviceID + " " + log + " FROM ANDROID \n\n");
            bw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (socketChannel != null)
                    socketChannel.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
