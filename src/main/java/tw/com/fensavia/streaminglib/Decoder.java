/*
 * Decodes a byte stream read from a pipe into bitmaps on its own handler thread, using native
 * decoder calls keyed by a channel number. The constructor creates three blank bitmaps in a
 * recycle queue and starts a PresentationThread that shares both bitmap queues. run waits on the
 * pipe through a selector and passes each read to decodeData. Whenever the native side reports a
 * finished frame, decodeData moves a bitmap from the recycle queue through fillToBitmap into the
 * filled queue. pause stops reading without ending the loop, and quit stops the presentation
 * thread, wakes the selector and joins this thread.
 */
package tw.com.fensavia.streaminglib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Decoder extends HandlerThread {
    /**
     * A 64 KiB buffer reused for every read: readData fills it, run flips it for decodeData, and
     * decodeData clears it when it returns.
     */
    private ByteBuffer data;
    private Pipe.SourceChannel sourceChannel;
    private Selector selector;
    private Handler handler;
    /**
     * A bitmap gets back to recycledImageQueue only through the presentation thread's
     * recycledBitmap or its shutdown path, so decodeData blocks in take once all bitmaps are out.
     */
    private BlockingQueue<Bitmap> filledImageQueue;
    private BlockingQueue<Bitmap> recycledImageQueue;
    private volatile boolean running = true;
    private int width = 0, height = 0;
    /**
     * Native decoder slot; every native call in this class passes it.
     */
    private int channel;
    /**
     * While set, readData keeps selecting but sleeps 50 ms after each wake-up instead of reading,
     * so incoming data stays in the pipe.
     */
    private volatile boolean pause = false;
    private PresentationThread presentationThread;

    public Decoder(final String name, final Handler handler, final int channel, final int width, final int height, final Pipe.SourceChannel packetSource) {
        super(name);
        this.handler = handler;
        this.channel = channel;
        sourceChannel = packetSource;
        data = ByteBuffer.allocate(64 * 1024);
        filledImageQueue = new ArrayBlockingQueue<>(3);
        // Both queues hold at most three bitmaps, so the loop below creates exactly three
        // width-by-height frames.
        recycledImageQueue = new ArrayBlockingQueue<>(3);
        // fill the recycle queue with blank bitmaps until it is full
        while (recycledImageQueue.offer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
            ;
        presentationThread = new PresentationThread("P" + channel, handler, channel, filledImageQueue, recycledImageQueue);
        presentationThread.start();
        // Native setup runs here on the constructing thread, so it is done before run can call
        // decode.
        init(channel, width, height);
        this.width = width;
        this.height = height;
    }

    public void pause() {
        pause = true;
    }

    public void go() {
        pause = false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Pipe.SourceChannel getSourceChannel() {
        return sourceChannel;
    }

    public PresentationThread presentation() {
        return presentationThread;
    }

    @Override
    public void run() {
        int len;
        try {
            selector = Selector.open();
            // A channel must be non-blocking before it can be registered with a selector.
            sourceChannel.configureBlocking(false);
            sourceChannel.register(selector, SelectionKey.OP_READ);
            do {
                if (!running) {
                    break;
                }
                // A result of 0 or -1 ends decoding: 0 when running was cleared or an exception
                // stopped readData before a read, -1 at end of the pipe.
                len = readData(data);
                if (len <= 0) {
                    break;
                }
                len = decodeData((ByteBuffer) ((Buffer) data).flip());
                // decodeData returns -1 only after the native decode call itself returned -1.
                if (len < 0) {
                    Log.d(getName(), "decodeDate fail");
                    break;
                }
            } while (true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Bitmaps still queued on exit are released here; bitmaps already posted to the
            // handler are not touched.
            for (Bitmap image : recycledImageQueue)
                image.recycle();
            for (Bitmap image : filledImageQueue)
                image.recycle();
            // Native teardown runs on this thread after the loop, whichever way the loop ended.
            close(channel);
        }
    }

    /**
     * Blocks in select until the pipe is readable, reads once into buffer and returns the byte
     * count; it returns 0 if running goes false or an exception is thrown before a read happens.
     */
    private int readData(final ByteBuffer buffer) {
        int len = 0;
        try {
            boolean done = false;
            int ready;
            while (running && !done) {
                ready = selector.select();
                if (pause) {
                    Thread.sleep(50);
                } else {
                    if (ready != 0) {
                        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                        SelectionKey selKey;
                        while (it.hasNext()) {
                            selKey = it.next();
                            if (selKey.isReadable()) {
                                len = sourceChannel.read(buffer);
                                done = true;
                            }
                            // Selected keys have to be removed by hand, otherwise they stay in the
                            // set and are reported again by the next select.
                            it.remove();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return len;
    }

    // Returns the number of bytes consumed, or -1 when the native decoder fails.
    private int decodeData(final ByteBuffer data) {
        int length;
        // The outer finally clears the buffer so the next readData writes from position 0; bytes
        // that were not consumed are dropped.
        try {
            int bytes = 0;
            try {
                while (data.hasRemaining()) {
                    // decode gets the whole backing array up to the limit, plus the count already
                    // consumed as an offset, and returns how many more bytes it used. For example,
                    // a 1000-byte read used as 600 and then 400 gives two calls, with offsets 0
                    // and 600.
                    length = decode(channel, data.array(), data.limit(), bytes);
                    if (length == -1) {
                        bytes = length;
                        throw new Exception("decodeData error");
                    }
                    bytes += length;
                    ((Buffer) data).position(bytes);
                    // take waits for a free bitmap, so a slow consumer slows decoding down.
                    if (isFrameFinished(channel) != 0) {
                        final Bitmap image = recycledImageQueue.take();
                        fillToBitmap(channel, image);
                        filledImageQueue.put(image);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return bytes;
        } finally {
            ((Buffer) data).clear();
        }
    }

    @Override
    public boolean quit() {
        try {
            // The presentation thread's quit interrupts it and joins it before this thread is
            // stopped.
            presentationThread.quit();
            running = false;
            // Waking the selector lets a blocked select return and see running as false before the
            // selector is closed; the interrupt ends a wait on a bitmap queue, which the stopped
            // presentation thread no longer serves.
            selector.wakeup();
            this.selector.close();
            interrupt();
            // When join returns normally, run's finally block, including close(channel), has
            // completed.
            join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public static native int init(int channel, int width, int height);

    public static native int fillToBitmap(int channel, Bitmap bm);

    /**
     * A nonzero result means a complete frame is ready for fillToBitmap.
     */
    public static native int isFrameFinished(int channel);

    /**
     * decodeData reads the result as the number of bytes used from inArray starting at
     * inArrayOffset, or -1 on failure.
     */
    public static native int decode(int channel, byte[] inArray, int inArraySize, int inArrayOffset);

    public static native int close(int channel);

    static {
        // Runs once when the class is initialized, before any native method can be called.
        System.loadLibrary("ffmpeg_jni");
    }
}
