import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Values kept in the record store across launches, one record store for each
 * key.
 */
public final class Preferences {

    /**
     * Test if a value is stored under a key.
     *
     * @param key the key.
     * @return true if a value is stored, false otherwise.
     */
    public static boolean has(final String key) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the value stored under a key.
     *
     * @param key the key.
     * @return the stored bytes, or null if none can be read.
     */
    public static byte[] get(final String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            System.out.println("Unable to read " + key);
            return null;
        }
    }

    /**
     * Store a value under a key, replacing any value stored before.
     *
     * @param value the value, an int or a long.
     * @param key the key.
     */
    public static void put(final long value, final String key) {
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) (value >>> (56 - 8 * i));
        }
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("Unable to save " + key);
        }
    }

    /**
     * Decode a stored long.
     *
     * @param data the stored bytes.
     * @return the value.
     */
    public static long decodeLong(final byte[] data) {
        long value = 0;
        for (int i = 0; i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * Decode a stored int.
     *
     * @param data the stored bytes.
     * @return the value.
     */
    public static int decodeInt(final byte[] data) {
        return (int) decodeLong(data);
    }
}
