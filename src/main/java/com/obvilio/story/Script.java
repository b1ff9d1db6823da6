package com.obvilio.story;

import java.io.DataInputStream;
import java.util.Vector;

import com.obvilio.common.Resources;

/**
 * A story of a pack entry: u16 command count; per command a UTF name, u8 count of s32 arguments,
 * the arguments, u8 count of UTF strings, the strings. A story that cannot be read is empty.
 */
public final class Script {
	private Vector commands = new Vector();

	public final void load(String path, int entry) {
		commands.removeAllElements();
		try {
			DataInputStream in = (DataInputStream) Resources.openEntry(path, entry);
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				String name = in.readUTF();
				int[] ints = new int[in.readUnsignedByte()];
				for (int j = 0; j < ints.length; j++) {
					ints[j] = in.readInt();
				}
				String[] strings = new String[in.readUnsignedByte()];
				for (int j = 0; j < strings.length; j++) {
					strings[j] = in.readUTF();
				}
				commands.addElement(new Command(name, ints, strings));
			}
		} catch (Exception e) {
			System.out.println("Script.load " + path + " #" + entry + ": " + e);
		}
	}

	public final int size() {
		return commands.size();
	}

	public final Command get(int i) {
		return (Command) commands.elementAt(i);
	}
}
