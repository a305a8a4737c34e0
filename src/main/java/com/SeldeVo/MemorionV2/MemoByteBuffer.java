/*
 * Growable byte buffer: length counts the valid bytes, and the backing array can be longer. append
 * copies array[offsetS, offsetE) after the existing bytes; for example, length 3 plus offsets 2..5
 * gives length 6. array() returns a copy of the first length bytes only. get does not check
 * against length.
 */
package com.SeldeVo.MemorionV2;

import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////
//	MemoByteBuffer: Evolution of a ByteBuffer class with several additional
//					functions
////////////////////////////////////////////////////////////////////////////

public class MemoByteBuffer {
	byte[] buffer;
	public int length;

	public MemoByteBuffer(int capacity) {
		buffer = new byte[capacity];
		this.length = 0;
	}

	public byte get(int position) {
		return buffer[position];
	}

	public void append(byte[] array, int offsetS, int offsetE) {
		int bytesToCopy = offsetE - offsetS;
		int requiredLength = length + bytesToCopy;
		buffer = Arrays.copyOf(buffer, requiredLength);

		if ( requiredLength > buffer.length ) {
			byte[] newBuffer = new byte[requiredLength * 2];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}

		System.arraycopy(array, offsetS, buffer, length, bytesToCopy);
		length = requiredLength;
	}

	public byte[] array() {
		byte[] returnedBuffer = new byte[length];
		System.arraycopy(buffer, 0, returnedBuffer, 0, length);

		return returnedBuffer;
	}
}
