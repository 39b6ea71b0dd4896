/*
 * Looks for a device on the local network by id. It broadcasts a UDP request carrying the id
 * twice, then reads replies until one carries the same id. It reports that reply's sender address
 * to the handler as GotPeerAddress, or posts LocalDiscoverFail when an exception, including the
 * receive timeout, ends the wait. The port-taking constructor replaces the port from the reply,
 * and setSendAddressByBundle chooses whether the address travels as Bundle fields or as the
 * message object. The whole exchange runs once in run, and the socket is closed at the end.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LocalDiscover extends Thread {
    private String id;
    private Handler handler;
    /**
     * Milliseconds each receive may wait; setSoTimeout applies per receive call, so every skipped
     * reply starts a new wait.
     */
    private final int recvTimeout = 400;
    /**
     * Set only by the port-taking constructor, and then the port in the reply is ignored.
     */
    private boolean forcePort = false;
    private boolean sendAddressByBundle = false;
    private int port;

    public LocalDiscover(final String id, final int port, final Handler handler) {
        this.id = id;
        forcePort = true;
        this.port = port;
        this.handler = handler;
    }

    public LocalDiscover(final String id, final Handler handler) {
        this.id = id;
        this.handler = handler;
    }

    public LocalDiscover(final String name, final String id, final Handler handler) {
        super(name);
        this.id = id;
        this.handler = handler;
    }

    public void setSendAddressByBundle(boolean enable) {
        sendAddressByBundle = enable;
    }

    @Override
    public void run() {
        MulticastSocket mul = null;
        try {
            mul = new MulticastSocket();
            mul.setSoTimeout(recvTimeout);
            // The id is parsed before anything is sent, so an id that is not hex fails straight to
            // LocalDiscoverFail without sending.
            final byte[] id = idToByteArray(this.id);
            // The request is big-endian: a 4-byte length, a 2-byte command, a 2-byte option and
            // the 6-byte id, so the length written back below is 14.
            final ByteBuffer command = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
            command.putInt(0x0A);
            command.putShort((short) 0x101);
            command.putShort((short) 0x00);
            command.put(id);
            // overwrite the leading length field with the actual size
            command.putInt(0, command.position());
            ((Buffer) command).flip();
            final DatagramPacket pack = new DatagramPacket(command.array(), command.limit());
            // The destination defaults to the limited broadcast address and can be changed with
            // the streaming.discover.address system property; the port is fixed.
            pack.setAddress(InetAddress.getByName(System.getProperty("streaming.discover.address", "255.255.255.255")));
            pack.setPort(10530);
            mul.send(pack);
            mul.send(pack);
            final ByteBuffer responseBuffer = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
            final DatagramPacket recvPacket = new DatagramPacket(responseBuffer.array(), responseBuffer.capacity());
            // A reply for another id is skipped and the next one read, until the receive timeout
            // ends the wait as LocalDiscoverFail.
            boolean found = false;
            while (!found) {
                // receive shrinks the packet length to the size of the last datagram, so the full
                // 32 bytes are restored before each wait.
                recvPacket.setLength(responseBuffer.capacity());
                mul.receive(recvPacket);
                ((Buffer) responseBuffer).clear();
                ((Buffer) responseBuffer).limit(recvPacket.getLength());
                // A reply needs 16 bytes: the 14-byte header and id plus a 2-byte port. A shorter
                // reply makes a get throw BufferUnderflowException, which ends discovery as
                // LocalDiscoverFail.
                if (responseBuffer.hasRemaining()) {
                    final byte[] rid = new byte[6];
                    // skip size, command and option fields
                    responseBuffer.getInt();
                    responseBuffer.getShort();
                    responseBuffer.getShort();
                    responseBuffer.get(rid);
                    // The port is read as unsigned, so bytes C0 00 give 49152 rather than a
                    // negative short.
                    final int recvPort = responseBuffer.getShort() & 0xFFFF;
                    if (Arrays.equals(id, rid)) {
                        found = true;
                        // The reply's source address is always used; only the port can come from
                        // the constructor.
                        final InetSocketAddress inetSaddr = new InetSocketAddress(recvPacket.getAddress(), (forcePort ? port : recvPort));
                        Bundle data = new Bundle();
                        // Mode is TCP in both message forms.
                        data.putString("Mode", "TCP");
                        Message msg;
                        if (sendAddressByBundle) {
                            data.putString("RemoteIP", inetSaddr.getAddress().getHostAddress());
                            data.putInt("RemotePort", inetSaddr.getPort());
                            msg = handler.obtainMessage(MessageType.GotPeerAddress.ordinal());
                        } else {
                            msg = handler.obtainMessage(MessageType.GotPeerAddress.ordinal(), inetSaddr);
                        }
                        msg.setData(data);
                        msg.sendToTarget();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            handler.sendEmptyMessage(MessageType.LocalDiscoverFail.ordinal());
        }
        if (mul != null)
            mul.close();
    }

    // Parses the hex id and keeps its low six bytes.
    private byte[] idToByteArray(final String id) throws Exception {
        final ByteBuffer buffer = ByteBuffer.allocate(8);
        // For example, id "A1B2C3D4E5F6" gives the six bytes A1 B2 C3 D4 E5 F6. Text that is not
        // hex, or is too large for a signed long, throws NumberFormatException, and any digits
        // above the low six bytes are dropped.
        buffer.putLong(Long.parseLong(id, 16));
        ((Buffer) buffer).flip();
        final byte[] data = new byte[6];
        buffer.get();
        buffer.get();
        buffer.get(data);
        return data;
    }
}
