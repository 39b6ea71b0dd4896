/*
 * Paces decoded frames from a decoder to the UI handler. It takes bitmaps from a shared queue at
 * most about fps times a second and posts each one as UpdateImage for channels below 4, or as
 * PlaybackUpdateImage with the channel reduced by 4. The receiver can return a bitmap with
 * recycledBitmap so the decoder can reuse it. quit clears the running flag, interrupts the loop
 * and waits for it to end.
 */
package tw.com.fensavia.streaminglib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.BlockingQueue;

public class PresentationThread extends HandlerThread {
    private Handler handler;
    private BlockingQueue<Bitmap> dataQueue;
    private BlockingQueue<Bitmap> recycleQueue;
    private volatile boolean running = true;
    /**
     * The delay is 1000 / fps in whole milliseconds, so 30 gives 33 ms; fps must not be 0.
     */
    private int fps = 30;
    private final int channel;

    public PresentationThread(final String name, final Handler handler, final int channel, final BlockingQueue<Bitmap> dataQueue, final BlockingQueue<Bitmap> recycleQueue) {
        super(name);
        this.handler = handler;
        this.channel = channel;
        this.dataQueue = dataQueue;
        this.recycleQueue = recycleQueue;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(final int fps) {
        this.fps = fps;
    }

    /**
     * Blocks while the recycle queue is already full.
     */
    public void recycledBitmap(final Bitmap image) {
        try {
            recycleQueue.put(image);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        Bitmap image = null;
        try {
            while (running) {
                // The sleep comes before take, so a frame already waiting in the queue is still
                // held back by one interval.
                sleep(1000 / fps);
                image = dataQueue.take();
                // channels below 4 are live, the rest are playback
                if (channel < 4)
                    handler.obtainMessage(MessageType.UpdateImage.ordinal(), channel, 0, image).sendToTarget();
                else
                    handler.obtainMessage(MessageType.PlaybackUpdateImage.ordinal(), channel - 4, 0, image).sendToTarget();
                // A posted frame belongs to the receiver now and is not handed back below.
                image = null;
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            if (image != null)
                recycleQueue.offer(image);
        }
    }

    @Override
    public boolean quit() {
        try {
            // The interrupt breaks a blocking sleep or take, and the cleared flag stops a pass
            // that falls between them.
            running = false;
            interrupt();
            join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
}
