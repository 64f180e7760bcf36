package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {

/*** Image loading and unloading system. ***/

//- Constants and variables
private static Hashtable imageCache = null; // Cached images by slot, index and rotation
/**
 * Start of each region in ResourceTable.flags. Image flags are read from region 1.
 */
public static int[] regionOffsets;

//- Populate cache region indices and create hashtable
public static final void initCache () {
    // Retrieve resource offsets
    regionOffsets = new int[ResourceTable.sizes.length];
    // Prefix sums, e.g. sizes {3, 5, 2} give {0, 3, 8}.
    int total = 0;
    for (int i = 0; i < ResourceTable.sizes.length; i ++) {
        regionOffsets[i] = total;
        total += ResourceTable.sizes[i];
    }
    
    // Reset image cache
    imageCache = new Hashtable(100);
    
    // Complete
    return;
}

//- Draw individual elements from images on a spritesheet
public static final void drawImageRegion (Graphics g, Image tiles, int xSrc, int ySrc, int width, int height, int rotation, int xDraw, int yDraw, int drawAnchor) {
    // Draw a transformed region of an image
    g.drawRegion(tiles, xSrc, ySrc, width, height, rotation, xDraw, yDraw, drawAnchor);
    
    // Complete
    return;
}

//- Retrieve images from cache or load dynamic images
public static final Image getImage (int slot, int index) {
    // Send request
    return getImageCached(slot, index, 0x00);
}
public static final Image getImageCached (int slot, int index, int rotation) {
    // Check hashtable for an image entry
    try {
        Image s = null;
        // Flag 0x20 caches per index in the hashtable. Other images go to ResourceCache with
        // variant 0, ignoring index.
        if ((ResourceTable.flags[regionOffsets[1] + (slot & 0x0000FFFF)] & 0x00000020) != 0) {
            // Check cache for specific index and rotation
            Integer key = new Integer(slot | (index << 16) | (rotation << 24));
            s = (Image)imageCache.get(key);
            
            // Find in table or load from resource
            if (s == null) {
                // Load directly or via non-rotated version
                if (rotation == 0) s = ResourceCache.getImage(slot, index);
                else s = getImageCached(slot, index, 0x00);
                
                // Cache image
                if (s != null) imageCache.put(key, s);
            }
        } else s = ResourceCache.getImage(slot, 0x00);
        
        // Return image
        return s;
    } catch (Exception e) {}
    // Any exception, including use before initCache, yields null instead of propagating.
    return null;
}

//- Unloading images
public static final void releaseImage (int slot, int index) {
    // Remove cached image
    removeCachedImage(slot, index, 0x00);
    
    // Complete
    return;
}
/**
 * Builds the same key as getImageCached. Unflagged images unload the whole resource id, whatever
 * the index.
 */
public static final void removeCachedImage (int slot, int index, int rotation) {
    // Unload from ResourceCache or remove from hashtable
    int id = slot & 0x0000FFFF;
    if ((ResourceTable.flags[regionOffsets[1] + id] & 0x00000020) != 0) {
        // Check for cached rotation
        Integer key = new Integer(slot | (index << 16) | (rotation << 24));
        imageCache.remove(key);
    } else unloadResource(1, id);
    
    // Complete
    return;
}

//- Array filling
public static final void fillArray (Object[] buffer, int type, int startIndex, int count) {
    // Forward to ResourceCache
    ResourceCache.fillArray(buffer, type, startIndex, count, false);
    
    // Complete
    return;
}

//- Unloading resources
public static final void unloadResource (int type, int index) {
    // Unload resource from ResourceCache
    ResourceCache.unloadResource(type, index);
    
    // Complete
    return;
}

}
