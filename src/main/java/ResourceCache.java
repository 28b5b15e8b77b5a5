/*
 * Loads game resources by 32-bit id and caches them in two parallel arrays sorted by the id's low
 * 15 bits, which getIndex extracts. Bits 24-28 give a type (0x05000000 a list of further ids,
 * 0x01000000 a UTF string). Bit 0x20000000 places the data inside a bank file chosen by bits
 * 16-23, and bit 0x40000000 keeps release from evicting it. Callers queue ids with addPending;
 * flushPending then expands nested lists, drops duplicates and cached ids, loads the rest and
 * reports weighted progress to GameControl. releasePending later evicts what that flush loaded.
 * Disk reads wait while loading is paused.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceCache {

    /**
     * Bank used when an id's bank field (bits 16-23) is 31.
     */
    private static int defaultBank;

    /**
     * Only the first size entries are live, kept ascending by key under mask 0x7FFF so lookups can
     * binary-search them.
     */
    private static int[] keys = new int[8];
    private static Object[] values = new Object[8];
    private static int size = 0;

    /**
     * Three loading phases: 0 expands the pending list, 1 sorts and filters it, and 2 reads data.
     * Weights 20, 10 and 70 give each phase its share of a total of 100.
     */
    private static int[] targets = new int[3];
    private static int[] progress = new int[3];
    private static int[] weights = new int[]{ 20, 10, 70 };
    private static int[] totals = new int[2];

    /**
     * pending collects queued ids; loaded keeps the ids the last flush read so releasePending can
     * evict them.
     */
    private static int[] pending;
    private static int[] loaded;
    private static int pendingCount = 0;

    private static boolean loadingPaused = false;
    /**
     * Recursion depth of flattenArray; only the outermost call counts progress.
     */
    private static int nestDepth = 0;

    public static void setDefaultBank(int bank) {
        defaultBank = bank;
    }

    private static void resetProgress() {
        for (int i = 0; i < 3; i++) targets[i] = progress[i] = 0;
        addProgress(0, 0);
    }

    private static void setProgress(int phase, int total) {
        targets[phase] = total;
        progress[phase] = 0;
    }

    /**
     * Each phase adds progress/target of its weight, with integer division per phase, and a phase
     * with no target adds nothing; e.g. phase 2 at 7 of 14 with the others empty gives done 35 of
     * total 100. The pair is sent as event -2000000003.
     */
    private static void addProgress(int phase, int delta) {
        progress[phase] += delta;
        int done = 0;
        int total = 0;
        for (int i = 0; i < 3; i++) {
            if (targets[i] > 0)
                done += progress[i] * weights[i] / targets[i];
            total += weights[i];
        }
        totals[0] = done;
        totals[1] = total;
        GameControl.dispatchEvent(null, null, -2000000003, -1, totals);
    }

    /**
     * Marks a phase complete by adding exactly what remains to its target.
     */
    private static void advanceProgress(int phase) {
        addProgress(phase, targets[phase] - progress[phase]);
    }

    public static void release(int id) {
        // Ids flagged 0x40000000 stay cached across releases.
        if ((id & 0x40000000) != 0) return;
        evict(id);
    }

    public static void evict(int id) {
        int type = getTypeMask(id);
        // A list is read (and so cached raw) before removal, so its child ids are at hand for the
        // recursive evictions below.
        if (type == 0x05000000) {
            getIntArray(id);
        }

        int slot = Util.binarySearch(keys, id, 0x7FFF, size);

        if (slot >= 0) {
            Object value = values[slot];
            values[slot] = null;
            // The dead slot's masked key becomes 0x7FFF, so the insertion pass from slot to size
            // moves every later entry one place left and leaves the dead entry last, where size--
            // drops it.
            keys[slot] = 0x7FFFFFFF;
            sortByKey(keys, values, 0x7FFF, slot, size);
            size--;
            resizeCache();

            switch (getTypeMask(id)) {
                case 0x05000000:
                    int[] idArray = (int[]) value;
                    for (int i = 0; i < idArray.length; i++) {
                        evict(idArray[i]);
                    }
                    break;
            }
        }
    }

    private static Object getCached(int id) {
        int slot = Util.binarySearch(keys, id, 0x7FFF, size);
        if (slot >= 0)
            return values[slot];
        return null;
    }

    private static void putCached(int id, Object value) {
        int slot = Util.binarySearch(keys, id, 0x7FFF, size);
        if (slot < 0) {
            // New entries are written at index size and one insertion step moves them into order;
            // e.g. keys 3, 9 plus a new 5 become 3, 5, 9. Because flags are dropped, ids with
            // equal low 15 bits share one entry.
            values[size] = value;
            // only the index bits are kept as the lookup key
            keys[size] = (short)getIndex(id);
            sortByKey(keys, values, 0x7FFF, size, ++size);
            resizeCache();
        } else {
            values[slot] = value;
        }
    }

    private static void resizeCache() {
        int capacity = values.length;
        int halfCapacity = capacity >> 1;

        int newCapacity = capacity;
        // Growing as soon as the cache is full keeps a spare slot for the next putCached, which
        // writes at index size before resizing. The cache halves when under half full but never
        // drops below 8; e.g. capacity 16 with 7 entries becomes 8.
        if (size >= capacity) {
            newCapacity = capacity << 1;
        } else if (size < halfCapacity) {
            newCapacity = halfCapacity;
        }

        if (newCapacity != capacity && newCapacity >= 8) {
            int[] newKeys = new int[newCapacity];
            System.arraycopy(keys, 0, newKeys, 0, size);
            keys = newKeys;

            Object[] newValues = new Object[newCapacity];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
    }

    private static void sortByKey(int[] keys, Object[] values, int keyMask, int start, int end) {
        // Insertion sort over positions start to end-1 that only moves entries left by masked key;
        // entries before start must already be sorted.
        for (int i = start; i < end; ++i) {
            int key = keys[i];
            Object value = values[i];
            int keyMaskedValue = key & keyMask;
            int j;
            for (j = i; j > 0 && (keys[j-1] & keyMask) > keyMaskedValue; --j) {
                keys[j] = keys[j-1];
                values[j] = values[j-1];
            }
            keys[j] = key;
            values[j] = value;
        }
    }

    /**
     * Compacts equal neighbouring ids in place after sorting, e.g. 4, 4, 7 becomes 4, 7. Needs a
     * non-empty array, since the result always holds count+1 entries.
     */
    private static int[] dedupeSorted(int[] data, int mask) {
        Util.quickSort(data, 0, data.length - 1, mask);
        int len = data.length;
        int count = 0;
        for (int i = 1; i < len; i++) {
            if (data[i] != data[count]) {
                data[++count] = data[i];
            }
        }
        int[] result = new int[count + 1];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    /**
     * Zero doubles as a removed marker: cached ids are cleared to 0 and then skipped. Returns the
     * input array itself when nothing is cached and null when everything is.
     */
    private static int[] removeCached(int[] data) {
        int origLen = data.length;
        int remaining = origLen;

        for (int i = 0; i < origLen; i++) {
            if (getCached(data[i]) != null) {
                data[i] = 0;
                remaining--;
            }
        }

        if (remaining == origLen) return data;
        if (remaining == 0) return null;

        int[] result = new int[remaining];
        int j = -1;
        for (int i = 0; i < origLen; i++) {
            if (data[i] != 0) {
                result[++j] = data[i];
            }
        }

        return result;
    }

    public static byte[] getBytes(int id) {
        return loadBytes(id, true);
    }

    /**
     * With useCache false the cache is bypassed. Bank ids come through loadFromBlock, which caches
     * them; other ids are streamed from their resource file in 512-byte reads, and any IOException
     * becomes an unchecked RuntimeException.
     */
    private static byte[] loadBytes(int id, boolean useCache) {
        if (id == 0) return null;

        byte[] result;
        Object cached = useCache ? getCached(id) : null;
        if (cached != null) {
            result = (byte[]) cached;
        } else if ((result = loadFromBlock(id)) == null) {
            waitWhileLoading();
            byte[] buffer = new byte[512];
            InputStream is = openResource(id);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            try {
                int len;
                while ((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                is.close();
                baos.close();
                result = baos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException();
            }
        }

        return result;
    }

    public static InputStream openStream(int id) {
        if (id == 0) return null;

        byte[] result;
        Object cached = getCached(id);
        if (cached != null) {
            result = (byte[]) cached;
        } else {
            result = loadFromBlock(id);
        }

        // Cached or bank bytes are wrapped in a ByteArrayInputStream; other ids are opened
        // directly and not cached here.
        return (result == null) ? openResource(id) : new ByteArrayInputStream(result);
    }

    private static InputStream openResource(int id) {
        waitWhileLoading();
        // Resource names are the lowercase hex of the id's low 15 bits at the root, e.g. index 26
        // opens /1a.
        InputStream result = "/".getClass().getResourceAsStream("/" + Integer.toHexString(getIndex(id)));
        return result;
    }

    // ids with bit 0x20000000 set are stored inside a bank file
    private static byte[] loadFromBlock(int id) {
        if ((id & 0x20000000) != 0) {
            loadBlock(new int[]{id}, 0);
            return (byte[])getCached(id);
        }
        return null;
    }

    /**
     * Stored lists start with an unsigned 16-bit count followed by that many ints. The raw list is
     * cached, while callers always get a flattened copy with nested lists expanded.
     */
    public static int[] getIntArray(int id) {
        if (id == 0) return null;

        Object cached = getCached(id);
        if (cached != null)
            return flattenArray((int[]) cached, 0, ((int[]) cached).length);

        int[] result;
        int leavesCount;
        try {
            DataInputStream dis = new DataInputStream(openStream(id));
            leavesCount = dis.readUnsignedShort();
            result = IntArrayReader.readIntArray(dis, leavesCount);
            dis.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }

        putCached(id, result);
        return flattenArray(result, 0, leavesCount);
    }

    /**
     * Nested list ids are replaced by their flattened contents, placed before the direct entries;
     * e.g. [a, L, b] with L = [c, d] yields [c, d, a, b]. Zero ids are skipped, so zeros in the
     * input leave trailing zero padding. Each direct entry at depth 0 counts one unit of phase-0
     * progress.
     */
    private static int[] flattenArray(int[] data, int start, int end) {
        int id;
        int ext = nestDepth++;

        int newArrayIndex = 0;
        int newLength = end - start;
        int[] newArray = new int[newLength];
        Vector childrenList = new Vector(newLength);
        for (; start < end; start++) {
            switch (getTypeMask(id = data[start])) {
                case 0x05000000:
                    int[] nestedChild = getIntArray(id);
                    childrenList.addElement(nestedChild);
                    newLength += nestedChild.length - 1;
                    id = 0;
                    break;
            }
            newArray[newArrayIndex] = id;
            if (ext == 0) {
                addProgress(0, 1);
            }
            newArrayIndex++;
        }
        childrenList.addElement(newArray);

        int flattenedIndex = 0;
        int[] flattenedArray = new int[newLength];
        for (int i = 0; i < childrenList.size(); i++) {
            int[] data2 = (int[]) childrenList.elementAt(i);
            for (int j = 0; j < data2.length; j++) {
                if (data2[j] != 0) flattenedArray[flattenedIndex++] = data2[j];
            }
        }

        nestDepth--;
        return flattenedArray;
    }

    private static int loadBlock(int[] data, int dataIndex) {
        int originalIndex = dataIndex;
        int dataLen = data.length;
        // The bank comes from bits 16-23 of the first id, with 31 meaning the default bank. Ids
        // from dataIndex on are matched against the bank's chunks in order, so they must be
        // ascending; preloadAll sorts by bank and index for this. The returned index is where the
        // next bank starts.
        int level = (data[dataIndex] & 0xFF0000) >> 16;
        if (level == 31) {
            level = defaultBank;
        }
        DataInputStream dis = new DataInputStream(openResource(level));

        try {
            // Layout: a flags word (0x8000 means chunk indices run consecutively from a base
            // word), a chunk count, then per chunk an index unless consecutive and a start offset,
            // then one end offset. Chunk sizes are differences of neighbouring offsets.
            int header = dis.readUnsignedShort();
            boolean compressed = (header & 0x8000) != 0;
            int numChunks = dis.readUnsignedShort();
            int[] entries = new int[numChunks];
            int[] offsets = new int[numChunks + 1];
            int baseIndex = 0;
            if (compressed)
                baseIndex = dis.readUnsignedShort();
            for (int i = 0; i < numChunks; i++) {
                entries[i] = compressed ? (baseIndex + i) : dis.readUnsignedShort();
                offsets[i] = dis.readInt();
            }
            offsets[numChunks] = dis.readInt();
            // Sizes of unwanted chunks accumulate here and are skipped just before the next wanted
            // chunk is read.
            int extra = 0;
            for (int i = 0; i < numChunks; i++) {
                if (dataIndex >= dataLen) break;

                waitWhileLoading();
                int size = offsets[i + 1] - offsets[i];

                if (entries[i] == getIndex(data[dataIndex])) {
                    if (extra > 0) {
                        dis.skipBytes(extra);
                        extra = 0;
                    }
                    Object obj;
                    // String ids are read with readUTF, which carries its own 2-byte length; other
                    // ids are read as raw bytes of the chunk size.
                    if (getTypeMask(data[dataIndex]) == 0x01000000) {
                        obj = dis.readUTF();
                    } else {
                        byte[] objBuf = new byte[size];
                        dis.readFully(objBuf);
                        obj = objBuf;
                    }
                    putCached(data[dataIndex], obj);
                    dataIndex++;
                    if (dataLen > 1)
                        addProgress(2, 1);
                } else {
                    extra += size;
                }
            }

            dis.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }

        // Throws when not even the first requested id was found in this bank, which also stops
        // preloadAll from looping forever on the same index.
        if (dataIndex == originalIndex) {
            throw new RuntimeException();
        }
        return dataIndex;
    }

    /**
     * Returns the ids it actually had to load, null when all were cached, or the input when it was
     * empty. Phase 1 counts two half-steps, one after sorting and one after filtering.
     */
    private static int[] preloadAll(int[] ids) {
        if (ids.length > 0) {
            setProgress(1, 2);
            int[] sortedIds = dedupeSorted(ids, 0x00FF7FFF);
            addProgress(1, 1);
            int[] uncached = removeCached(sortedIds);
            ids = uncached;
            advanceProgress(1);

            if (uncached != null) {
                setProgress(2, uncached.length);
                int i = 0;
                while (i < uncached.length) {
                    int id = uncached[i];
                    if ((id & 0x20000000) != 0) {
                        i = loadBlock(uncached, i);
                    } else {
                        putCached(id, loadBytes(id, false));
                        i++;
                        addProgress(2, 1);
                    }
                }
                advanceProgress(2);
            }
        }
        return ids;
    }

    /**
     * A miss goes through preloadAll, and only loadBlock produces Strings, so the id must be a
     * string id stored in a bank.
     */
    public static String getString(int id) {
        if (id == 0) return null;

        Object cached = getCached(id);
        if (cached == null) {
            preloadAll(new int[]{id});
            cached = getCached(id);
        }
        return (String)cached;
    }

    /**
     * The first call allocates 8 slots; the array doubles as soon as it fills, so there is always
     * room for the next id.
     */
    public static void addPending(int id) {
        if (id == 0) return;

        if (pending == null) {
            int newSize = Math.max(8, pendingCount >> 1);
            pending = new int[newSize];
            pendingCount = 0;
        }

        pending[pendingCount++] = id;

        int pendingCapacity = pending.length;
        if (pendingCount >= pendingCapacity) {
            int[] newPending = new int[pendingCapacity << 1];
            System.arraycopy(pending, 0, newPending, 0, pendingCapacity);
            pending = newPending;
        }
    }

    /**
     * Progress is reset even when nothing was ever queued. Afterwards the queue is emptied by
     * count while its array is kept for reuse.
     */
    public static void flushPending() {
        resetProgress();
        if (pending == null) return;
        setProgress(0, pendingCount);
        int[] flatten = flattenArray(pending, 0, pendingCount);
        advanceProgress(0);
        pendingCount = 0;
        loaded = preloadAll(flatten);
    }

    public static void releasePending() {
        if (loaded != null) {
            // Releases in reverse load order; ids flagged 0x40000000 stay cached.
            for (int i = loaded.length - 1; i >= 0; i--) {
                release(loaded[i]);
            }
            loaded = null;
        }
    }

    /**
     * Blocks the calling thread in 500 ms sleeps until the paused flag is cleared, ignoring
     * interrupts.
     */
    private static void waitWhileLoading() {
        while (loadingPaused) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void setLoadingPaused(boolean pausedValue) {
        loadingPaused = pausedValue;
    }

    /**
     * Bits 24-28 hold the resource type.
     */
    public static int getTypeMask(int id) {
        return id & 0x1F000000;
    }

    public static int getIndex(int id) {
        return id & 0x7FFF;
    }
}
