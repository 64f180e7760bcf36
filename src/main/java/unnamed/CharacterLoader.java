/*
 * Builds a character's animation data from indexed resource streams. loadIndex must run first; it
 * fills the static entries table, where each character's row holds one packed tile-number range
 * per image part. loadExamples then reads three streams in turn: a tile table, a table of
 * multi-tile frames that index it, and animation groups that index those frames. It measures each
 * tile's image along the way. The resulting TileGrid arrays are what AnimatedSprite.setSource and
 * paint consume, with image ids offset by 132 on both sides.
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class CharacterLoader
{
    /**
     * One row per character; each int packs a part's first tile number in its high 16 bits and its
     * last tile number in the low 16 bits.
     */
    public static int[][] entries;
    
    /**
     * Format is a short row count, then for each row a length byte followed by that many ints. On
     * an IOException the table may be left partly filled, and the debug state is entered only when
     * debugging is enabled.
     */
    public static final void loadIndex(final InputStream is) {
        final DataInputStream stream = new DataInputStream(is);
        try {
            final short count = stream.readShort();
            CharacterLoader.entries = new int[count][];
            for (int i = 0; i < count; ++i) {
                final byte len = stream.readByte();
                final int[] row = CharacterLoader.entries[i] = new int[len];
                for (int j = 0; j < len; ++j) {
                    row[j] = stream.readInt();
                }
            }
            stream.close();
        }
        catch (IOException e) {
            if (GameMIDletMono2.enableDebug) {
                GameMIDletMono2.debugMessage = "SG_Home.loadCharacterDescriptions()\n" + e.toString() + "\n" + e.getMessage();
                GameStateManager.setState(2);
            }
        }
    }
    
    /**
     * Returns null if a failure comes before the group array is allocated, or an array with null
     * later slots if it comes while groups are read.
     */
    public static final TileGrid[] loadExamples(final int characterIndex) {
        TileGrid[] groups = null;
        final int partCount = CharacterLoader.entries[characterIndex].length;
        try {
            // A character's three streams sit nine ids apart; for character 3 they are 5, 14 and
            // 23.
            final int tileNumStreamId = 2 + characterIndex;
            final int tileStreamId = tileNumStreamId + 9;
            final int animStreamId = tileStreamId + 9;
            DataInputStream stream = new DataInputStream(ResourceCache.getDataStream(5, tileNumStreamId));
            // The first stream gives a tile count, then each tile's number and base render option.
            // Part index and size are filled in per part below.
            final short tileCount = stream.readShort();
            final short[] tileNumbers = new short[tileCount];
            final byte[] baseOptions = new byte[tileCount];
            final byte[] entryIndices = new byte[tileCount];
            final short[] tileHeights = new short[tileCount];
            final short[] tileWidths = new short[tileCount];
            for (int i = 0; i < tileCount; ++i) {
                tileNumbers[i] = stream.readShort();
                baseOptions[i] = stream.readByte();
            }
            stream.close();
            for (int j = 0; j < partCount; ++j) {
                // For example 0x00050009 gives tiles 5 to 9, so five ids starting at 137 are
                // prepared.
                final int packedRange = CharacterLoader.entries[characterIndex][j];
                final int numStart = packedRange >>> 16;
                final int numEnd = packedRange & 0xFFFF;
                ImageLoader.fillArray(null, 1, 132 + numStart, numEnd + 1 - numStart);
                for (int k = 0; k < tileCount; ++k) {
                    final short num = tileNumbers[k];
                    if (num >= numStart && num <= numEnd) {
                        // Tiles outside every range keep part index 0 and size 0.
                        entryIndices[k] = (byte)j;
                        tileHeights[k] = 0;
                        tileWidths[k] = 0;
                        // Size comes from the option-0 image, and a null image leaves it 0. Option
                        // 2 is requested too, the option AnimatedSprite.paint swaps with 0 for a
                        // negative direction.
                        final Image img = ImageLoader.getImageCached(132 + num, 0, 0);
                        if (img != null) {
                            tileWidths[k] = (short)img.getWidth();
                            tileHeights[k] = (short)img.getHeight();
                        }
                        ImageLoader.getImageCached(132 + num, 0, 2);
                    }
                }
                // Each part's range is finished, unloaded and followed by gc before the next part
                // starts.
                for (int l = numStart; l <= numEnd; ++l) {
                    ImageLoader.unloadResource(1, 132 + l);
                }
                System.gc();
            }
            // The second stream gives, for each frame, a tile count byte, then for each tile a
            // short index into the first table plus X and Y offsets. Each entry copies that tile's
            // number, size, option and part index.
            stream = new DataInputStream(ResourceCache.getDataStream(5, tileStreamId));
            final short tileCount2 = stream.readShort();
            final short[][] animTiles = new short[tileCount2][];
            final byte[][] opts = new byte[tileCount2][];
            final byte[][] entries = new byte[tileCount2][];
            final short[][] widths = new short[tileCount2][];
            final short[][] heights = new short[tileCount2][];
            final short[][] offsetsX = new short[tileCount2][];
            final short[][] offsetsY = new short[tileCount2][];
            for (int m = 0; m < tileCount2; ++m) {
                final byte num2 = stream.readByte();
                animTiles[m] = new short[num2];
                opts[m] = new byte[num2];
                entries[m] = new byte[num2];
                widths[m] = new short[num2];
                heights[m] = new short[num2];
                offsetsX[m] = new short[num2];
                offsetsY[m] = new short[num2];
                for (int n = 0; n < num2; ++n) {
                    final short tileIndex = stream.readShort();
                    animTiles[m][n] = tileNumbers[tileIndex];
                    widths[m][n] = tileWidths[tileIndex];
                    heights[m][n] = tileHeights[tileIndex];
                    opts[m][n] = baseOptions[tileIndex];
                    entries[m][n] = entryIndices[tileIndex];
                    offsetsX[m][n] = stream.readShort();
                    offsetsY[m][n] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
            // The third stream gives a group count, then for each group a frame count, and for
            // each frame a short index into the frame table plus a short kept in indices, which
            // AnimatedSprite.setSource hands to its cursor. Frames are shared by reference, so
            // groups that use the same frame index share its arrays.
            stream = new DataInputStream(ResourceCache.getDataStream(5, animStreamId));
            groups = new TileGrid[stream.readShort()];
            for (int groupI = 0; groupI < groups.length; ++groupI) {
                final TileGrid group = groups[groupI] = new TileGrid();
                final short frameCount = stream.readShort();
                group.tiles = new short[frameCount][];
                group.flags = new byte[frameCount][];
                group.attributes = new byte[frameCount][];
                group.tileWidths = new short[frameCount][];
                group.tileHeights = new short[frameCount][];
                group.offsetsX = new short[frameCount][];
                group.offsetsY = new short[frameCount][];
                group.indices = new int[frameCount];
                for (int frmI = 0; frmI < frameCount; ++frmI) {
                    final short tileIndex2 = stream.readShort();
                    group.tiles[frmI] = animTiles[tileIndex2];
                    group.flags[frmI] = opts[tileIndex2];
                    group.attributes[frmI] = entries[tileIndex2];
                    group.tileWidths[frmI] = widths[tileIndex2];
                    group.tileHeights[frmI] = heights[tileIndex2];
                    group.offsetsX[frmI] = offsetsX[tileIndex2];
                    group.offsetsY[frmI] = offsetsY[tileIndex2];
                    group.indices[frmI] = stream.readShort();
                }
            }
            stream.close();
        }
        catch (Throwable e) {
            if (GameMIDletMono2.enableDebug) {
                GameMIDletMono2.debugMessage = "SG_Home.loadCharacterExample()\n" + e.toString() + "\n" + e.getMessage();
                GameStateManager.setState(2);
            }
        }
        return groups;
    }
}
