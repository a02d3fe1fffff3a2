package com.melnemex.games.thevoltbrothers;

import java.io.Serializable;

public class PRNG implements Serializable {
	private static final long serialVersionUID = -3614655425668788813L;

	private long xorShift = 0L;

	private long linearCongruential = 0L;

	private long multiplyWithCarry = 0L;

	public PRNG() {
		reset();
	}

	public void reset() {
		reset(System.nanoTime());
	}

	// Reinicia el PRNG, la "semilla" es "seed"
	public void reset(
			long seed) {
		// Seed is mixed only into linearCongruential. The nextLong calls between assignments
		// derive xorShift and then multiplyWithCarry from it, so all three states depend on the
		// seed.
		xorShift = 4101842887655102017L;
		linearCongruential = xorShift ^ seed;
		multiplyWithCarry = 1;

		nextLong();

		// The OR with 1 keeps the xorshift state nonzero; a zero state would stay zero on every
		// step.
		xorShift = linearCongruential | 1L;

		nextLong();

		multiplyWithCarry = xorShift;

		nextLong();
	}

	// Función PRNG que genera el siguiente número pseudo-aleatorio de tipo long en el rango completo
	public long nextLong() {
		long x, z;

		x = linearCongruential = linearCongruential * 2862933555777941757L + 7046029254386353087L;
		x ^= x << 21;
		x ^= x >>> 35;
		x ^= x << 4;
		xorShift ^= xorShift >>> 17;
		xorShift ^= xorShift << 31;
		xorShift ^= xorShift >>> 8;
		// Multiply-with-carry step: the low 32 bits times the multiplier, plus the high 32 bits as
		// the carry.
		multiplyWithCarry = 4294957665L * (multiplyWithCarry & 0xffffffffL) + (multiplyWithCarry >>> 32);
		z = xorShift + x ^ multiplyWithCarry;

		return z;
	}

	// Función PRNG que genera un número pseudo-aleatorio de tipo int en el rango completo
	public final int nextInt() {
		return (int) (nextLong() >>> 32);
	}

	// Función PRNG que genera un número pseudo-aleatorio de tipo double en el rango [0, 1)
	public final double nextDouble() {
		// The top 53 bits divided by 2^53 (9007199254740992) give every double step in [0, 1)
		// without reaching 1.
		return (nextLong() >>> 11) / 9007199254740992.;
	}

	// Función PRNG que genera un número pseudo-aleatorio de tipo float en el rango [0, 1)
	public final float nextFloat() {
		// The top 23 bits divided by 2^23 (8388608) fill a float mantissa, so the result stays
		// below 1.
		return (nextInt() >>> 9) / 8388608.f;
	}

	// Función PRNG que genera un número pseudo-aleatorio de tipo int en el rango [0, "range" - 1]
	public final int nextInt(
			int range) {
		// A negative range gives a result in (range, 0].
		int sign = range < 0 ? -1 : 1;
		int x = nextInt();
		int uintRange = range * sign;
		int i = 1, k = 32;

		while (i < uintRange) {
			i += i;
			k--;
		}
		// i is the smallest power of two not below range, and k the number of bits to drop. For
		// range 10: i=16, k=28, so x is 0..15 and 10..15 become 0..5. For range 1 the mask is 0,
		// so the result is always 0.
		for (x = x >>> (k & 0x1F) & (i - 1); x >= uintRange; x -= uintRange)
			;
		return x * sign;
	}

	// Función PRNG que genera un número pseudo-aleatorio de tipo long en el rango [0, "range" - 1]
	public final long nextLong(
			long range) {
		long sign = range < 0 ? -1 : 1;
		long x = nextLong();
		long ulongRange = range * sign;
		long i = 1, k = 0x40;

		while (i < ulongRange) {
			i += i;
			k--;
		}
		for (x = x >>> ((int) (k & 0x3F)) & (i - 1); x >= ulongRange; x -= ulongRange)
			;
		return x * sign;
	}
}
