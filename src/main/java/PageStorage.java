/*
 * Keeps numbered MIDP record stores, and each operation opens the store, does one read or write,
 * then closes it again. openStores and resetStore make sure the stores exist. hasRecords,
 * loadRecord and saveRecord open them without creating them, and turn any record-store failure
 * into false or null instead of an exception.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// RMS record stores named "centi.1p_<index>".
public final class PageStorage {

    /**
     * The store is opened and closed at once only to make sure it exists: a failed open without
     * create is retried once with create, and a failure then is dropped.
     */
    private static void openStore(String name, boolean create) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, create);
            closeStore(store);
        } catch (RecordStoreException e) {
            closeStore(store);
            if (!create) {
                openStore(name, true);
            }
        }
    }

    private static String storeName(int index) {
        return "centi.1p" + "_" + index;
    }

    public static void openStores(int count) {
        // Runs from the highest index down to 0.
        for (int i = count - 1; i >= 0; i--) {
            openStore(storeName(i), false);
        }
    }

    /**
     * Deleting and then recreating the store leaves it empty; the delete fails quietly when no
     * store exists.
     */
    public static void resetStore(int index) {
        String name = storeName(index);
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // Ignore a missing store.
        }
        openStore(name, true);
    }

    public static boolean hasRecords(int index) {
        RecordStore store = null;
        int count = 0;
        try {
            store = RecordStore.openRecordStore(storeName(index), false);
            count = store.getNumRecords();
        } catch (RecordStoreException e) {
            // A missing store means no records.
        }
        closeStore(store);
        return count != 0;
    }

    public static byte[] loadRecord(int index, int recordId) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(storeName(index), false);
            // Returns null when the store or the record is missing; InvalidRecordIDException is a
            // RecordStoreException, so it also ends up here.
            data = store.getRecord(recordId);
        } catch (RecordStoreException e) {
            // A missing store means no data to load.
        }
        closeStore(store);
        return data;
    }

    public static boolean saveRecord(int index, int recordId, byte[] data) {
        boolean saved = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(index), false);
            // A record id that does not exist yet is added instead, and the store assigns the new
            // record's id, which need not equal recordId.
            store.setRecord(recordId, data, 0, data.length);
            saved = true;
        } catch (InvalidRecordIDException e) {
            try {
                store.addRecord(data, 0, data.length);
                saved = true;
            } catch (RecordStoreException ignored) {
                // Keep saved=false when insert fails too.
            }
        } catch (RecordStoreException e) {
            // Ignore store failure.
        }
        closeStore(store);
        return saved;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // Ignore close failure.
            }
        }
    }
}
