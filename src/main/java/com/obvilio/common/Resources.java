package com.obvilio.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the resource packs: u16 entry count, count + 1 u32 offsets from the start of the data that
 * follows the table, then the data. All values are big-endian.
 */
public final class Resources {
	/**
	 * The entry is read whole, so reads from the returned stream never come up short.
	 */
	public static InputStream openEntry(String path, int index) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(read(path, index)));
	}

	public static void skipBlock(InputStream in) throws IOException {
		skip(in, (in.read() << 8) | in.read());
	}

	public static byte readByte(InputStream in) throws IOException {
		return (byte) in.read();
	}

	public static int readInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static byte[] readEntry(String path, int index) {
		try {
			return read(path, index);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] read(String path, int index) throws IOException {
		InputStream raw = Resources.class.getResourceAsStream(path);
		if (raw == null) {
			throw new IOException(path);
		}
		DataInputStream in = new DataInputStream(raw);
		try {
			int count = in.readUnsignedShort();
			if (index < 0 || index >= count) {
				throw new IOException(path + " #" + index);
			}
			skip(in, index << 2);
			int offset = in.readInt();
			byte[] data = new byte[in.readInt() - offset];
			skip(in, ((count - index - 1) << 2) + offset);
			in.readFully(data);
			return data;
		} finally {
			in.close();
		}
	}

	private static void skip(InputStream in, int n) throws IOException {
		while (n > 0) {
			int skipped = (int) in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new IOException("eof");
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}
}
