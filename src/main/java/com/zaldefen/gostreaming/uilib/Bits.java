package com.zaldefen.gostreaming.uilib;

import java.util.BitSet;

public class Bits {
	/**
	 * Bit n of the result is set when bit n of the set is, so channels 0 and 2 give 0x5.
	 */
	public static long convert(BitSet bits) {
		long value = 0L;
		// Stops at bit 63; higher channel numbers cannot be held in a long.
		for (int i = bits.nextSetBit(0); i >= 0 && i < Long.SIZE; i = bits.nextSetBit(i + 1))
			value |= 1L << i;
		return value;
	}
}
