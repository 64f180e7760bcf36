package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite animation based on a TileGrid that holds image tile data.
 * Provides methods for configuring source data and playback.
 */
public final class AnimatedSprite
{
    /**
     * Playback position; segmentIndex picks the frame paint draws.
     */
    public SegmentCursor cursor = new SegmentCursor(null, 1, true);
    public int direction;
    public TileGrid source;
    
    /**
     * Configures the sprite with a tile source and playback parameters.
     */
    public final void setSource(final TileGrid src, final int orientation, final boolean flipHorizontal) {
        cursor.setSegments(src.indices, 1, flipHorizontal);
        source = src;
        direction = orientation;
    }
    
    /**
     * Paints the sprite at the specified location.
     */
    public final void paint(final Graphics g, final int x, final int y) {
        final int segIdx = cursor.segmentIndex;
        for (int tileIdx = 0, tileCount = source.flags[segIdx].length; tileIdx < tileCount; ++tileIdx) {
            
            // Calculate horizontal offset based on direction
            int offsetX;
            // Facing 1 adds the x offset as is. Otherwise the tile is mirrored about x: offset 3
            // with width 10 lands at -12.
            if (direction == 1) {
                offsetX = source.offsetsX[segIdx][tileIdx];
            }
            else {
                offsetX = -(source.offsetsX[segIdx][tileIdx] + source.tileWidths[segIdx][tileIdx] - 1);
            }
            
            // Get Y offset from tile data
            final short offsetY = source.offsetsY[segIdx][tileIdx];
            
            // Calculate final screen coordinates
            final int screenX = x + offsetX;
            final int screenY = y + offsetY;
            
            // Tiles whose attributes entry is 0 are not drawn.
            if (source.attributes[segIdx][tileIdx] != 0) {
                
                // Determine render options based on direction and base option
                byte renderOption = source.flags[segIdx][tileIdx];
                // Only negative directions swap transforms 0 and 2, the two variants
                // CharacterLoader caches.
                if (direction < 0) {
                    if (renderOption == 0) {
                        renderOption = 2;
                    }
                    else if (renderOption == 2) {
                        renderOption = 0;
                    }
                }
                
                // Emit tile geometry with determined transformation
                ImageLoader.drawImageRegion(g,
                    ImageLoader.getImageCached(132 + source.tiles[segIdx][tileIdx], 0, renderOption),
                    0, 0,
                    source.tileWidths[segIdx][tileIdx],
                    source.tileHeights[segIdx][tileIdx],
                    renderOption,
                    screenX, screenY,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Advances the sprite to the specified frame index.
     */
    public final void setIndex(final int idx) {
        cursor.advance(idx);
    }
}
