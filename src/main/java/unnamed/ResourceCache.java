/*
 * Loads resources from the application jar on demand and keeps them in per-type arrays,
 * resources[type][offset]. Their state bits live in the flat flags array at offsets[type] +
 * offset. start must run first; it builds resources and the offsets prefix sums from
 * ResourceTable. getBytes and getImage call loadResource when a slot is empty; loadResource reads
 * "/offset.ext" and sets the loaded bit, and unloadResource clears both. loadAll preloads the
 * startup resources with progress callbacks to the midlet.
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/*
 * Resource flag bits:
 * 0x02 - file is present in the jar
 * 0x04 - load during startup
 * 0x08 - currently loaded
 * 0x20 - image kept as raw bytes and decoded on request
 */
public final class ResourceCache {

    /**
     * Indexed by type: a resource path is "/" + offset + EXTENSIONS[type], so offset 12 of type 1
     * is "/12.png".
     */
    public static final String[] EXTENSIONS = {
            null,
            ".png",
            ".mid",
            null,
            null,
            ".dat",
            ".plt",
            ".gtf",
            ".mmf",
            ".mp3",
            ".wav",
            ".qcp",
            ".ott",
    };
    /**
     * resources[type] stays null for a type with no resources. An entry holds an Image, or a byte
     * array for raw images and every other type.
     */
    private static Object[][] resources;
    private static int[] counts;
    private static byte[] flags;
    private static int[] offsets;

    /**
     * offsets[i] counts the resources of types 1 to i-1. Counts 3, 0 and 2 for types 1 to 3 give
     * offsets 0, 3 and 3, with a total of 5 in offsets[0]; counts[0] is never read.
     */
    public static final void start(GameMIDletMono2 m) {
        midlet = m;
        appClass = m.getClass();

        counts = ResourceTable.counts;
        flags = ResourceTable.flags;
        resources = new Object[counts.length][];
        offsets = new int[counts.length];
        int off = 0;
        for (int i = 1; i < counts.length; i++) {
            int count = counts[i];
            if (count > 0) {
                resources[i] = new Object[count];
            }

            offsets[i] = off;
            off += count;
        }

        // total number of resources
        offsets[0] = off;
    }

    /**
     * Drops every cached object at once. Because resources becomes null, start has to run again
     * before any lookup.
     */
    public static final void unloadAll() {
        resources = null;
        for (int i = 0; i < flags.length; i++) {
            flags[i] &= ~8;
        }
    }

    private static int progress = 0;

    /**
     * Reports 0 on success, 4 when the record store is full, 3 for other record store errors and 2
     * for any other exception. The full-store catch must stay before its superclass
     * RecordStoreException.
     */
    public static final void loadAllWithReport() {
        int code = 0;
        try {
            code = loadAll();
            midlet.onResourceLoaded(code, null);
        } catch (RecordStoreFullException fe) {
            midlet.onResourceLoaded(4, null);
        } catch (RecordStoreException re) {
            midlet.onResourceLoaded(3, null);
        } catch (Exception e) {
            midlet.onResourceLoaded(2, null);
        }
    }

    /**
     * flat steps through the same positions as offsets[type], so flags[flat + i] belongs to
     * resource i of this type. Entries whose flags are 0 or already loaded only advance progress.
     * Others load when marked both startup and in-jar, then report against the total in
     * offsets[0].
     */
    private static int loadAll() throws IOException, RecordStoreException {
        try {
            int flat = 0;
            for (int type = 1; type < counts.length; type++) {
                int count = counts[type];
                if (count < 1) {
                    continue;
                }

                for (int i = 0; i < count; i++) {
                    waitIfBusy();

                    if (flags[flat + i] != 0 && (flags[flat + i] & 8) == 0) {
                        if ((flags[flat + i] & 4) != 0
                                && (flags[flat + i] & 2) != 0) {
                            loadResource(type, i);
                        }

                        midlet.reportProgress(++progress, offsets[0]);
                        Thread.yield();
                    } else {
                        progress++;
                    }
                }
                flat += count;
            }

            return 0;
        } catch (Throwable s) {
            throw s;
        }
    }

    private static boolean busy = false;
    private static Object lock = new Object();

    /**
     * Polls busy under lock every 100 ms and returns once it is false; an interrupt just leads to
     * the next poll.
     */
    private static void waitIfBusy() {
        boolean skip = false;
        do {
            synchronized (lock) {
                skip = !busy;
            }
            if (!skip) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        } while (!skip);
    }

    /**
     * Fills count slots from consecutive offsets of one type; a given buffer needs at least count
     * slots. With removeOnDone, each entry is uncached right after its reference lands in the
     * array, so the array keeps the bytes while the cache slot empties.
     */
    public static final Object[] fillArray(Object[] buffer,
                                           int type,
                                           int startIndex,
                                           int count,
                                           boolean removeOnDone) {

        Object[] array = buffer;
        if (array == null) {
            array = new Object[count];
        }

        for (int i = 0; i < count; i++) {
            waitIfBusy();

            array[i] = null;
            array[i] = getBytes(type, startIndex);
            if (removeOnDone) {
                unloadResource(type, startIndex);
            }

            startIndex++;

            Thread.yield();

            midlet.reportProgress(i, count);
        }

        return array;
    }

    /**
     * -1 means no image. paletteId 0 decodes the stored bytes unchanged.
     */
    public static final Image getImage(int imageOffset, int paletteId) {
        if (imageOffset == -1) {
            return null;
        }

        if (resources[1][imageOffset] == null) {
            loadResource(1, imageOffset);
        }

        Image img = null;
        // Raw images are cached as bytes and decoded on every call. Other images come back as the
        // cached Image, or null if their load failed.
        if ((flags[offsets[1] + imageOffset] & 0x20) != 0) {
            byte[] bytes = (byte[]) resources[1][imageOffset];
            byte[] gset = null;
            int gsetlen = 0;
            if (paletteId != 0) {
                // temporarily replace the bytes at offset 41 with the palette data
                byte[] tiles = getBytes(6, paletteId);
                gsetlen = tiles.length;
                gset = new byte[gsetlen];
                System.arraycopy(bytes, 41, gset, 0, gsetlen);
                System.arraycopy(tiles, 0, bytes, 41, gsetlen);
            }

            img = Image.createImage(bytes, 0, bytes.length);

            // Restoring matters because the patched array is the cached one; without it, a later
            // call with paletteId 0 would decode the swapped palette.
            if (paletteId != 0) {
                System.arraycopy(gset, 0, bytes, 41, gsetlen);
            }
        } else {
            img = (Image) resources[1][imageOffset];
        }

        return img;
    }

    /**
     * Returns null when the load failed, since loadResource swallows its errors and leaves the
     * slot empty.
     */
    public static final byte[] getBytes(int type, int offset) {
        if (resources[type][offset] == null) {
            loadResource(type, offset);
        }

        return (byte[]) resources[type][offset];
    }

    public static final DataInputStream getDataStream(int type, int offset) {
        InputStream inStream = openStream(type, offset);
        DataInputStream dataStream = new DataInputStream(inStream);

        return dataStream;
    }

    /**
     * An unloaded resource present in the jar is streamed straight from its file without being
     * cached. A loaded resource, or one not in the jar, goes through getBytes.
     */
    public static final InputStream openStream(int type, int offset) {
        InputStream inStream;
        if ((flags[offsets[type] + offset] & 8) == 0
                && (flags[offsets[type] + offset] & 2) != 0) {
            String fileName = "/" + offset + EXTENSIONS[type];
            inStream = appClass.getResourceAsStream(fileName);
        } else {
            byte[] data = getBytes(type, offset);
            inStream = new ByteArrayInputStream(data);
        }

        return inStream;
    }

    /**
     * Bit 8 is set only after the object is stored, so a failed load, including the missing-file
     * IOException, leaves both the slot and the bit clear, and a later call tries again.
     */
    public static final void loadResource(int type, int offset) {
        try {
            int flat = offsets[type];

            if ((flags[flat + offset] & 8) != 0) {
                return; // already loaded
            }

            if ((flags[flat + offset] & 2) == 0) {
                throw new IOException("err res:" + type + "," + offset);
            }

            StringBuffer fp = new StringBuffer(8);
            fp.append("/");
            fp.append(offset);
            fp.append(EXTENSIONS[type]);

            int originalType = type;
            // raw images are stored as bytes instead of decoded images
            if ((flags[flat + offset] & 0x20) != 0) {
                type = 0;
            }

            // Raw images reach the default branch through type 0 but are stored under their real
            // type through originalType.
            switch (type) {
                case 1:
                    resources[1][offset] = Image.createImage(fp.toString());
                    break;
                default:
                    resources[originalType][offset] = readFully(fp.toString());
                    break;
            }

            flags[flat + offset] |= 8;
        } catch (Exception e) {
            // load failures are ignored
        }
    }

    /**
     * Copies the whole resource in 5 KiB chunks until read stops returning bytes.
     */
    public static final byte[] readFully(String filename) throws IOException {
        byte[] buffer = new byte[1024 * 5];

        InputStream inStream = appClass.getResourceAsStream(filename);
        DataInputStream dataStream = new DataInputStream(inStream);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int bytesRead;
        final int bufferLen = buffer.length;
        while ((bytesRead = dataStream.read(buffer, 0, bufferLen)) > 0) {
            out.write(buffer, 0, bytesRead);
        }

        inStream.close();

        return out.toByteArray();
    }

    /**
     * Returns true only when a cached object was dropped; offset -1 and empty slots return false.
     */
    public static final boolean unloadResource(int type, int offset) {
        if (offset == -1) {
            return false;
        }

        if (resources[type][offset] != null) {
            int flat = offsets[type];
            resources[type][offset] = null;
            flags[flat + offset] &= ~8;
            return true;
        }
        return false;
    }

    private static GameMIDletMono2 midlet;
    private static Class appClass;
}
