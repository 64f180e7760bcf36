/*
 * Wraps NumberPicker in a panel between two icons, chosen by stat 26 of topIconId and
 * bottomIconId. init sets the picker range to -topValue..bottomValue and measures totalHeight,
 * which draw needs, so init must run first. tick forwards input and starts a 500 ms marker slide
 * whenever the value changes. draw paints the icons, both range limits, the picker, and an arrow
 * whose direction follows the sign of value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// 分数面板 — 数值增减显示与滚动动画
public final class ScorePanel
{
	// --- 静态字段 ---
	public static byte topIconId;
	public static byte bottomIconId;
	public static int slideTimer;
	public static int slideDirection;
	public static int totalHeight;

	public static final void init(byte topIcon, int topValue, byte bottomIcon, int bottomValue)
	{
		ScorePanel.topIconId = topIcon;
		ScorePanel.bottomIconId = bottomIcon;
		slideTimer = -1;
		slideDirection = 0;
		// The minimum is stored negated and shown again as a positive number by draw.
		NumberPicker.init(-topValue, bottomValue);
		totalHeight = ImageLoader.getImage(116 + Battle.getStat(ScorePanel.topIconId, 26), 0).getHeight();
		totalHeight += ImageLoader.getImage(116 + Battle.getStat(ScorePanel.bottomIconId, 26), 0).getHeight();
		// totalHeight is both icon heights plus two text lines, the picker text height and 6
		// pixels. The background fill in draw uses five lines instead.
		totalHeight += 2 * TextPainter.lineHeight + NumberPicker.textHeight + 6;
	}

	// 分数面板的更新逻辑
	public static final byte tick(int delta, int keys, int newKeys)
	{
		int result = 0;
		if (slideTimer > -1)
		{
			slideTimer -= delta;
			// While a slide runs, the picker still gets time but zero keys, so input is ignored
			// and 0 is returned.
			NumberPicker.handleKey(delta, 0, 0);
			result = 0;
		}
		else
		{
			// slideDirection ends up as old value minus new value; for example, 3 to 2 gives 1,
			// which starts a 500 ms slide.
			slideDirection = NumberPicker.value;
			result = NumberPicker.handleKey(delta, keys, newKeys);
			slideDirection -= NumberPicker.value;
			if (slideDirection != 0)
			{
				slideTimer = 500;
			}
		}
		return (byte)result;
	}

	// 分数面板的绘制
	public static final void draw(Graphics g, int y)
	{
		Image topImage = ImageLoader.getImage(116 + Battle.getStat(topIconId, 26), 0);
		Image bottomImage = ImageLoader.getImage(116 + Battle.getStat(bottomIconId, 26), 0);
		int topHeight = topImage.getHeight();
		int bottomHeight = bottomImage.getHeight();
		int panelHeight = topHeight + bottomHeight + 5 * TextPainter.lineHeight;
		g.setColor(63);
		g.fillRect(0, y, GameCanvas.width, panelHeight);
		if (ScorePanel.slideTimer > -1)
		{
			int progress = ScorePanel.slideTimer;
			// A positive direction turns the falling timer into rising progress, so the marker
			// moves down; otherwise it moves up.
			if (slideDirection > 0)
			{
				progress = 500 - progress;
			}
			int iconOffset = 6;
			// Cursor 0, 1 and 2 choose marker images 20, 22 and 25; any other cursor uses 26.
			switch (NumberPicker.cursor)
			{
				case 0:
					iconOffset = 0;
					break;
				case 1:
					iconOffset = 2;
					break;
				case 2:
					iconOffset = 5;
					break;
			}
			Image marker;
			int markerHeight = (marker = ImageLoader.getImage(20 + iconOffset, 0)).getHeight();
			// Travel spans from the top icon's middle to the space above the bottom icon, scaled
			// by progress / 500.
			int offset = (totalHeight - (topHeight + bottomHeight >> 1) - markerHeight - 6) * progress / 500;
			g.drawImage(marker, GameCanvas.width >> 1, y + 3 + (topHeight >> 1) + offset, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawImage(topImage, GameCanvas.width >> 1, y + 3, Graphics.TOP | Graphics.HCENTER);
		// The bottom icon is anchored at its bottom, so it ends 3 pixels
		// above the panel's bottom edge.
		g.drawImage(bottomImage, GameCanvas.width >> 1, y + totalHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
		TextPainter.selectFont(TextPainter.fontDefault);
		TextPainter.drawString(GameTables.formatPadded(-NumberPicker.minValue, true, NumberPicker.digitCount), GameCanvas.width - NumberPicker.textWidth >> 1, y + topHeight + 3, Graphics.TOP | Graphics.LEFT);
		TextPainter.drawString(GameTables.formatPadded(NumberPicker.maxValue, true, NumberPicker.digitCount), GameCanvas.width - NumberPicker.textWidth >> 1, y + totalHeight - 3 - bottomHeight - TextPainter.lineHeight, Graphics.TOP | Graphics.LEFT);
		NumberPicker.paint(g, GameCanvas.width - NumberPicker.textWidth >> 1, y + topHeight + 3 + TextPainter.lineHeight);
		g.setColor(16711680);
		if (NumberPicker.value < 0)
		{
			// Wide at the top and narrowing to one point 9 rows lower, forming a downward tip
			// below the shaft.
			DrawUtil.drawSlantedLinesH(g, (GameCanvas.width - NumberPicker.textWidth >> 1) - 15, (GameCanvas.width - NumberPicker.textWidth >> 1) - 5, y + topHeight + TextPainter.lineHeight + (NumberPicker.textHeight >> 2) + 3 + (NumberPicker.textHeight >> 1), (GameCanvas.width - NumberPicker.textWidth >> 1) - 10, (GameCanvas.width - NumberPicker.textWidth >> 1) - 10, y + topHeight + TextPainter.lineHeight + (NumberPicker.textHeight >> 2) + 3 + (NumberPicker.textHeight >> 1) + 9);
		}
		else if (NumberPicker.value > 0)
		{
			// Narrowing toward the top, forming an upward tip above the shaft.
			DrawUtil.drawSlantedLinesH(g, (GameCanvas.width - NumberPicker.textWidth >> 1) - 10, (GameCanvas.width - NumberPicker.textWidth >> 1) - 10, y + topHeight + TextPainter.lineHeight + 3 + (NumberPicker.textHeight >> 2) - 10, (GameCanvas.width - NumberPicker.textWidth >> 1) - 15, (GameCanvas.width - NumberPicker.textWidth >> 1) - 5, y + topHeight + TextPainter.lineHeight + 3 + (NumberPicker.textHeight >> 2) - 1);
		}
		if (NumberPicker.value != 0)
		{
			// The 3-pixel-wide shaft is drawn only when value is nonzero, joining whichever tip
			// was drawn above.
			g.fillRect((GameCanvas.width - NumberPicker.textWidth >> 1) - 11, y + topHeight + 3 + TextPainter.lineHeight + (NumberPicker.textHeight >> 2), 3, NumberPicker.textHeight >> 1);
		}
	}
}
