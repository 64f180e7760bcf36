package unnamed;

public final class TileGrid {
	public short[][] tiles;
	
	public byte[][] flags;
	
	public byte[][] attributes;
	
	public short[][] tileWidths;
	
	public short[][] tileHeights;
	
	public short[][] offsetsX;
	
	public short[][] offsetsY;
	
	public int[] indices;
	
	// Releases the cached images (variants 0 and 2) of every tile; tile ids are offset by 132.
	public final void releaseImages() {
		short[] arrs;
		for (int i = this.tiles.length - 1; i > -1; i--) {
			for (int j = (arrs = this.tiles[i]).length - 1; j > -1; j--) {
				// A tile id used several times is released once per occurrence; empty rows or an
				// empty grid release nothing.
				short tile = arrs[j];
				ImageLoader.removeCachedImage(132 + tile, 0, 0);
				ImageLoader.removeCachedImage(132 + tile, 0, 2);
			}
		}
	}
}
