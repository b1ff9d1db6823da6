/*
 * Keeps an in-memory copy of the save record and maps Sprite.hero and GameStage.mLevel onto fixed
 * big-endian byte offsets. open must run first: it sets the static current that exists reads, and
 * it seeds the buffer from record 1. Offsets that save never writes, such as 149, therefore keep
 * their stored value. Both save and set write the whole buffer back as record 1. load copies the
 * record in, pushes each field into the hero and then recomputes the stats.
 */
package com.obvilio.util;

import com.obvilio.battle.GameStage;
import com.obvilio.battle.GeneralEntry;
import com.obvilio.battle.Sprite;
import com.obvilio.battle.Unit;
import com.obvilio.common.Resources;

/**
 * The saved game in record 1 of one record store, big-endian: 0 saved flag, 1 level id, 2 hero
 * level, 3..4 hp, 5..8 exp, 9..12 gold, 13..24 stats (2 bytes each), 25 stat points, 26 skill + 1,
 * 27 guard count, 28..39 guards + 1, 40..99 fifteen items (kind + 1 or 0 when empty, three
 * attribute bytes), 100..103 expBase, 104..107 expNext, 149 sound flag.
 */
public final class SaveData {
	private static SaveData current;
	private RecordFile file;
	private byte[] data;

	public static SaveData open(String name, int size) {
		SaveData s = new SaveData();
		s.file = new RecordFile(name, 1);
		s.data = new byte[size];
		byte[] stored = s.file.read(1);
		if (stored != null) {
			// A shorter stored record leaves the rest of the buffer zero, and a longer one is cut
			// to size.
			System.arraycopy(stored, 0, s.data, 0, Math.min(stored.length, size));
		}
		return current = s;
	}

	public static boolean exists() {
		byte[] stored = current == null ? null : current.file.read(1);
		// The record is read again rather than the buffer, so the answer follows the last write.
		// It is false before any open.
		return stored != null && stored.length > 0 && stored[0] == 1;
	}

	/**
	 * Changes one field and writes the whole buffer at once, keeping the other bytes as they are.
	 */
	public final void set(int offset, int len, int value) {
		put(offset, len, value);
		file.write(data, 1);
	}

	public final void save() {
		Unit h = Sprite.hero;
		put(0, 1, 1);
		put(1, 1, GameStage.mLevel);
		put(2, 1, h.level);
		put(3, 2, h.hp);
		put(5, 4, h.exp);
		put(9, 4, h.gold[0]);
		for (int i = 0; i < 6; i++) {
			put(13 + 2 * i, 2, h.stats[i]);
		}
		put(25, 1, h.statPoints);
		put(26, 1, h.skill + 1);
		put(27, 1, h.guardTotal);
		for (int i = 0; i < 12; i++) {
			// Each guard is stored as guard + 1, so -1 becomes the byte 0 and 7 becomes 8. load
			// subtracts the 1 back.
			put(28 + i, 1, h.guards[i] + 1);
		}
		for (int i = 0; i < 15; i++) {
			GeneralEntry e = h.items[i];
			// An item that is not owned stores kind byte 0, but its three attribute bytes are
			// still written.
			put(40 + 4 * i, 1, e.owned ? e.kind + 1 : 0);
			for (int j = 0; j < 3; j++) {
				data[41 + 4 * i + j] = e.attributes[j];
			}
		}
		put(100, 4, h.expBase);
		put(104, 4, h.expNext);
		file.write(data, 1);
	}

	/** Does nothing when no game is saved. */
	public final void load() {
		byte[] stored = file.read(1);
		if (stored == null || stored.length == 0 || stored[0] != 1) {
			return;
		}
		// The copy must come before the get calls, because get reads only the buffer.
		System.arraycopy(stored, 0, data, 0, Math.min(stored.length, data.length));
		Unit h = Sprite.hero;
		GameStage.mLevel = get(1, 1);
		h.level = get(2, 1);
		h.hp = get(3, 2);
		h.exp = get(5, 4);
		h.gold[0] = get(9, 4);
		for (int i = 0; i < 6; i++) {
			h.stats[i] = get(13 + 2 * i, 2);
		}
		h.statPoints = get(25, 1);
		// A stored skill byte of 0 turns back into -1.
		h.skill = get(26, 1) - 1;
		h.guardTotal = get(27, 1);
		for (int i = 0; i < 12; i++) {
			h.guards[i] = get(28 + i, 1) - 1;
		}
		for (int i = 0; i < 15; i++) {
			GeneralEntry e = h.items[i];
			int kind = get(40 + 4 * i, 1);
			e.owned = kind > 0;
			e.kind = kind > 0 ? kind - 1 : 0;
			for (int j = 0; j < 3; j++) {
				e.attributes[j] = data[41 + 4 * i + j];
			}
		}
		h.expBase = get(100, 4);
		h.expNext = get(104, 4);
		// rankName changes only when stats[5] indexes rankNames. Otherwise the old name stays.
		if (h.stats[5] < GameStage.rankNames.length) {
			h.rankName = GameStage.rankNames[h.stats[5]];
		}
		h.updateStats(false);
	}

	private void put(int offset, int len, int value) {
		// Writes big-endian and keeps only the low len bytes. For example, 70000 in 4 bytes gives
		// 00 01 11 70, while a 2-byte field loses anything above 65535.
		for (int i = len - 1; i >= 0; i--) {
			data[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	private int get(int offset, int len) {
		return Resources.readInt(data, offset, len);
	}
}
