package com.obvilio.story;

/**
 * One story command: its name, integer arguments and string arguments.
 */
public final class Command {
	private String name;
	private int[] ints;
	private String[] strings;

	Command(String name, int[] ints, String[] strings) {
		this.name = name;
		this.ints = ints;
		this.strings = strings;
	}

	public final String getName() {
		return name;
	}

	public final int[] getInts() {
		return ints;
	}

	public final String[] getStrings() {
		return strings;
	}
}
