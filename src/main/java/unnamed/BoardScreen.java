package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board screen: a ring of 40 tiles placed on an 11x11 cursor grid. The board area fills the bottom
 * panelHeight rows and the info panel takes the rows above it.
 */
public final class BoardScreen {

/*** Board and item targeting screen. ***/

//- Constants and variables
// Selection state
public static byte cursorIndex = 1; // 0 = info panel, 1 = board
/**
 * cursorCol and cursorRow run 0..10. Only cells on the outer ring map to a tile.
 */
public static byte cursorCol = 0;
public static byte cursorRow = 0;
/**
 * Pixel shift of the board centre. setCursor clamps it so the cursor tile stays visible.
 */
public static int scrollX = 0;
public static int scrollY = 0;
public static byte selectedIndex;

// Board area and layout output
public static int panelHeight = 0;
/**
 * Output of computeLayout. Every call overwrites these, so read them straight after the call.
 */
public static int offsetX;
public static int offsetY;

//- Cursor functions
public static final byte cursorTile () {
	// Get board tile pointed at by cursor
	int tile = -1;
	// Only border cells give a tile and interior cells give -1. For example, (row 0, col 3) gives
	// 3, (row 10, col 3) gives 27, (row 4, col 10) gives 14 and (row 4, col 0) gives 36.
	if (cursorRow == 0) tile = cursorCol;
	else if (cursorRow == 10) tile = 30 - cursorCol;
	else if (cursorCol == 10) tile = 10 + cursorRow;
	else if (cursorCol == 0) tile = 40 - cursorRow;
	return (byte)tile;
}
/**
 * Sets panelHeight to the screen height minus the tallest info image minus 4 px. This must happen
 * before setCursor, which clamps scrollY against panelHeight.
 */
public static final void resetLayout (byte index) {
	// Switch to board cursor
	cursorIndex = 1;
	
	// Reset panel
		panelHeight = 0;
		
		// Height of default info image
		panelHeight = ImageLoader.getImage(115, 0).getHeight();
		
		// Tallest entity image
		for (byte i = 0; i < GameState.playerCountField; i ++) {
			// These are the same image ids paint shows in the info panel.
			int h = ImageLoader.getImage(116 + Battle.getStat(i, 26), 0x00).getHeight();
			if (h > panelHeight) panelHeight = h;
		}
		panelHeight = GameCanvas.height - panelHeight - 4;
	
	// Move cursor
	setCursor(index);
	
	// Complete
	return;
}
/**
 * Inverse of cursorTile for tiles 0..39. For example, 35 splits into side 3, step 5, giving row 5,
 * col 0. A side outside 0..3 leaves the cursor at (0, 0).
 */
public static final void setCursor (byte index) {
	// Update cursor position
	cursorRow = 0; cursorCol = 0;
	int side = index / 10; index -= side * 10;
	switch (side) {
		case 0:
			// Bottom
			cursorCol = index;
			break;
		case 1:
			// Left
			cursorCol = 10;
			cursorRow = index;
			break;
		case 2:
			// Top
			cursorCol = (byte)(10 - index);
			cursorRow = 10;
			break;
		case 3:
			// Right
			cursorRow = (byte)(10 - index);
			break;
	}
	
	// Set image scroll amount
	int x = GameCanvas.width >> 1;
	int y = panelHeight >> 1;
	byte tile = cursorTile();
	computeLayout(tile, -1);
	// computeLayout gives offsets from the board centre. Adding half the width and half the board
	// height turns them into board-area coordinates for the clamp.
	offsetX += x; offsetY += y;
	
	// Update image scroll
	if (scrollX + offsetX + 18 > GameCanvas.width) scrollX = GameCanvas.width - offsetX - 18;
	if (scrollX + offsetX - 18 < 0) scrollX = -offsetX + 18;
	if (scrollY + offsetY + 18 > panelHeight) scrollY = panelHeight - offsetY - 18;
	if (scrollY + offsetY - 18 < 0) scrollY = -offsetY + 18;
	
	// Update selection
	selectedIndex = (byte)BuildingData.readSlot(tile, 2);
	
	// Complete
	return;
}

//- Handle input
public static final int handleInput (int index, int keys, int released) {
	// Check key input
	int arrowDir = 0;
	if ((keys & KeyInput.actionMasks[0]) != 0) arrowDir = 1;
	else if ((keys & KeyInput.actionMasks[1]) != 0) arrowDir = -1;
	int vertDir = 0;
	if ((keys & KeyInput.actionMasks[2]) != 0) vertDir = 1;
	else if ((keys & KeyInput.actionMasks[3]) != 0) vertDir = -1;
	boolean act = (keys & KeyInput.actionMasks[4]) != 0;
	
	// Process selection
	index = -1;
	// Returns -1 when no key was handled, 44 when a key was used, 40 + slot to pick an entity, or
	// a tile 0..39 to enter that tile.
	switch (cursorIndex) {
		case 0:
			index = 44;
			if (act) {
				// Select entity on tile
				if (selectedIndex > -1) index = 40 + selectedIndex;
			} else if (arrowDir != 0) {
				// Switch to board cursor
				cursorIndex = 1;
				
				// Select outer side
				cursorRow = 0;
				// Leaving the panel keeps the column. A positive arrow picks row 0 and a negative
				// one picks row 10.
				if (arrowDir < 0) cursorRow = 10;
				selectedIndex = (byte)BuildingData.readSlot(cursorTile(), 2);
				setCursor(cursorTile());
			} else if (vertDir != 0) {
				// Cycle through active entities (-1 = none)
				do {
					// Example with slotCount 4, selection -1 and vertDir 1: (0 + 5 - 1) % 5 - 1 =
					// 3. Adding slotCount + 1 keeps the operand non-negative. The loop always ends
					// because -1 is never skipped.
					selectedIndex = (byte)((selectedIndex + 1 + (GameState.playerCountField + 1) - vertDir) % (GameState.playerCountField + 1) - 1);
				} while (selectedIndex > -1 && Battle.getStat(selectedIndex, 1) == 0x02);
			} else index = -1;
			
			// Complete
			break;
		case 1:
			index = 44;
			
			// Enter activity
			if (act) {
				byte tile = cursorTile();
				byte category = BuildingData.categoryOf(tile);
				// Only categories 5, 2 and 4 return the tile. Acting on any other tile still
				// returns 44.
				if (category == 0x05 || category == 0x02 || category == 0x04) index = 0 + tile;
			} else if (arrowDir != 0) {
				// Deselect or increment outer section
				if ((cursorRow == 0 && arrowDir < 0) || (cursorRow == 10 && arrowDir > 0)) cursorIndex = 0;
				else {
					// Invert or increment outer section selection
					if (cursorCol == 0 || cursorCol == 10) cursorRow = (byte)((cursorRow + 11 + arrowDir) % 11);
					else cursorRow = (byte)(10 - cursorRow);
					// On side columns the row steps by one. Elsewhere the row flips between 0 and
					// 10. A negative arrow on row 0, or a positive one on row 10, moved focus to
					// the info panel instead.
					setCursor(cursorTile());
				}
			} else if (vertDir != 0) {
				// Invert or increment outer section selection
				if (cursorRow == 0 || cursorRow == 10) cursorCol = (byte)((cursorCol + 11 + vertDir) % 11);
				else cursorCol = (byte)(10 - cursorCol);
				// On rows 0 and 10 the column wraps, 10 to 0 and 0 to 10. On side columns it flips
				// between 0 and 10.
				setCursor(cursorTile());
			} else index = -1;
			
			// Automatically select board item
			if (index < 0) selectedIndex = (byte)BuildingData.readSlot(cursorTile(), 2);
			
			// Complete
			break;
	}
	
	// Complete
	return index;
}

//- Layout
public static final void computeLayout (int index, int progress) {
	// Computes the board coordinates of a track position into offsetX/offsetY
	int x = offsetX; int y = offsetY;
	// Example: tile 3 has step 3, so offset = 15 + 2*12 + 1 = 40, giving (24, 64). Corners sit at
	// -63 or 64. A side outside 0..3 keeps the previous offsetX/offsetY.
	int side = index / 10; int step = index - side * 10;
	int offset = 0;
	if (step > 0) {
		offset = 15 + (step - 1) * 12;
		if (side < 2) offset ++;
	}
	switch (side) {
		case 0:
			// Bottom
			x = 64 - offset;
			y = 64;
			break;
		case 1:
			// Left
			x = -63;
			y = 64 - offset;
			break;
		case 2:
			// Top
			x = -63 + offset;
			y = -63;
			break;
		case 3:
			// Right
			x = 64;
			y = -63 + offset;
			break;
	}
	
	// Offset by slot across the track
	if (progress > -1) {
		// Slots 0..3 give -5, -2, 2 and 5 under integer division. Corner tiles match two ranges
		// and shift on both axes.
		int d_ = -5 + progress * 18 / 5; // Change in position along one axis
		if (index >= 0 && index <= 10) y += d_;
		if (index >= 10 && index <= 20) x -= d_;
		if (index >= 20 && index <= 30) y -= d_;
		if (index >= 30 || index == 0) x += d_;
	}
	
	// Store new coordinates
	offsetX = x; offsetY = y;
	return;
}
/**
 * Only index 0x01 remaps. Other indexes, such as the 0x06 calls, return element unchanged.
 */
public static final int remapGlyph (int index, int element, int degree) {
	// Map a tile element to its image id, accounting for board side
	switch (index) {
		case 0x01:
			if (element >= 0x49 && element <= 0x4C) element = 0x5B + (element - 0x49);
			
			else if (element >= 0x55 && element <= 0x58) element = 0x6F + (element - 0x55);
			
			else if (element == 0x54) element = 0x6C;
			
			else {
				// Side-specific image set
				int base = (0x5F + (degree * 4));
				
				if (element >= 0x51 && element <= 0x53) element = 0x4E + (element - 0x51);
				
				// Example with degree 2 and element 0x51: it first becomes 0x4E, then 0x5F + 8 + 1
				// = 0x68.
				element = base + (element - 0x4D);
			}
			
			// Complete
			break;
	}
	return element;
}
public static final void resetBoard () {
	// Load game tile images
	updateTiles(true);
	
	// Complete
	return;
}
/**
 * Must derive the same image id and variant as paint, so that releasing frees exactly what paint
 * loaded.
 */
public static final void updateTiles (boolean draw) {
	// Load or release board tile images
	for (byte i = 0; i < 40; i ++) {
		// Primary tile cell
		int index = GameTables.getCell(i, 0x03);
		
		// Modify based on orientation
		int degree = i / 10;
		
		// A negative cell 3 or 0x50 (80 in paint) switches to cells 0 and 2.
		if (index <= -1 || index == 0x50) {
			// Fallback cells
			int offset = GameTables.getCell(i, 0x00);
			
			int offset_ = GameTables.getCell(i, 0x02);
			int slot = 0;
			if (offset_ >= 0) slot = remapGlyph(0x06, offset_, degree);
			offset_ = remapGlyph(0x01, offset, degree);
			
			// Load images
			if (draw) ImageLoader.getImage(offset_, slot);
			else ImageLoader.releaseImage(offset_, slot);
		} else {
			// Image variant
			int slot = GameTables.getCell(i, 0x05);
			if (slot < 0) slot = 0;
			else slot = remapGlyph(0x06, slot, degree);
			
			// Image id
			index = remapGlyph(0x01, index, degree);
			
			// Load images
			if (draw) ImageLoader.getImage(index, slot);
			else ImageLoader.releaseImage(index, slot);
		}
	}
	
	// Complete
	return;
}

//- Draw board
public static final void paint (Graphics g) {
	// Draw panel
	g.setColor(0x0000003F);
	g.fillRect(0, GameCanvas.height - panelHeight, GameCanvas.width, panelHeight);
	
	// Center of board
	int x = (GameCanvas.width >> 1) + scrollX;
	// Board centre: the middle of the bottom board area plus the scroll.
	int y = GameCanvas.height - (panelHeight >> 1) + scrollY;
	
	// Background
	g.setColor(0x00);
	g.fillRect(x - 72, y - 72, 145, 145);
	g.fillRect(x - 53, y - 53, 107, 107);
	g.setColor(0x00A3E7C4);
	g.fillRect(x - 53, y - 53, 107, 107);
	
	// Draw tiles
	for (byte i = 0; i < 40; i ++) {
		// Primary tile cell
		int offset = GameTables.getCell(i, 0x03);
		int offset_ = 0;
		
		// Modify based on orientation
		int degree = i / 10;
		if (offset <= -1 || offset == 80) {
			// Fallback cells
			offset_ = GameTables.getCell(i, 0x00);
			
			int slot = GameTables.getCell(i, 0x02);
			int slot_ = 0;
			if (slot >= 0) slot_ = remapGlyph(0x06, slot, degree);
			offset = remapGlyph(0x01, offset_, degree);
			offset_ = slot_;
		} else {
			// Image variant
			int slot = GameTables.getCell(i, 0x05);
			if (slot < 0) slot = 0;
			else slot = remapGlyph(0x06, slot, degree);
			
			// Image id
			offset = remapGlyph(0x01, offset, degree);
			offset_ = slot;
		}
		
		// Draw corresponding image
		computeLayout(i, -1);
		g.drawImage(ImageLoader.getImage(offset, offset_), offsetX + x, offsetY + y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	// Highlighted board spaces
	if (cursorIndex == 0x00) {
		g.setColor(0x00FFFF00);
		for (byte i = 0; i < 40; i ++) {
			// Tile is referenced
			if (BuildingData.readSlot(i, 2) == selectedIndex) {
				if (BuildingData.readSlot(i, 1) != 3) {
					// Draw position border
					computeLayout(i, -1);
					int width = 18; int height = 18;
					int side = i / 10;
					// Sides 0 and 2 get 11 px wide and sides 1 and 3 get 11 px tall. Corners
					// follow their side here, while the cursor frame below makes corners 18x18.
					if (side % 2 == 0) width = 11;
					else height = 11;
					// drawRect spans width + 1 px, so width - 1 covers exactly width. The second
					// rectangle adds a pixel outside it, making a 2 px frame.
					g.drawRect(offsetX + x - (width >> 1), offsetY + y - (height >> 1), width - 1, height - 1);
					g.drawRect(offsetX + x - (width >> 1) - 1, offsetY + y - (height >> 1) - 1, width + 1, height + 1);
				}
			}
		}
	}
	
	// Selection
	if (cursorIndex == 0x01) {
		// Tile under cursor
		byte index = cursorTile();
		
		// Draw outer rectangle
		int width = 18; int height = 18;
		if (cursorCol != 0 && cursorCol != 10) width = 11;
		else if (cursorRow != 0 && cursorRow != 10) height = 11;
		computeLayout(index, -1);
		g.setColor(0x00FFFFFF);
		g.drawRect(offsetX + x - (width >> 1), offsetY + y - (height >> 1), width - 1, height - 1);
		g.drawRect(offsetX + x - (width >> 1) - 1, offsetY + y - (height >> 1) - 1, width + 1, height + 1);
	}
	
	// Draw entities
	for (byte i = 0; i < GameState.playerCountField; i ++) if (Battle.getStat(i, 1) != 0x02) {
		// Retrieve position
		int index = Battle.getStat(i, 3);
		
		// Sprite
		computeLayout(index, i);
		// Slot i doubles as progress, so entities on one tile are spread across the track.
		g.drawImage(ImageLoader.getImage(124 + Battle.getStat(i, 26), 0x00), offsetX + x, offsetY + y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	// Draw info panel
	g.setColor(0x0000003F);
	g.fillRect(0, 0, GameCanvas.width, GameCanvas.height - panelHeight);
	int selHeight = TextPainter.lineHeight;
	// Half the line height rounded down to even, e.g. 15 becomes 6.
	selHeight >>= 1; selHeight &= ~1;
	
	// Draw border and accents
	if (cursorIndex == 0x00) {
		g.setColor(0x00FFFFFF);
		g.drawRect(0, 0, GameCanvas.width - 1, GameCanvas.height - panelHeight - 1);
		g.setColor(0x00FFE600);
		// `GameCanvas.height - panelHeight >> 1` is the info panel's midline, because the shift
		// binds looser than the minus.
		DrawUtil.drawSlantedLinesV(g, (GameCanvas.height - panelHeight >> 1) - 1, GameCanvas.height - panelHeight >> 1, 2, (GameCanvas.height - panelHeight >> 1) - selHeight, (GameCanvas.height - panelHeight >> 1) + selHeight - 1, 2 + selHeight - 1);
		DrawUtil.drawSlantedLinesV(g, (GameCanvas.height - panelHeight >> 1) - selHeight, (GameCanvas.height - panelHeight >> 1) + selHeight - 1, GameCanvas.width - selHeight - 2, (GameCanvas.height - panelHeight >> 1) - 1, GameCanvas.height - panelHeight >> 1, GameCanvas.width - 3);
	}
	
	// Entity image
	int image = 115;
	if (selectedIndex > -1) image = 116 + Battle.getStat(selectedIndex, 26);
	int width = 0;
	if (image > -1) {
		Image img = ImageLoader.getImage(image, 0x00);
		// Text starts past the image width times 5/4, e.g. 32 gives 40.
		width = img.getWidth() * 5; width >>= 2;
		g.drawImage(img, 4 + selHeight, GameCanvas.height - panelHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
	}
	
	// Text
	TextPainter.selectFont(TextPainter.fontDefault);
	if (selectedIndex > -1) {
		// Display name
		TextPainter.drawString(TextTable.getText(308 + Battle.getStat(selectedIndex, 26)), 6 + selHeight + width, (GameCanvas.height - panelHeight >> 1) + 0, Graphics.BOTTOM | Graphics.LEFT);
		
		// Display value
		TextPainter.drawString(GameTables.formatNumber(Battle.getStat(selectedIndex, 17), true), 6 + selHeight + width, (GameCanvas.height - panelHeight >> 1) + 0, Graphics.TOP | Graphics.LEFT);
	} else {
		// No selection text
		TextPainter.drawString(TextTable.getText(307), 6 + selHeight + width, (GameCanvas.height - panelHeight >> 1) + 0, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	// Complete
	return;
}

}
