/*
 * Holds a fixed table of 40 shorts, some of them -1, and nothing else.
 */
package unnamed;

public final class OffsetTable {
   public static  short[] offsets = new short[]{-1, 2182, -1, 2214, -1, 3034, 2316, -1, 2376, 2355,
         -1, 2766, 2666, 2429, 2524, 2990, 2859, -1, 3006, 3159,
         -1, 2903, -1, 2801, 3262, 3139, 2772, 2743, 2874, 2648, -1, 2741, 2688,
         -1, 2560, 2490, -1, 2238, -1, 2689};

	public OffsetTable() {
	}
}
