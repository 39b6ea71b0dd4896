package tw.com.fensavia.streaminglib;

/**
 * A picture size in pixels, as the device reports it for a channel.
 */
public class Size {
	private final int width;
	private final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Shown as a tile's resolution, for example "640x480".
	 */
	@Override
	public String toString() {
		// LiveViewTest compares this text exactly, so 320 by 240 must read "320x240".
		return width + "x" + height;
	}
}
