/*
 * Runs rounds in which the player slots take turns offering ever higher numbers for the item at
 * the head of buffer, one round per queued item. startRound opens a round. update is called each
 * frame with the elapsed time and keys and drives a small state machine: 0 is the menu or waiting
 * on a slot whose stat 0 is not 0, 1 is the number picker, and 2 is the item details. paint draws
 * the matching screen. After each offer or pass, update moves to the next eligible slot. When play
 * returns to the last one who offered or first passed, the round ends; the next update drops the
 * item and then either starts the next round or calls reset and returns 6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TurnController {
   public static  byte state;
   /**
    * Queue of item ids. buffer[0] is the item of the current round; pushByte fills the queue and
    * removeFirstByte drains it.
    */
   public static  byte[] buffer = new byte[40];
   public static  byte bufferLength;
   public static  byte selected;
   public static  byte lastSelected;
   /**
    * Highest number offered in this round, 0 while nobody has offered.
    */
   public static  short score;
   /**
    * Lowest number the next offer may be; it is also the picker's minimum.
    */
   public static  short threshold;
   public static  Object[] items = new Object[]{new byte[46], new String[3]};
   /**
    * Decision for a slot whose stat 0 is not 0. It is -1 while none is ready, 1 makes an offer,
    * and any other value passes; update resets it to -1 after reading it.
    */
   public static  byte pending;
   public static  boolean messageShown = false;
   /**
    * True when the selected slot's stat 0 is 0, so its turn is taken with keys and the menu is
    * drawn.
    */
   public static  boolean localTurn = false;

	public TurnController() {
	}

	public static final void reset() {
      bufferLength = 0;
      state = 0;
		short[] bounds;
      (bounds = ShortCodec.shortBuffer)[0] = 0;
      bounds[1] = 36;
      bounds[2] = (short)GameCanvas.width;
      bounds[3] = (short)GameCanvas.height;
		ListPanel.drawPanel(items, true, TextPainter.fontDefault, TextPainter.fontPlain, TextPainter.fontHighlight, 20, -1, bounds, 0);
		// update treats a menu result of 1 as opening the picker, 5 as a pass and 2 as the details
		// view, matching the values given here.
		ListPanel.appendItem(items, TextTable.getText(95), 1, 0);
		ListPanel.appendItem(items, TextTable.getText(96), 5, 0);
		ListPanel.appendItem(items, TextTable.getText(92), 2, 0);
		TextWindow.advance(items);
		ListPanel.updateMetrics(items);
      pending = -1;
	}

	public static final void updateRating() {
      int max = threshold;
      int stat;
		if((stat = Battle.getStat(selected, 17)) > max) {
         max = stat;
		}

      // The picker runs from threshold up to the slot's stat 17, or is fixed at threshold when
      // that stat is lower.
      NumberPicker.init(threshold, max);
	}

	public static final void startRound() {
      selected = GameState.selected;
      lastSelected = -1;
      score = 0;
      threshold = 1;
		updateRating();
		if(bufferLength > 0) {
         BuildingData.buildDetailPanels(buffer[0]);
		}

		GameState.showMessage(TextTable.getText(66) + "\n\n" + TextTable.getText(356 + buffer[0]), 5000, 14286848, TextPainter.fontDefault, true);
      messageShown = true;
		// When the first slot cannot reach the threshold, field 4 of menu item 0 is set to 1;
		// moving on to another slot that can reach it sets the field back to 0.
		if(Battle.getStat(selected, 17) < threshold) {
         ListPanel.setItemValue(items, 0, 4, 1);
		}

	}

	public static final void pushByte(byte value) {
      buffer[bufferLength++] = value;
	}

	public static final void removeFirstByte() {
		if(bufferLength > 0) {
         for(int index = 1; index < bufferLength; ++index) {
            buffer[index - 1] = buffer[index];
			}

         --bufferLength;
		}

      // Runs even when the queue is empty, so the detail panels are cleared on every call.
      BuildingData.clearPanels();
	}

	public static final int update(int elapsed, int keys, int pressed) {
		if(Battle.getStat(selected, 0) == 0) {
         localTurn = true;
		} else {
         localTurn = false;
		}

      int result = -1;
      int confirm = (keys & KeyInput.actionMasks[4]) != 0?1:0;
      int back = (keys & 8388608) != 0?1:0;

		// every two seconds the title panel moves on, wrapping back to the start
		if(state != 2) {
			if(GameState.frameTime / 2000 != (GameState.frameTime - elapsed) / 2000) {
				// Equal fields 14 and 16 trigger the wrap back to 0; otherwise the panel is
				// stepped with the actionMasks[1] key.
				if(TextWindow.readField(BuildingData.titlePanel, 14) == TextWindow.readField(BuildingData.titlePanel, 16)) {
					TextWindow.writeField(BuildingData.titlePanel, 14, 0);
					ListLayout.measureText(BuildingData.titlePanel);
				} else {
					TextWindow.handleKeys(BuildingData.titlePanel, elapsed, KeyInput.actionMasks[1], 0);
				}
			}
		}

      switch(state) {
      case 0:
			// Play has come back to the last one who offered or first passed, so the round is
			// over. Its item is dropped and the next queued item starts, or 6 is returned once the
			// queue is empty.
			if(lastSelected == selected) {
				removeFirstByte();
				if(bufferLength < 1) {
					result = 6;
					reset();
				} else {
					startRound();
				}
			} else if(Battle.getStat(selected, 0) == 0) {
				result = TextWindow.handleKeys(items, elapsed, keys, pressed);
			} else if(Battle.worker != null) {
				try {
					Thread.sleep(200L);
               } catch (Throwable ignored) {
				}
			} else if(pending == -1) {
				// Starts a load for the selected slot; later frames keep waiting until pending is
				// no longer -1.
				LoadThread.start(6, selected, 0);
			} else {
				result = 5;
				if(pending == 1) {
               result = 4;
				}

            pending = -1;
			}
			break;
      case 1:
			// Confirm and back count only on frames where the picker did not take an arrow key.
			if(NumberPicker.handleKey(elapsed, keys, pressed) < 0) {
				if(confirm != 0) {
					result = 4;
					GameState.refresh(-1);
				} else if(back != 0) {
					result = 0;
					SoftKeys.resetSlide();
				}
			}
			break;
      case 2:
			if((keys & 8388608) != 0) {
				result = 0;
				SoftKeys.resetSlide();
			} else {
            BuildingData.advanceTime(elapsed, keys, pressed);
			}
			break;
      default:
			break;
		}

		// 4 is an offer and 5 is a pass; both end this slot's turn.
		if(result == 4 || result == 5) {
			if(result == 4) {
            lastSelected = selected;
            score = (short)NumberPicker.value;
            TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(selected, 26));
            TextTable.formatArgs[1] = GameTables.formatNumber(score, true);
				GameState.showMessage(TextTable.getFormattedText(67, TextTable.formatArgs), 10000, 14286848, TextPainter.fontDefault, true);
            // formatArgs is shared, so each entry is cleared once the message is built.
            TextTable.formatArgs[1] = null;
            TextTable.formatArgs[0] = null;
			} else {
            TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(selected, 26));
				GameState.showMessage(TextTable.getFormattedText(68, TextTable.formatArgs), 10000, 14286848, TextPainter.fontDefault, true);
            TextTable.formatArgs[0] = null;
				// A pass with no earlier offer marks the passer as the end point, so if nobody
				// offers, the round ends with score 0 when play comes back to that slot.
				if(lastSelected < 0) {
               lastSelected = selected;
				}
			}

			// the next value must be at least 10% higher, rounded up
			if(score > 0) {
            // For example, score 25 gives (2750 + 99) / 100 = 28.
            threshold = (short)((score * 110 + 99) / 100);
			}

			// skip slots whose stat 1 is 2 and, apart from the last one, those below the threshold
         do {
            // The exemption for lastSelected lets the loop stop there even when every other slot
            // is below the threshold.
            selected = (byte)((selected + 1) % GameState.playerCountField);
			} while(Battle.getStat(selected, 1) == 2 || selected != lastSelected && Battle.getStat(selected, 17) < threshold);

			// Play is back at the last one who offered, so that slot wins the item at score, or
			// nobody wins when score is 0. The next update in state 0 then moves on to the next
			// item.
			if(selected == lastSelected) {
				if(score > 0) {
               BuildingData.activate(buffer[0], selected, score);
               TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(lastSelected, 26));
               TextTable.formatArgs[1] = TextTable.getText(356 + buffer[0]);
               TextTable.formatArgs[2] = GameTables.formatNumber(score, true);
					GameState.showMessage(TextTable.getFormattedText(69, TextTable.formatArgs), 10000, 14286848, TextPainter.fontDefault, true);
               TextTable.formatArgs[2] = null;
               TextTable.formatArgs[1] = null;
               TextTable.formatArgs[0] = null;
				} else {
               TextTable.formatArgs[0] = TextTable.getText(356 + buffer[0]);
					GameState.showMessage(TextTable.getFormattedText(70, TextTable.formatArgs), 10000, 14286848, TextPainter.fontDefault, true);
               TextTable.formatArgs[0] = null;
				}
			} else {
				// The next slot can reach the threshold, so field 4 of menu item 0 is set back to
				// 0.
				ListPanel.setItemValue(items, 0, 4, 0);
			}

			updateRating();
			TextWindow.writeField(items, 27, 0);
         state = 0;
         result = 3;
		} else if(result > -1 && result < 3) {
         // 0, 1 or 2 selects the menu, picker or detail state.
         state = (byte)result;
         result = 3;
			if(state == 1 || state == 2) {
				GameState.refresh(8);
				SoftKeys.resetSlide();
			} else if(state == 0) {
				GameState.refresh(-1);
			}
		}

		// Callers therefore only ever see -1, 3 or 6.
		if(result > -1) {
			if(result != 6) {
            result = 3;
			}
		}

		return result;
	}

	public static final void paint(Graphics g) {
		if(bufferLength > 0) {
         switch(state) {
			case 2:
				BuildingData.paintDetail(buffer[0], g);
				break;
			default:
				g.setColor(63);
				g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
				int colorIndex;
				// A queryState result below 8 picks the title bar colours from GameTables.colors;
				// otherwise the bar is white inside a grey frame.
				if((colorIndex = BuildingData.queryState(buffer[0], (byte)2)) < 8) {
					g.setColor(16777215);
				} else {
					g.setColor(8355711);
				}

				g.drawRect(0, 1, GameCanvas.width - 1, (TextPainter.shadowLineHeight << 1) + 3);
				g.drawRect(1, 0, GameCanvas.width - 3, (TextPainter.shadowLineHeight << 1) + 5);
				if(colorIndex < 8) {
					g.setColor(GameTables.colors[12 + colorIndex]);
					g.drawRect(2, 2, GameCanvas.width - 5, (TextPainter.shadowLineHeight << 1) + 1);
					g.setColor(GameTables.colors[colorIndex]);
					g.fillRect(2, 3, GameCanvas.width - 5, (TextPainter.shadowLineHeight << 1) + 1);
				} else {
					g.setColor(16777215);
					g.fillRect(2, 2, GameCanvas.width - 4, (TextPainter.shadowLineHeight << 1) + 2);
				}

				byte[] titleLayout = (byte[])BuildingData.titlePanel[0];
				TextWindow.highlightDisabled = true;
				// Centres the title panel in the bar using its layout bounds, read as shorts 0 to
				// 3 at offset 18 of its layout bytes.
				TextWindow.paint(BuildingData.titlePanel, g, GameCanvas.width - (ShortCodec.readShort(titleLayout, 18, 2) - ShortCodec.readShort(titleLayout, 18, 0)) >> 1, 3 + TextPainter.shadowLineHeight - (ShortCodec.readShort(titleLayout, 18, 3) - ShortCodec.readShort(titleLayout, 18, 1) >> 1));
				TextWindow.highlightDisabled = false;
            Image icon;
            int iconHeight = (icon = ImageLoader.getImage(115, 0)).getHeight();
            // The icon cell is as large as the biggest of image 115 and every slot's icon, and at
            // least two text lines high, so all rows line up.
            int iconWidth = icon.getWidth();

				for(byte slot = 0; slot < GameState.playerCountField; ++slot) {
					Image slotIcon;
					int slotHeight = (slotIcon = ImageLoader.getImage(116 + Battle.getStat(slot, 26), 0)).getHeight();
					if(iconHeight < slotHeight) {
						iconHeight = slotHeight;
					}

					int slotWidth = slotIcon.getWidth();
					if(iconWidth < slotWidth) {
						iconWidth = slotWidth;
					}
				}

				if(iconHeight < TextPainter.lineHeight << 1) {
					iconHeight = TextPainter.lineHeight << 1;
				}

				int top = (TextPainter.shadowLineHeight << 1) + 9;
				// Hidden only once a round has ended without an offer.
				if(lastSelected != selected || score != 0) {
					g.drawImage(ImageLoader.getImage(116 + Battle.getStat(selected, 26), 0), 3 + (iconWidth >> 1), top + (iconHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
					TextPainter.selectFont(TextPainter.fontDefault);
					TextPainter.drawString(TextTable.getText(308 + Battle.getStat(selected, 26)), 6 + iconWidth, top + (iconHeight >> 1) - 0, Graphics.BOTTOM | Graphics.LEFT);
					short amount = (short)Battle.getStat(selected, 17);
					// While the Battle worker runs, Battle.timers is shown instead of stat 17.
					if(Battle.worker != null) {
					    amount = Battle.timers[selected];
					}

					TextPainter.drawString(GameTables.formatNumber(amount, true), 6 + iconWidth, top + (iconHeight >> 1) + 0, Graphics.TOP | Graphics.LEFT);
				}

				int menuTop = top + (iconHeight + 3);
				int boxHeight = iconHeight + TextPainter.lineHeight;
            // The bottom box spans the screen less 3 pixels on each side and holds the text 71
            // line above the icon row.
            ShortCodec.writeShortAt(ShortCodec.byteBuffer, 0, 0, 0);
            ShortCodec.writeShortAt(ShortCodec.byteBuffer, 0, 1, 0);
            ShortCodec.writeShortAt(ShortCodec.byteBuffer, 0, 2, GameCanvas.width - 6);
            ShortCodec.writeShortAt(ShortCodec.byteBuffer, 0, 3, boxHeight);
				DrawUtil.drawSpriteOutline(ShortCodec.byteBuffer, 0, g, 14286848, 3, GameCanvas.height - boxHeight - 3);
				TextPainter.selectFont(TextPainter.fontDefault);
            TextTable.formatArgs[0] = GameTables.formatNumber(score, true);
				TextPainter.drawString(TextTable.getFormattedText(71, TextTable.formatArgs), 3, GameCanvas.height - boxHeight - 3, Graphics.TOP | Graphics.LEFT);
            TextTable.formatArgs[0] = null;
				// Image 115 is shown until a positive offer exists; after that, the last bidder's
				// icon is shown.
				int imageId = 115;
				if(lastSelected > -1 && score > 0) {
					imageId = 116 + Battle.getStat(lastSelected, 26);
				}

				if(imageId > -1) {
					Image lastIcon;
					(lastIcon = ImageLoader.getImage(imageId, 0)).getWidth();
					g.drawImage(lastIcon, 3 + (iconWidth >> 1), GameCanvas.height - boxHeight - 3 + TextPainter.lineHeight + (boxHeight - TextPainter.lineHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
				}

				TextPainter.selectFont(TextPainter.fontDefault);
				if(lastSelected > -1 && score > 0) {
					TextPainter.drawString(TextTable.getText(308 + Battle.getStat(lastSelected, 26)), 6 + iconWidth, GameCanvas.height - boxHeight - 3 + TextPainter.lineHeight + (boxHeight - TextPainter.lineHeight >> 1) - 0, Graphics.BOTTOM | Graphics.LEFT);
					short amount = (short)Battle.getStat(lastSelected, 17);
					if(Battle.worker != null) {
					    amount = Battle.timers[lastSelected];
					}

					TextPainter.drawString(GameTables.formatNumber(amount, true), 6 + iconWidth, GameCanvas.height - boxHeight - 3 + TextPainter.lineHeight + (boxHeight - TextPainter.lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
				} else {
					TextPainter.drawString(TextTable.getText(307), 6 + iconWidth, GameCanvas.height - boxHeight - 3 + TextPainter.lineHeight + (boxHeight - TextPainter.lineHeight >> 1), Graphics.BOTTOM | Graphics.LEFT);
				}

				// The menu and picker appear only on the turn of a slot whose stat 0 is 0, and
				// only while the round is still open.
				if(lastSelected != selected && Battle.getStat(selected, 0) == 0) {
					byte[] menuLayout;
					int menuWidth = ShortCodec.readShort(menuLayout = (byte[])items[0], 18, 2) - ShortCodec.readShort(menuLayout, 18, 0);
					int menuLeft = GameCanvas.width - menuWidth >> 1;
					if(state != 1 && localTurn) {
						DrawUtil.drawSpriteOutline((byte[])items[0], 18, g, 14286848, menuLeft, menuTop);
						TextWindow.paint(items, g, menuLeft, menuTop);
					}

					if(state == 1) {
						int pickerLeft = GameCanvas.width - NumberPicker.textWidth >> 1;
						int pickerTop = menuTop + TextPainter.lineHeight;
						g.setColor(95);
						g.fillRect(0, pickerTop - 2, GameCanvas.width, NumberPicker.textHeight + 4);
						NumberPicker.paint(g, pickerLeft, pickerTop);
					}
				}
				break;
			}

			if(Battle.worker != null) {
				// Bit 10 of frameTime makes the hint box blink, on and off for 1024 ms each.
				if((GameState.frameTime & 1024) == 0) {
					DrawUtil.drawSpriteOutline((byte[])MenuController.hintBox[0], 18, g, 14286848, 0, 0);
					TextWindow.highlightDisabled = true;
					TextWindow.paint(MenuController.hintBox, g, 0, 0);
					TextWindow.highlightDisabled = false;
				}
			}

		}
	}
}
