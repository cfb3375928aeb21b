/*
 * Keeps the monster tables and moves a saved game in and out of one record in a record store named
 * "save". A save starts with beginWrite, which makes a fresh in-memory buffer; the caller then
 * writes ints and bytes, and endWrite stores the buffer and closes the store. A load mirrors this:
 * beginRead pulls the whole record into an input stream, and the reads must follow the same order
 * and widths as the writes. The buffer and streams are shared between these calls, and each new
 * beginWrite or beginRead replaces them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

// The tables and the saved game: one RecordStore record, written and read field by field.
public final class GameData {
    public MonsterDb monsterDb;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    private DataInputStream in;

    public GameData(MonsterDb monsterDb) {
        this.monsterDb = monsterDb;
    }

    /** Opens the save for writing; the fields follow, then endWrite. */
    public final RecordStore beginWrite() throws Exception {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        return RecordStore.openRecordStore("save", true);
    }

    public final void endWrite(RecordStore store) throws Exception {
        byte[] data = buffer.toByteArray();
        // The first save adds the record; later saves overwrite record 1, because record stores
        // number their records from 1.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Opens the save for reading, or returns null when there is none. */
    public final RecordStore beginRead() throws Exception {
        // Opening with create set makes an empty store on the first run, so a missing save shows
        // up as zero records instead of an exception.
        RecordStore store = RecordStore.openRecordStore("save", true);
        if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return null;
        }
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        return store;
    }

    public final void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
        }
    }

    public final int readInt() {
        try {
            // A read past the end of the record, for example from a shorter save, gives 0 instead
            // of throwing.
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public final void writeByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
        }
    }

    public final byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public final void writeBytes(byte[] values, int length) {
        for (int i = 0; i < length; i++) {
            writeByte(values[i]);
        }
    }

    public final void readBytes(byte[] values, int length) {
        for (int i = 0; i < length; i++) {
            values[i] = readByte();
        }
    }

    public final void writeInts(int[] values, int length) {
        for (int i = 0; i < length; i++) {
            writeInt(values[i]);
        }
    }

    public final void readInts(int[] values, int length) {
        for (int i = 0; i < length; i++) {
            values[i] = readInt();
        }
    }
}
