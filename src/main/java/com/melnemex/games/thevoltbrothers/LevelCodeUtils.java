package com.melnemex.games.thevoltbrothers;

/**
 * Utilities for handling level codes
 */
public final class LevelCodeUtils {
	
	/**
	 * Get verification code for a certain level number
	 * @param lvl The level number
	 * @return The verification code
	 */
	public final static int getVerificationCode(int lvl) {
		int value = lvl;
		int checkSum = 0;
		// sum of the octal digits of the level number, taken unsigned so a negative one ends too
		while (value != 0) {
			checkSum += (value & 7);
			value >>>= 3;
		}
		// The hash depends on 32-bit int overflow wrapping. Computing it in any other width would
		// change every level code.
		int hash = (((checkSum * 3079 + lvl * 3547 + 8059) * 6571 * 2381 + lvl * 7901 + 4871) * 4729 * 6073
				+ lvl * 1321 + 1597) * 3257 * 5879 + lvl * 2741 + 5189;
		// Keeps the low 6 bits, giving a check value from 0 to 63.
		return (hash * 1637) & 63;
	}
	
	/**
	 * Get full level code for a certain level number
	 * @param lvl The level number
	 * @return The level code
	 */
	public final static int getLevelCode(int lvl) {
		int vc = getVerificationCode(lvl);
		// The level number sits above a 6-bit check. For example, level 5 gives 320 plus its check
		// value.
		return (lvl << 6) | vc;
	}
	
	/**
	 * Get the level number for a certain code
	 * @param code The level code
	 * @return The level number
	 */
	public final static int getLevel(int code) {
		return code >> 6;
	}
	
	/**
	 * Checks is a level code is valid
	 * @param code The level code
	 * @return True if valid, false if not
	 */
	public final static boolean isLevelCodeValid(int code) {
		// Arithmetic shift, so a negative code yields a negative level before the check.
		int vcd = getVerificationCode(code >> 6);
		return (vcd == (code & 63));
	}
	
	/**
	 * Gets the level code from consecutive balls, 3 bits per ball
	 * @param values The array of ball values
	 * @param length The number of balls
	 * @return Level code
	 */
	public final static int decodeLevelCodeFromBalls(int[] values, int length) {
		int m = 0;
		for (int i = 0; i < values.length && i < length; i++) {
			// Each ball supplies 3 bits, earliest ball most significant, so values must be 0..7 or
			// they overlap the previous ball's bits.
			m = (m << 3) | values[i];
		}
		return m;
	}
	
}
