package com.obvilio.util;

import javax.microedition.rms.RecordStore;

/**
 * One record store by name with record ids 1..records. Storage failures are ignored.
 */
public final class RecordFile {
	private final String name;
	private final int records;

	public RecordFile(String name, int records) {
		this.name = name;
		this.records = records;
	}

	public final void write(byte[] data, int recordId) {
		if (recordId < 1 || recordId > records) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			// Empty records fill the ids up to recordId.
			while (rs.getNextRecordID() <= recordId) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(recordId, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	/** The record's bytes; null when the store, the record or its data is absent. */
	public final byte[] read(int recordId) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs.getRecord(recordId);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
