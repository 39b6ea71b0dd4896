/*
 * Plain stand-in for the receiver device (another machine) that the app connects to: reads an H.264
 * Annex B clip, splits it into access units (the frames the device sends) and takes the picture size
 * from the first SPS.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class H264Clip {
	final List<byte[]> units = new ArrayList<>();
	final List<Boolean> keys = new ArrayList<>();
	int width, height;

	H264Clip(String path) throws IOException {
		byte[] d = Files.readAllBytes(Paths.get(path));
		// each NAL: where its start code begins (3 or 4 bytes) and where the NAL itself begins
		List<int[]> nals = new ArrayList<>();
		for (int i = 0; i + 2 < d.length; i++)
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				nals.add(new int[] {i > 0 && d[i - 1] == 0 ? i - 1 : i, i + 3});
				i += 2;
			}
		int auStart = -1;
		boolean vcl = false, key = false;
		for (int[] n : nals) {
			if (n[1] >= d.length)
				break;
			int type = d[n[1]] & 0x1F;
			boolean slice = type >= 1 && type <= 5;
			boolean firstSlice = (type == 1 || type == 5) && new Bits(d, n[1] + 1).ue() == 0;
			// an access unit ends at an AUD, or before SPS/PPS/SEI or the first slice of the next
			// picture once it holds a slice
			if (auStart >= 0 && (type == 9 || vcl && (firstSlice || type >= 6 && type <= 8))) {
				add(d, auStart, n[0], key);
				auStart = -1;
				vcl = key = false;
			}
			if (auStart < 0)
				auStart = n[0];
			vcl |= slice;
			key |= type == 5;
			if (type == 7 && width == 0)
				parseSps(new Bits(d, n[1] + 1));
		}
		if (auStart >= 0 && vcl)
			add(d, auStart, d.length, key);
		if (units.isEmpty())
			throw new IOException("no H.264 access units in " + path);
	}

	private void add(byte[] d, int from, int to, boolean key) {
		units.add(Arrays.copyOfRange(d, from, to));
		keys.add(key);
	}

	private void parseSps(Bits b) {
		int profile = b.u(8);
		b.u(16);
		b.ue();
		int chroma = 1;
		if (Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
			chroma = b.ue();
			if (chroma == 3 && b.u(1) == 1)
				chroma = 0; // separate colour planes: cropped like monochrome
			b.ue();
			b.ue();
			b.u(1);
			if (b.u(1) == 1)
				for (int i = 0; i < (chroma != 3 ? 8 : 12); i++)
					if (b.u(1) == 1)
						for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
							if (next != 0)
								next = (last + b.se() + 256) % 256;
							last = next == 0 ? last : next;
						}
		}
		b.ue();
		int pocType = b.ue();
		if (pocType == 0)
			b.ue();
		else if (pocType == 1) {
			b.u(1);
			b.se();
			b.se();
			for (int i = b.ue(); i > 0; i--)
				b.se();
		}
		b.ue();
		b.u(1);
		int mbW = b.ue() + 1, mbH = b.ue() + 1;
		int frameMbsOnly = b.u(1);
		if (frameMbsOnly == 0)
			b.u(1);
		b.u(1);
		int cropX = 0, cropY = 0;
		if (b.u(1) == 1) {
			cropX = b.ue() + b.ue();
			cropY = b.ue() + b.ue();
		}
		int unitX = chroma == 1 || chroma == 2 ? 2 : 1;
		int unitY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
		width = mbW * 16 - unitX * cropX;
		height = (2 - frameMbsOnly) * mbH * 16 - unitY * cropY;
	}

	/** Bit reader over NAL payload bytes that drops emulation prevention bytes. */
	private static final class Bits {
		private final byte[] d;
		private int i, cur, left, zeros;

		Bits(byte[] d, int i) {
			this.d = d;
			this.i = i;
		}

		int u(int n) {
			int v = 0;
			while (n-- > 0) {
				if (left == 0) {
					int b = i < d.length ? d[i++] & 0xFF : 0;
					if (zeros >= 2 && b == 3) {
						b = i < d.length ? d[i++] & 0xFF : 0;
						zeros = 0;
					}
					zeros = b == 0 ? zeros + 1 : 0;
					cur = b;
					left = 8;
				}
				v = (v << 1) | ((cur >> --left) & 1);
			}
			return v;
		}

		int ue() {
			int z = 0;
			while (u(1) == 0 && z < 32)
				z++;
			return (1 << z) - 1 + u(z);
		}

		int se() {
			int k = ue();
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}
}
