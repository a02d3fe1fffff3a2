package com.melnemex.games.thevoltbrothers;

import java.io.Serializable;

/**
 * Serializable integer array which is reusable
 */
public class IntegerArray implements Serializable {
	
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -6399711210271858783L;
	/**
	 * Internal integer array
	 */
	private int[] mArray;
	/**
	 * Current size
	 */
	private int mSize;
	/**
	 * Current capacity
	 */
	private int mCapacity;
	
	/**
	 * Default constructor
	 */
	public IntegerArray() {
		// A default array starts with room for 16 elements and doubles from there.
		this(16);
	}
	
	/**
	 * Constructor specifying initial capacity
	 * @param aStartCapacity Initial capacity
	 */
	public IntegerArray(int aStartCapacity) {
		super();
		// A capacity of zero or less becomes 1. Growth works by doubling, and doubling 0 would
		// never make room.
		if (aStartCapacity <= 0) {
			aStartCapacity = 1;
		}
		mCapacity = aStartCapacity;
		mArray = new int[mCapacity];
		mSize = 0;
	}
	
	/**
	 * Clears the array (sets size to zero)
	 */
	public void clear() {
		mSize = 0;
	}
	
	/**
	 * Make a clone of the array
	 */
	public Object clone() {
		// The clone's capacity equals the current size (at least 1), so spare capacity and any
		// values past size() are not copied.
		IntegerArray ourClone = new IntegerArray(mSize);
		System.arraycopy(mArray, 0, ourClone.mArray, 0, mSize);
		ourClone.mSize = mSize;
		return ourClone;
	}
	
	/**
	 * Become the same as another integer array
	 * @param otherArray Other array to match
	 */
	public void assign(IntegerArray otherArray) {
		// grow only reallocates when this array is too small. Any slots past the other array's
		// size keep their old values but fall outside the new size.
		grow(otherArray.mSize);
		System.arraycopy(otherArray.mArray, 0, mArray, 0, otherArray.mSize);
		mSize = otherArray.mSize;
	}
	
	/**
	 * Returns the direct internal integer array (dangerous to use for external
	 * modification)
	 * @return Internal integer array
	 */
	public int[] getIntArray() {
		return mArray;
	}
	
	/**
	 * Return an actual int[] with the contents of this array
	 * @return The new int[]
	 */
	public int[] toIntArray() {
		// getIntArray can be longer than size(). This copy holds only the used elements, so an
		// empty array gives a zero-length result.
		int[] intArray = new int[mSize];
		System.arraycopy(mArray, 0, intArray, 0, mSize);
		return intArray;
	}
	
	/**
	 * Get the current size of the integer array (number of elements used)
	 * @return The current size of the integer array
	 */
	public final int size() {
		return mSize;
	}
	
	/**
	 * Set the number of elements, grows if necessary
	 * @param aNewSize The new size of the array
	 */
	public void setSize(int aNewSize) {
		// Capacity doubles until it fits. For example, capacity 16 and new size 40 gives 32, then
		// 64. A smaller size keeps the capacity, and the old values stay in the unused slots.
		int newCapacity = mCapacity;
		if (newCapacity < aNewSize) {
			while (newCapacity < aNewSize) {
				newCapacity *= 2;
			}
			grow(newCapacity);
		}
		mSize = aNewSize;
	}
	
	/**
	 * Grows the array to a certain capacity (only if grown)
	 * @param desiredCapacity Desired capacity
	 */
	private void grow(int desiredCapacity) {
		// Never shrinks. Only the first mSize elements are copied, so slots past the size start at
		// zero in the new array.
		if (mCapacity < desiredCapacity) {
			mCapacity = desiredCapacity;
			int[] newArray = new int[desiredCapacity];
			System.arraycopy(mArray, 0, newArray, 0, mSize);
			mArray = newArray;
		}
	}
	
	/**
	 * Add's an integer to the integer array (grows if necessary)
	 * @param aInt The integer to add
	 */
	public void add(int aInt) {
		// When full, capacity doubles, e.g. 16 to 32. Capacity is never 0, so the new size is
		// always larger.
		if (mSize >= mArray.length) {
			grow(mSize * 2);
		}
		mArray[mSize++] = aInt;
	}
	
	/**
	 * Adds an integer if it is unique (will not allow duplicates)
	 * @param aInt The integer to add
	 */
	public void addUnique(int aInt) {
		// Linear search, so each call costs time proportional to size().
		if (indexOf(aInt) < 0) {
			this.add(aInt);
		}
	}
	
	/**
	 * Exchanges two elements in the array
	 * @param i Element 1 to exchange
	 * @param j Element 2 to exchange
	 */
	public void exchange(int i, int j) {
		// Indexes are checked only against the internal array length, not against size().
		int k = mArray[i];
		mArray[i] = mArray[j];
		mArray[j] = k;
	}
	
	/**
	 * Reverses the array
	 */
	public void reverse() {
		int i = 0;
		int j = mSize - 1;
		int k;
		while (i < j) {
			k = mArray[i];
			mArray[i] = mArray[j];
			mArray[j] = k;
			i++;
			j--;
		}
	}
	
	/**
	 * Get's an integer from a certain index
	 * @param aIndex The index to check
	 * @return The integer at that index
	 */
	public final int get(int aIndex) {
		// Only the internal array length is checked. An index at or past size() but below capacity
		// returns whatever that slot holds.
		return mArray[aIndex];
	}
	
	/**
	 * Sets an integer at a certain index
	 * @param aIndex The location
	 * @param aInt The integer to set there
	 */
	public void set(int aIndex, int aInt) {
		// Writes outside 0..size()-1 are ignored without error, so set can never extend the size.
		if (aIndex >= 0 && aIndex < mSize && aIndex < mArray.length) {
			mArray[aIndex] = aInt;
		}
	}
	
	/**
	 * Finds the index of an integer
	 * @param aInt The int
	 * @return The index, -1 if not there
	 */
	public int indexOf(int aInt) {
		for (int i = 0; i < mSize; i++) {
			if (mArray[i] == aInt) {
				return i;
			}
		}
		return -1;
	}

	/** Pop the last element off (reduces size by one) */
	public void pop() {
		if (mSize > 0) {
			mSize--;
		}
	}
	
    /** Pop several elements off */
    public void pop(int elements) {
        // Removes at most size() elements. For example, size 3 with pop(5) leaves size 0.
        mSize -= (mSize <= elements) ? mSize : elements;
    }
    
	/**
	 * Get and remove the last element
	 * @return The last element
	 */
	public int popLast() {
		// An empty array returns 0, which cannot be told apart from a stored 0.
		return (mSize > 0) ? mArray[--mSize] : 0;
	}
	
	/** Return the last element */
	public int last() {
		return (mSize > 0) ? mArray[mSize - 1] : 0;
	}
	
	/** Set the last element */
	public void setLast(int aValue) {
		if (mSize > 0) {
			mArray[mSize - 1] = aValue;
		}
	}
	
	/** Run quicksort on the array */
	public void sort() {
		// On an empty array r is -1, so quicksort does nothing.
		quicksort(mArray, 0, mSize - 1);
	}
	
	/**
	 * Sorts an array in ascending order
	 * @param a Array being sorted
	 * @param p Starting element
	 * @param r Final element
	 */
	private static void quicksort(int[] a, int p, int r) {
		if (p < r) {
			int q = partition(a, p, r);
			// Hoare partition returns j with every element in [p..q] no greater than every element
			// in [q+1..r]. Index q must stay in the left half.
			quicksort(a, p, q);
			quicksort(a, q + 1, r);
		}
	}

	/**
	 * Partition the array into sections to sort
	 * @param a The array being sorted
	 * @param p Start point
	 * @param r End point
	 * @return Offset element
	 */
	private static int partition(int[] a, int p, int r) {
		// The unsigned shift finds the midpoint even when p + r overflows int.
		int x = a[(p + r) >>> 1];
		int i = p - 1;
		int j = r + 1;
		while (true) {
			// Both scans stop at an element equal to the pivot, so they stay inside [p, r] without
			// bounds checks.
			while (x < a[--j])
				;
			while (x > a[++i])
				;
			if (i < j) {
				int tmp = a[i];
				a[i] = a[j];
				a[j] = tmp;
			} else {
				return j;
			}
		}
	}
	
}
