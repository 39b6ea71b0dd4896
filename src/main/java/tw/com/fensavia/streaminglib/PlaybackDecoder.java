package tw.com.fensavia.streaminglib;

import android.os.Handler;

import java.nio.channels.Pipe;

/**
 * A decoder for recorded video that uses a separate native channel.
 */
public class PlaybackDecoder extends Decoder {
    public PlaybackDecoder(final String name, final Handler handler, final int channel, final int width, final int height, final Pipe.SourceChannel packetSource) {
        // playback channels are numbered after the four live channels
        super(name, handler, channel + 4, width, height, packetSource);
    }
}
