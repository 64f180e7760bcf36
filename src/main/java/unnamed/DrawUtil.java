/*
 * Static drawing helpers on a MIDP Graphics. It draws a bordered progress bar, a filled box with a
 * double outline whose bounds come from four shorts in a byte array, and trapezoids. The
 * trapezoids are filled one scan line at a time by interpolating their two edges in 10-bit fixed
 * point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 绘制辅助工具集
 */
public final class DrawUtil
{
	/// 绘制进度条：progress 以 1024 为满值
	public static final void drawFrame(Graphics g, int progress, int x, int y, int width, int height, int borderColor, int fillColor)
	{
		g.setColor(fillColor);
		// The fill sits 2 pixels inside the border, and its width is (width - 4) * progress /
		// 1024, using >> 10 as the divide; for example, width 104 and progress 512 give a 50-pixel
		// bar.
		g.fillRect(x + 2, y + 2, (width - 4) * progress >> 10, height - 4);
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public static final void drawSpriteOutline(byte[] data, int offset, Graphics g, int color, int x, int y)
	{
		// Shorts 0 to 3 of the record at offset are read as left, top, right and bottom;
		// MessageOverlay packs spriteBounds into spriteData and passes offset 0.
		short left = ShortCodec.readShort(data, offset, 0);
		short top = ShortCodec.readShort(data, offset, 1);
		short right = ShortCodec.readShort(data, offset, 2);
		short bottom = ShortCodec.readShort(data, offset, 3);
		// When the fill color equals 16777215, the outline switches to 13619151 so the two never
		// match; any other fill gets a 16777215 outline.
		if (color == 16777215)
		{
			g.setColor(13619151);
		}
		else
		{
			g.setColor(16777215);
		}
		// One rectangle is taller and the other wider, so together they form an outline with
		// notched corners around a fill that extends 1 pixel past the bounds on each side.
		g.drawRect(left + x - 2, top + y - 3, right - left + 3, bottom - top + 5);
		g.drawRect(left + x - 3, top + y - 2, right - left + 5, bottom - top + 3);
		g.setColor(color);
		g.fillRect(left + x - 1, top + y - 1, right - left + 2, bottom - top + 2);
	}

	/// 逐行填充梯形（水平扫描线）
	public static final void drawSlantedLinesH(Graphics g, int startLeft, int startRight, int startY, int endLeft, int endRight, int endY)
	{
		for (int row = startY; row <= endY; row++)
		{
			// Each end is start << 10 plus the interpolated delta, with 512 added so the final >>
			// 10 rounds to nearest; for example, left going from 0 to 10 over rows 0 to 4 gives
			// row 1 as (0 + 512 + 2560) >> 10 = 3.
			g.drawLine((startLeft << 10) + 512 + ((endLeft - startLeft) * (row - startY) << 10) / (endY - startY) >> 10, row, (startRight << 10) + 512 + ((endRight - startRight) * (row - startY) << 10) / (endY - startY) >> 10, row);
		}
	}

	/// 逐列填充梯形（垂直扫描线）
	public static final void drawSlantedLinesV(Graphics g, int startTop, int startBottom, int startX, int endTop, int endBottom, int endX)
	{
		for (int column = startX; column <= endX; column++)
		{
			// Same rounding interpolation as the horizontal version, but applied to top and bottom
			// per column instead of left and right per row.
			g.drawLine(column, (startTop << 10) + 512 + ((endTop - startTop) * (column - startX) << 10) / (endX - startX) >> 10, column, (startBottom << 10) + 512 + ((endBottom - startBottom) * (column - startX) << 10) / (endX - startX) >> 10);
		}
	}
}
