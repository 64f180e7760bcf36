package unnamed;

/**
 * Resource directory: the number of ids per type (indexed like ResourceCache.EXTENSIONS) and one
 * flag byte per resource, in flat type order.
 */
public final class ResourceTable {
    public static final int[] counts = {0, 141, 18, 0, 0, 29, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] sizes = counts;
    public static final byte[] flags = new byte[141 + 18 + 29];

    static {
        for (int i = 2; i < 141; i++) {
            flags[i] = 0x02;
        }
        flags[73] = 0;
        flags[100] = 0;
        flags[105] = 0;
        for (int i = 132; i < 141; i++) {
            flags[i] = 0x22;
        }
        for (int i = 1; i < 29; i++) {
            flags[141 + 18 + i] = 0x02;
        }
    }
}
