package game2;

import javax.microedition.rms.RecordStore;

/** Reads and writes record 1 of a store of the running suite, as the game's own code does. */
public class Records {

    public static byte[] read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void write(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
