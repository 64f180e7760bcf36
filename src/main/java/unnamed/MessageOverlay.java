/*
 * Runs a message box through timed phases, plus a separate win or lose dot animation; update
 * counts both timers down and draw renders them. Phase 0 drops in a strip, 1 grows the box over
 * 300 ms, 2 and 3 show the icon for 2000 ms then reveal over 500 ms (only when iconId > -1), 4
 * holds the text, and 5 slides it out over 300 ms. buffers[0] holds the text layout and
 * buffers[1][0] the message, both read by TextWindow. effectTimer runs on its own; its last 2000
 * ms drive the dots and a sound.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// 消息浮层 — 带入场/退场动画的文本框，以及胜负效果动画
public final class MessageOverlay
{

	// --- 静态字段 ---
	public static Object[] buffers;
	public static int timer;
	public static byte phase;
	public static byte layoutMode;
	public static byte iconId;
	public static int color;
	public static boolean useTextured;
	public static int holdTime;
	public static int effectTimer;
	public static boolean isWin;
	public static boolean countdownActive;
	public static byte[] dotIndexes;
	public static int dotCount;
	public static short[] spriteBounds;
	public static byte[] spriteData;

	static
	{
		// buffers[0] is the layout bytes sized by ListLayout.itemOffset(100); buffers[1] is a
		// one-slot String array for the message.
		buffers = new Object[] { new byte[ListLayout.itemOffset(100)], new String[1] };
		phase = -1;
		effectTimer = -1;
		dotIndexes = new byte[20];
		int[] colors = new int[] { 16777215, 16367558, 16775055, 10868393, 8967399, 16769957, 16627731 };
		// Only indexes 2 and 3 (width and height) are written, so the packed outline bounds start
		// at 0,0 and draw positions them by x and y.
		spriteBounds = new short[4];
		spriteData = new byte[8];
	}

	// 消息浮层的更新逻辑
	public static final int update(int delta, int keys, int newKeys)
	{
		int result = 0;
		if (timer >= 0)
		{
			timer -= delta;
			switch (phase)
			{
				case 0:
					GameCanvas.fadeCounter = 2;
					if (timer < 0)
					{
						phase = 1;
						timer = 300;
					}
					break;
				case 1:
					if (timer < 0)
					{
						phase = 4;
						// Without an icon the overlay skips phases 2 and 3 and goes straight to
						// the hold phase for holdTime.
						timer = holdTime;
						if (iconId > -1)
						{
							phase = 2;
							timer = 2000;
						}
					}
					break;
				case 2:
					if (timer < 0)
					{
						phase = 3;
						timer = 500;
					}
					break;
				case 3:
					if (timer < 0)
					{
						ImageLoader.releaseImage(iconId, 0);
						phase = 4;
						timer = holdTime;
					}
					break;
				case 4:
					TextWindow.handleKeys(buffers, delta, keys, newKeys);
					// The hold ends when holdTime runs out or when key bit 0x800000 or
					// actionMasks[4] is pressed.
					if (timer < 0 || (keys & (0x800000 | KeyInput.actionMasks[4])) != 0)
					{
						phase = 5;
						timer = 300;
					}
					else if ((keys & 0x800000) != 0 && GameState.showHud)
					{
						BattleField.skipNext = true;
						result = 1;
					}
					break;
				case 5:
					GameCanvas.fadeCounter = 2;
					if (timer < 0)
					{
						// timer = -1 stops both update and draw of the box, and the message slot
						// is cleared.
						timer = -1;
						((String[])buffers[1])[0] = null;
						if (MenuController.needsRefresh)
						{
							GameState.refresh(8);
						}
						if (TurnController.messageShown)
						{
							SoftKeys.resetSlide();
							TurnController.messageShown = false;
						}
					}
					break;
			}
		}
		if (effectTimer >= 0)
		{
			effectTimer -= delta;
			// Fires only on the tick that crosses 2000; for example, 2040 minus a delta of 50
			// gives 1990, and 1990 + 50 >= 2000. A win plays 131085; a loss plays 131086 and
			// vibrates.
			if (countdownActive && effectTimer < 2000 && effectTimer + delta >= 2000)
			{
				if (isWin)
				{
					GameApp.startAt(131085, 0);
				}
				else
				{
					GameApp.startAt(131086, 0);
					GameApp.vibrate(350);
				}
			}
			if (effectTimer <= 2000)
			{
				GameCanvas.fadeCounter = 2;
			}
		}
		// Returns 1 once both the box timer and the effect timer are negative.
		return (effectTimer < 0 && timer < 0) ? 1 : result;
	}

	// 消息浮层的绘制
	public static final void draw(Graphics g)
	{
		if (timer >= 0)
		{
			int top = 0 + (GameCanvas.height >> 2);
			if (phase == 0)
			{
				int slide = 0;
				int frameStep = 4;
				// From 750 ms the strip slides down from above; for example, timer 1150 draws it
				// at y 0. Below that the frame steps every 150 ms. Frames 0 and 1 become 5 and 6
				// of the 7-frame strip when layoutMode is 0.
				if (timer >= 750)
				{
					slide = top * (timer - 750) / 400;
				}
				else
				{
					frameStep = timer / 150;
				}
				int frame = 4 - frameStep;
				if (frame < 2 && layoutMode == 0)
				{
					frame += 5;
				}
				Image strip;
				// The strip holds 7 equal frames stacked vertically; for example, timer 450 gives
				// frameStep 3 and frame 1, which becomes 6 when layoutMode is 0.
				int frameHeight = (strip = ImageLoader.getImage(27, 0)).getHeight() / 7;
				ImageLoader.drawImageRegion(g, strip, 0, frameHeight * frame, strip.getWidth(), frameHeight, 0, GameCanvas.width >> 4, top - slide, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				byte[] layout = (byte[])buffers[0];
				int offsetX = 0;
				// In mode 3 with buffered turn text, the box is pushed down to at least the larger
				// of maxIconHeight and two text lines, plus two shadow lines plus 12 pixels.
				if (GameState.mode == 3 && TurnController.bufferLength > 0)
				{
					int minTop;
					if ((minTop = GameState.maxIconHeight) < TextPainter.lineHeight << 1)
					{
						minTop = TextPainter.lineHeight << 1;
					}
					int requiredTop = minTop + ((TextPainter.shadowLineHeight << 1) + 9 + 3);
					if (top < requiredTop)
					{
						top = requiredTop;
					}
				}
				// Box size is right minus left and bottom minus top from the shorts at layout
				// offset 18.
				short boxWidth = spriteBounds[2] = (short)(ShortCodec.readShort(layout, 18, 2) - ShortCodec.readShort(layout, 18, 0));
				short boxHeight = spriteBounds[3] = (short)(ShortCodec.readShort(layout, 18, 3) - ShortCodec.readShort(layout, 18, 1));
				boolean restoreClip = false;
				int clipX = 0;
				int clipY = 0;
				int clipWidth = 0;
				int clipHeight = 0;
				if (phase == 1)
				{
					// The box grows with elapsed time; timer 150 gives half the full width and
					// height.
					boxWidth = spriteBounds[2] = (short)(boxWidth * (300 - timer) / 300);
					boxHeight = spriteBounds[3] = (short)(boxHeight * (300 - timer) / 300);
				}
				if (phase == 5)
				{
					// Slides right by the elapsed share of screen width; timer 0 puts it a full
					// screen width to the right.
					offsetX = GameCanvas.width * (300 - timer) / 300;
				}
				if (useTextured)
				{
					DrawUtil.drawSpriteOutline(ShortCodec.packShorts(spriteData, 0, spriteBounds, 0), 0, g, color, offsetX + (GameCanvas.width >> 4), top);
				}
				else
				{
					g.setColor(color);
					g.fillRect(offsetX + (GameCanvas.width >> 4) - 3, top - 3, boxWidth + 6, boxHeight + 6);
				}
				switch (phase)
				{
					case 2:
					case 3:
						// Phase 3 deliberately falls through to the text drawing so the text is
						// painted inside the widening clip.
						if (iconId > -1)
						{
							g.drawImage(ImageLoader.getImage(iconId, 0), GameCanvas.width >> 1, top + (boxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
						}
						if (phase == 2)
						{
							break;
						}
						restoreClip = true;
						clipX = g.getClipX();
						clipY = g.getClipY();
						clipWidth = g.getClipWidth();
						clipHeight = g.getClipHeight();
						// The clip is centered on the screen and widens as the timer falls; timer
						// 250 reveals half the box width.
						int revealWidth = boxWidth * (500 - timer) / 500;
						g.setClip(GameCanvas.width - revealWidth >> 1, clipY, revealWidth, clipHeight);
						g.setColor(color);
						g.fillRect(offsetX + (GameCanvas.width >> 4), top, boxWidth, boxHeight);
						// 继续绘制文本（在展开的裁剪区内）
					case 4:
					case 5:
						if (phase == 4)
						{
							// The hold phase also shows text 22 centered on a 4144959 backing just
							// below the box.
							int textY = ShortCodec.readShort(layout, 18, 3) + top + 4;
							g.setColor(4144959);
							String label = TextTable.getText(22);
							int labelWidth = TextPainter.getStringWidth(TextPainter.fontDefault, label) + 3;
							g.fillRect(GameCanvas.width - labelWidth >> 1, textY - 1, labelWidth, TextPainter.lineHeight + 1);
							TextPainter.selectFont(TextPainter.fontDefault);
							TextPainter.drawString(label, GameCanvas.width >> 1, textY, Graphics.TOP | Graphics.HCENTER);
						}
						TextWindow.paint(buffers, g, offsetX + (GameCanvas.width >> 4), top);
						break;
				}
				if (restoreClip)
				{
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}
		}
		if (effectTimer >= 0 && effectTimer <= 2000)
		{
			Image dot;
			int dotWidth = (dot = ImageLoader.getImage(20, 0)).getWidth();
			int dotHeight = dot.getHeight();
			// Side depends on stat 3 of the selected unit: an odd tens digit puts the dots on the
			// left.
			boolean leftSide = (Battle.getStat(GameState.selected, 3) / 10 & 1) != 0;
			int progress = effectTimer;
			// A win runs progress down from 2000 and a loss runs it up, so the same stages play in
			// opposite order.
			if (!isWin)
			{
				progress = 2000 - effectTimer;
			}
			int spacing = dotWidth >> 3;
			int drop = 0;
			int baseX = GameCanvas.width >> 4;
			int shiftX = 0;
			// Above 1500 the stack slides sideways. From 700 to 500 the spacing shrinks toward
			// half. Below 500 the spacing stays at half and the stack drops by the elapsed share
			// of screen height.
			if (progress > 1500)
			{
				shiftX = ((GameCanvas.width >> 4) + (dotWidth << 1)) * (progress - 1500) / 500;
			}
			else if (progress <= 700)
			{
				if (progress > 500)
				{
					spacing -= (spacing >> 1) * (200 - (progress - 500)) / 200;
				}
				else
				{
					spacing >>= 1;
					drop = GameCanvas.height * (500 - progress) / 500;
				}
			}
			if (!leftSide)
			{
				baseX = (GameCanvas.width * 15 >> 4) - dotWidth - 7 * (dotWidth >> 3);
				shiftX = -shiftX;
			}
			for (int index = dotCount - 1; index > -1; index--)
			{
				// x scatter is ((index + 1) * 227 * (dotIndexes[index] + 1)) % 7 eighths of the
				// dot width. The loop runs down to index 0, so the lowest dot is drawn last and on
				// top.
				g.drawImage(ImageLoader.getImage(20 + dotIndexes[index], 0), baseX - shiftX + (index + 1) * 227 * (dotIndexes[index] + 1) % 7 * (dotWidth >> 3), GameCanvas.height - dotHeight - index * spacing - drop, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
