package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Board state kept in a flat {@code byte[]} (see {@link #boardData}):
 * header fields, a flag bitmap, a selection mask and one value per cell.
 * Supports cursor movement, cell marking and rendering.
 */
public final class Board
{

	/** Slot indices shown on the board, in cell order. */
	public static final byte[] cellOrder= {3, 1, 9, 8, 6, 14, 13, 11, 19, 18, 16, 24, 23, 21, 29, 27, 26, 34, 32, 31, 39, 37,
			35, 25, 15, 5, 28, 12};

	/**
	 * Cell background colours: 0 and 1 alternate between rows,
	 * 2 and 3 are the same for cells in the selection mask.
	 */
	public static final int[] cellColors= {4549032, 2704482, 2176571, 1649199};

	/**
	 * Board data layout:
	 * <pre>
	 *   [0]    : board mode (0 moves by cell, otherwise by sub-cell; 2 adds a twelfth row)
	 *   [1]    : side index the board was filled for
	 *   [2]    : current cursor cell index
	 *   [3]    : current sub-cell index
	 *   [4-7]  : 32-bit flag bitmap
	 *   [8-9]  : 16-bit selection mask
	 *   [10]   : wrap flags (bit 1 horizontal, bit 0 vertical)
	 *   [11+]  : one byte per cell value
	 * </pre>
	 */
	public static byte[] boardData= new byte[41];

	/** Width of a board row in pixels */
	public static int cellSize= 1;

	/**
	 * Returns the number of slots (sub-cells) for a given cell index.
	 *
	 * @param cellIndex  the board cell to query
	 * @return  3 for cells 1-6, 2 otherwise
	 */
	public static final int slotCount(int cellIndex)
	{
		// Sub-cells over cells 0 to 11 total 2 + 6 * 3 + 5 * 2 = 30, indices 0 to 29, which fit
		// the 32-bit flag bitmap and the 30 value bytes after the 11 header bytes.
		int count= 3;
		if (cellIndex == 0 || cellIndex > 6)
		{
			count= 2;
		}

		return count;
	}

	/**
	 * Packs a cell and sub-cell position into a flat slot index.
	 *
	 * @param cellIndex  cell index
	 * @param slotIndex  sub-cell index within the cell
	 * @return  packed slot value
	 */
	public static final byte packCell(int cellIndex, int slotIndex)
	{
		// Offset counts the third sub-cells before this cell, e.g. cell 3 gives 2 * 3 + 2 = 8 and
		// cell 8 gives 16 + 6 = 22.
		int offset= cellIndex;
		if (cellIndex > 7)
		{
			offset= 6;
		}
		else if (offset > 0)
		{
			offset--;
		}

		return (byte)(2 * cellIndex + offset + slotIndex);
	}

	/**
	 * Initializes the header fields of a board data array.
	 *
	 * @param data       the board data array to configure
	 * @param boardMode  the board mode
	 * @param wrapFlags  the cursor wrap flags
	 */
	public static final void setHeader(byte[] data, byte boardMode, byte wrapFlags)
	{
		data[0]= boardMode;
		data[10]= wrapFlags;
	}

	/**
	 * Fills the board for a side: cell values from slot ownership, the last
	 * two cells from the side's stats 24 and 25, and resets cursor, flags
	 * and selection.
	 *
	 * @param data      the board data array to populate
	 * @param sideIndex the side index whose data to use
	 */
	public static final void initBoard(byte[] data, byte sideIndex)
	{
		data[1]= sideIndex;
		byte[] stats= Battle.unitStates[sideIndex];
		// Values 0 to 27 come from cellOrder slots: 0 no owner, 1 another side, 2 this side, 3
		// this side with slot field 1 equal to 2.
		for (int cell= 27; cell > -1; cell--)
		{
			byte slot= cellOrder[cell];
			int value= 1;
			byte owner= (byte)BuildingData.readSlot(slot, 2);
			if (BuildingData.readSlot(slot, 2) == sideIndex)
			{
				value= 2;
				if (BuildingData.readSlot(slot, 1) == 2)
				{
					value= 3;
				}
			}
			else if (owner < 0)
			{
				value= 0;
			}

			setCellValue(data, cell, (byte)value);
		}

		// Values 28 and 29 are 2 when the side's own entry 24 or 25 is set, 1 when any slot has
		// it, otherwise 0.
		for (byte row= 0; row < 2; row++)
		{
			int value= 0;
			if (stats[24 + row] > -1)
			{
				value= 2;
			}
			else
			{
				for (byte slot= 0; slot < GameState.playerCountField; slot++)
				{
					if (Battle.getStat(slot, 24 + row) > -1)
					{
						value= 1;
					}
				}
			}

			setCellValue(data, 28 + row, (byte)value);
		}

		data[3]= 0;
		data[2]= 0;
		// All flag bits are set so the next paint redraws every cell; paintBoard zeroes them
		// afterwards.
		BigEndianBytes.writeInt(data, 4, -1);
		BigEndianBytes.writeShort(data, 8, (short)0);
	}

	/**
	 * Sets all bits of the board's flag bitmap.
	 *
	 * @param data  the board data array
	 */
	public static final void setAllFlags(byte[] data)
	{
		BigEndianBytes.writeInt(data, 4, -1);
	}

	/**
	 * Sets the flag bits of every sub-cell of a cell.
	 *
	 * @param data      the board data array
	 * @param cellIndex cell index
	 */
	public static final void setFlagBit(byte[] data, int cellIndex)
	{
		int val= BigEndianBytes.readInt(data, 4);
		byte bit= packCell(cellIndex, 0);
		int slots= slotCount(cellIndex);
		for (int i= 0; i < slots; i++)
		{
			// Shift binds after addition, so this sets bit (bit + i).
			val |= 1 << bit + i;
		}

		BigEndianBytes.writeInt(data, 4, val);
	}

	/**
	 * Sets a cell's flag. When {@code data[0]} is zero, all sub-cell bits
	 * of the cell are set (cell 8 together with cell 9); otherwise only
	 * the bit of the given sub-cell.
	 *
	 * @param data      the board data array
	 * @param cellIndex cell index
	 * @param slotIndex sub-cell index
	 */
	public static final void setCellFlag(byte[] data, int cellIndex, int slotIndex)
	{
		if (data[0] == 0)
		{
			setFlagBit(data, cellIndex);
			// In mode 0 cells 8 and 9 act as one unit, so both are flagged.
			if (cellIndex == 8)
			{
				setFlagBit(data, cellIndex + 1);
			}
		}
		else
		{
			BigEndianBytes.writeInt(data, 4, BigEndianBytes.readInt(data, 4) | 1 << packCell(cellIndex, slotIndex));
		}
	}

	/**
	 * Clears the selection mask and sets all flag bits.
	 *
	 * @param data  the board data array
	 */
	public static final void resetBoard(byte[] data)
	{
		BigEndianBytes.writeShort(data, 8, (short)0);
		setAllFlags(data);
	}

	/**
	 * Adds a cell to the selection mask (cell 8 together with cell 9)
	 * and sets its flag bits, unless it is already selected.
	 *
	 * @param data      the board data array
	 * @param cellIndex cell index to select
	 */
	public static final void enableFlag(byte[] data, int cellIndex)
	{
		short val= (short)(1 << cellIndex);
		if (cellIndex == 8)
		{
			// 768 covers bits 8 and 9, so cells 8 and 9 are selected together.
			val= 768;
		}

		short val2;
		// Skipped when every bit of val is already in the mask.
		if (((val2= BigEndianBytes.readShort(data, 8)) & val) != val)
		{
			short updated= (short)(val2 | val);
			setFlagBit(data, cellIndex);
			if (cellIndex == 8)
			{
				setFlagBit(data, cellIndex + 1);
			}

			BigEndianBytes.writeShort(data, 8, updated);
		}
	}

	/**
	 * Moves the board cursor by one step in the pressed direction.
	 *
	 * @param data       the board data/state array
	 * @param heldKey    not used here
	 * @param pressedKey the pressed key bits
	 * @param edgeKey    not used here
	 * @return  1 or 2 for a horizontal move, 5 or 6 for a vertical move,
	 *          3, 4, 7 or 8 when an edge is hit without wrapping, -1 if nothing moved
	 */
	public static final int moveCursor(byte[] data, int heldKey, int pressedKey, int edgeKey)
	{
		int cellCount= 11;
		if (data[0] == 2)
		{
			cellCount= 12;
		}

		byte cell= data[2];
		byte slot= data[3];
		byte boardMode= data[0];
		int dx= 0;
		int dy= 0;
		if ((pressedKey & KeyInput.actionMasks[0]) != 0)
		{
			dx= -1;
		}
		else if ((pressedKey & KeyInput.actionMasks[1]) != 0)
		{
			dx= 1;
		}

		if ((pressedKey & KeyInput.actionMasks[2]) != 0)
		{
			dy= -1;
		}
		else if ((pressedKey & KeyInput.actionMasks[3]) != 0)
		{
			dy= 1;
		}

		if (dx != 0)
		{
			// The old cell is flagged before moving so it is redrawn without the cursor; the new
			// cell is flagged after.
			setCellFlag(data, cell, slot);
			int next= cell + dx;
			boolean wrap= (data[10] & 2) == 2;
			if (next < 0)
			{
				if (!wrap)
				{
					return 3;
				}

				next= cellCount - 1;
			}

			if (next > cellCount - 1)
			{
				if (!wrap)
				{
					return 4;
				}

				next= 0;
			}

			// cells 8 and 9 form one unit in mode 0
			if (boardMode == 0 && next == 9)
			{
				next= 8;
				if (dx > 0)
				{
					next= 10;
				}
			}

			int result= 2;
			if (dx > 0)
			{
				result= 1;
			}

			// Cells 0 and 7 and up have only sub-cells 0 and 1, so sub-cell 2 becomes 1.
			if (slot == 2 && (next == 0 || next > 6))
			{
				data[3]= 1;
				slot= 1;
			}

			setCellFlag(data, next, slot);
			data[2]= (byte)next;
			return result;
		}

		// Vertical moves apply only when the board mode is not 0 and no horizontal key was
		// pressed.
		if (boardMode != 0 && dy != 0)
		{
			setCellFlag(data, cell, slot);
			int slots= slotCount(cell);
			int next= slot + dy;
			boolean wrap= (data[10] & 1) == 1;
			if (next < 0)
			{
				if (!wrap)
				{
					return 7;
				}

				next= slots - 1;
			}

			if (next > slots - 1)
			{
				if (!wrap)
				{
					return 8;
				}

				next= 0;
			}

			int result= 6;
			if (dy > 0)
			{
				result= 5;
			}

			data[3]= (byte)next;
			setCellFlag(data, cell, next);
			return result;
		}

		return -1;
	}

	/**
	 * Sets the value of a specific cell in the board data.
	 *
	 * @param data      the board data array
	 * @param cellIndex cell index to set
	 * @param value     the new cell value
	 */
	public static final void setCellValue(byte[] data, int cellIndex, byte value)
	{
		data[11 + cellIndex * 1]= value;
	}

	/**
	 * Returns the value of a specific cell in the board data.
	 *
	 * @param data      the board data array
	 * @param cellIndex cell index to read
	 * @return  the cell value as a byte
	 */
	public static final byte getCellValue(byte[] data, int cellIndex)
	{
		return data[11 + cellIndex * 1];
	}

	/**
	 * Paints the flagged cells of the board. The first pass draws the cells
	 * without the cursor, the second pass the cells under the cursor.
	 * The flag bitmap is cleared afterwards.
	 *
	 * @param data     the board data/state array
	 * @param gc       the graphics context to paint into
	 * @param showCursor whether the cursor cell is highlighted
	 * @param oddColumn  when true, the first row uses the other background colour
	 * @param offsetX  pixel X origin for rendering
	 * @param offsetY  pixel Y origin for rendering
	 */
	public static final void paintBoard(byte[] data, Graphics gc, boolean showCursor, boolean oddColumn, int offsetX, int offsetY)
	{
		byte cursorCell= data[2];
		byte cursorSlot= data[3];
		byte boardMode;
		boolean wide= (boardMode= data[0]) == 2;
		int cellCount= 11;
		if (wide)
		{
			cellCount= 12;
			boardMode= 1;
		}

		int boardHeight= 156;
		if (wide)
		{
			boardHeight= 168;
		}

		// Centres the 40 pixel content in the row, e.g. cellSize 45 gives spare 5 and rowX 3.
		int spare= cellSize - 40;
		int rowX= spare - (spare >> 1);
		int flags= BigEndianBytes.readInt(data, 4);
		int clipTop= gc.getClipY();
		int clipBottom= gc.getClipHeight() + clipTop;
		if (GameCanvas.fadeCounter > 0)
		{
			flags= -1;
		}

		short selection= BigEndianBytes.readShort(data, 8);
		// Pass 0 draws cells without the cursor and pass 1 the cursor cells, so the highlight is
		// painted over its neighbours.
		for (byte pass= 0; pass < 2; pass++)
		{
			// The shade flips only at cells 8, 10 and 11.
			int shade= 1;
			if (oddColumn)
			{
				shade= 0;
			}

			int y= 2;
			int topInset= 2;
			byte cell= 0;
			while (cell < cellCount)
			{
				boolean selected= (selection & 1 << cell) != 0;
				int x= rowX;
				int leftInset= rowX;
				int slotWidth= 14;
				// Stops at the first row below the clip; cell 9's image is still drawn if its row
				// is the one cut off.
				if (y + offsetY - topInset > clipBottom)
				{
					if (cell == 9 && !selected)
					{
						gc.drawImage(ImageLoader.getImage(14, 0), rowX + offsetX + 28 - 2, y + offsetY - topInset - 1, Graphics.LEFT | Graphics.VCENTER);
					}

					break;
				}

				int height= topInset + 13;
				if (cell == cellCount - 1)
				{
					height= topInset + boardHeight - y;
				}

				if (y + offsetY + height - topInset > clipTop)
				{
					byte firstBit= packCell(cell, 0);
					int slots= slotCount(cell);
					byte iconIndex;
					if (cell < 11)
					{
						iconIndex= (byte)BuildingData.queryState(cellOrder[firstBit], (byte)2);
					}
					else
					{
						iconIndex= (byte)(cell - 1);
					}

					switch (cell)
					{
					// Falls through so cell 11 both widens its sub-cells to 18 and flips the
					// shade.
					case 11:
						slotWidth= 18;
					case 8:
					case 10:
						shade= 1 - shade;
						break;
					default:
						break;
					}

					int colorIndex= shade;
					if (selected)
					{
						colorIndex += 2;
						// Selected cells use the icon 12 entries further on, e.g. cell 11 uses 22.
						iconIndex += 12;
					}

					int icon= GameTables.colors[iconIndex];
					boolean highlight= showCursor;
					if (boardMode == 0)
					{
						if (cell == 9)
						{
							highlight &= cursorCell == 8;
						}
						else
						{
							highlight &= cell == cursorCell;
						}
					}

					boolean capped= false;
					boolean owned= false;
					byte slotId;
					if (cell < 8 && (capped= BuildingData.groupHasBuildings(slotId= cellOrder[firstBit]))
						&& BuildingData.readSlot(slotId, 2) == data[1])
					{
						owned= true;
					}

					// Capped cells redraw as a whole when any of their sub-cell bits is flagged,
					// e.g. cell 3 tests 0b111 << 8.
					if (capped && (flags & ((1 << slots) - 1) << firstBit) != 0)
					{
						boolean cursorHere= boardMode == 0 && highlight;
						if (pass == 0)
						{
							gc.setColor(cellColors[colorIndex]);
							gc.fillRect(x + offsetX - leftInset, y + offsetY - topInset, cellSize, height);
						}

						if (cursorHere == (pass == 1))
						{
							WidgetPainter.drawArrowRow(gc, icon, cursorHere, slots, owned, selected, x + offsetX, y + offsetY);
						}
					}

					int slot= 0;
					while (slot < slots)
					{
						if ((flags & 1 << firstBit + slot) != 0)
						{
							if (boardMode == 1)
							{
								// In mode 1 the highlight is per sub-cell rather than per cell.
								highlight= showCursor && cursorCell == cell && cursorSlot == slot;
							}

							if (highlight == (pass == 1))
							{
								if (capped)
								{
									if (boardMode == 1 && highlight)
									{
										WidgetPainter.drawBox(gc, (byte)4, icon, highlight, x + offsetX, y + offsetY);
									}
								}
								else
								{
									int width= leftInset + slotWidth - 1;
									if (slot == slots - 1)
									{
										// The last sub-cell fills to the row's right edge.
										width= leftInset + cellSize - x;
									}

									gc.setColor(cellColors[colorIndex]);
									gc.fillRect(x + offsetX - leftInset, y + offsetY - topInset, width, height);
									if (cell == 11 && slot > 0)
									{
										icon= GameTables.colors[iconIndex + slot];
									}

									byte value= getCellValue(data, firstBit + slot);
									if (cell == 11)
									{
										// Cell 11 adds 0x10 and selected cells add 0x40 on top of
										// the cell value.
										value |= 0x10;
									}

									if (selected)
									{
										value |= 0x40;
									}

									WidgetPainter.drawBox(gc, value, icon, highlight, x + offsetX, y + offsetY);
								}
							}
						}

						// Only the first sub-cell is inset by rowX.
						leftInset= 1;
						slot++;
						x += slotWidth;
					}

					if (cell == 9 && !selected)
					{
						gc.drawImage(ImageLoader.getImage(14, 0), rowX + offsetX + 2 * slotWidth - 2, y + offsetY - topInset - 1, Graphics.LEFT | Graphics.VCENTER);
					}

					if (cell == 10 && !selected)
					{
						gc.drawImage(ImageLoader.getImage(15, 0), rowX + offsetX + 2 * slotWidth - 2, y + offsetY + 6, Graphics.LEFT | Graphics.VCENTER);
					}
				}

				topInset= 1;
				cell++;
				y += 14;
			}
		}

		// Setting flags marks cells as dirty, and each paint starts the next frame with no dirty
		// cells.
		BigEndianBytes.writeInt(data, 4, 0);
	}

}
