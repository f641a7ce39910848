/*
 * Wraps raw file bytes in a command-2 frame: little-endian id 2, little-endian length, then the
 * first len bytes of the given array.
 */
package com.zenvivio.liborbwebiot;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketChunk {
	private ByteBuffer byteBuffer;

	public PacketChunk(byte[] str, int len) {
		byte tmp[] = new byte[len];
		byte data[] = new byte[len + 8];

		// Only len bytes are copied, so a partly filled read buffer is framed correctly.
		System.arraycopy(str, 0, tmp, 0, len);

		byteBuffer = ByteBuffer.wrap(data);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(2); // cmdId = 2
		byteBuffer.putInt(len); // length
		byteBuffer.put(tmp, 0, len); // data
	}

	// convert to bytes
	public byte[] toBytes() {
		((Buffer) byteBuffer).rewind();
		byte data[] = new byte[byteBuffer.remaining()];
		byteBuffer.get(data);
		return data;
	}
}
