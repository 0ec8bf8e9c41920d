import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Score tables kept in a record store, one record per table. Each table holds a fixed number of
 * rows, a name and a value each, ranked by value.
 */
public class HallOfFameRecords {

	private String storeName;
	private int rowCount;
	private boolean higherFirst;
	private String[][] names;
	private int[][] values;

	/**
	 * Opens (creating) the record store and reads the tables saved there. Tables that were never
	 * saved hold rows of emptyName and emptyValue.
	 */
	public HallOfFameRecords(String storeName, String emptyName, int emptyValue, int tableCount, int rowCount, boolean higherFirst) throws Exception {
		this.storeName = storeName;
		this.rowCount = rowCount;
		this.higherFirst = higherFirst;
		names = new String[tableCount][rowCount];
		values = new int[tableCount][rowCount];
		for (int t = 0; t < tableCount; t++) {
			for (int r = 0; r < rowCount; r++) {
				names[t][r] = emptyName;
				values[t][r] = emptyValue;
			}
		}

		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			// Record t + 1 holds table t.
			for (int t = 0; t < tableCount && t < store.getNumRecords(); t++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(t + 1)));
				for (int r = 0; r < rowCount; r++) {
					names[t][r] = in.readUTF();
					values[t][r] = in.readInt();
				}
				in.close();
			}
		} finally {
			store.closeRecordStore();
		}
	}

	public int count() {
		return rowCount;
	}

	public String getName(int table, int row) {
		return names[table][row];
	}

	public int getValue(int table, int row) {
		return values[table][row];
	}

	private boolean better(int value, int than) {
		return higherFirst ? value > than : value < than;
	}

	/**
	 * Whether the value would enter the table: it must beat the last row.
	 */
	public boolean qualifies(int table, int value) {
		return better(value, values[table][rowCount - 1]);
	}

	/**
	 * Puts the row below every row it does not beat and drops the last row.
	 */
	public void addRecord(int table, String name, int value) {
		if (!qualifies(table, value)) {
			return;
		}
		int rank = rowCount - 1;
		while (rank > 0 && better(value, values[table][rank - 1])) {
			names[table][rank] = names[table][rank - 1];
			values[table][rank] = values[table][rank - 1];
			rank--;
		}
		names[table][rank] = name;
		values[table][rank] = value;
	}

	public void save() throws Exception {
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			for (int t = 0; t < names.length; t++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				for (int r = 0; r < rowCount; r++) {
					out.writeUTF(names[t][r]);
					out.writeInt(values[t][r]);
				}
				out.close();
				byte[] data = bytes.toByteArray();
				if (t < store.getNumRecords()) {
					store.setRecord(t + 1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
