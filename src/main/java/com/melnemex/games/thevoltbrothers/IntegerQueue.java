package com.melnemex.games.thevoltbrothers;

import java.io.Serializable;

/**
 * A serializable queue of integers
 *
 */
public class IntegerQueue implements Serializable {
	
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1404703164774401907L;
	/**
	 * Internal queue array
	 */
	private int[] mQueue;
	/**
	 * Pointer to the head
	 */
	private int mHead;
	/**
	 * Pointer to the tail
	 */
	private int mTail;
	
	/**
	 * Constructor with a certain size
	 * @param s The size of the queue
	 */
	public IntegerQueue(int s) {
		// mHead and mTail are running counters, not slot indexes. The element count is mTail -
		// mHead, and offset() maps each counter to a slot.
		mQueue = new int[s];
		mHead = 0;
		mTail = 0;
	}
	
	/**
	 * Checks if the queue is empty
	 * @return True if empty, false otherwise
	 */
	public boolean empty() {
		return tail() == head();
	}
	
	/**
	 * Checks if the queue is full
	 * @return True if full, false otherwise
	 */
	public boolean full() {
		// One slot is always left unused, so a queue built with size s holds s - 1 ints.
		return tail() - head() == mQueue.length - 1;
	}
	
	/**
	 * Calculates the offset for an index in the queue
	 * @param i The index (head or tail)
	 * @return The offset
	 */
	private int offset(int i) {
		// Java's % keeps the sign of i, so negative counters are folded back into [0, length).
		int result = i % mQueue.length;
		while (result < 0) {
			result += mQueue.length;
		}
		while (result >= mQueue.length) {
			result -= mQueue.length;
		}
		return result;
	}
	
	/**
	 * Get's the tail pointer
	 * @return The tail pointer
	 */
	private int tail() {
		return mTail;
	}
	
	/**
	 * Get's the head pointer
	 * @return The head pointer
	 */
	private int head() {
		return mHead;
	}
	
	/**
	 * Pushes an integer at the end of the queue
	 * @param m The integer
	 */
	public void push(int m) {
		// When the queue is full, the value is dropped without notice.
		if (this.full()) {
			return;
		}
		// Both counters are shifted down by the same multiple of the length, which keeps them
		// small without changing their slots. For example, length 8, head 19, tail 21 becomes head
		// 3, tail 5.
		int of = mHead % mQueue.length;
		of = mHead - of;
		mHead -= of;
		mTail -= of;
		mQueue[offset(mTail++)] = m;
	}
	
	/**
	 * Extracts the integer at the front of the queue
	 * @return The integer (-1 if empty)
	 */
	public int shift() {
		if (!this.empty()) {
			return mQueue[offset(mHead++)];
		}
		// Returns -1 when empty, which cannot be told apart from a stored -1.
		return -1;
	}
	
}
