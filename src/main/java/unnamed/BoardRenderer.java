/*
 * Draws the 40-cell ring of an isometric board and loads or releases the images it needs.
 * computeOffset turns a cell slot into a position relative to the board origin. It lays out slots
 * 0..10 directly and mirrors the rest, and drawScene calls it for each visible cell before drawing
 * edges, separators, overlays, cells, symbols, team outlines or stacks. loadResources walks all 40
 * cells to fill goImage and the symbol cache that drawScene later reads for type-73 cells and
 * symbols. offsetX and offsetY are shared scratch state: every computeOffset call overwrites them
 * and drawScene adds its per-layer shifts on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardRenderer
{
    /**
     * Image ids of the overlay drawn on each separator row, indexed by row + 9 for rows -9..8; a
     * negative entry draws no overlay for that row.
     */
    public static int[] levelCodes =
    {
        55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
        65, 66, 67, 68, 69, 70, 71, 72
    };

    /**
     * Screen offset of a board cell, set by computeOffset.
     */
    public static int offsetX, offsetY;

    /**
     * Image of the go cell
     */
    public static Image goImage;

    /**
     * Outline colors, one row per team 0..3, indexed by an animation frame 0..4; the last three
     * entries in each row are equal, so frames 2..4 show one color.
     */
    public static int[][] colorTable =
    {
        {8323072, 13565952, 16711680, 16711680, 16711680},    // RED
        {32512, 52992, 65280, 65280, 65280},                  // GREEN
        {127, 207, 255, 255, 255},                            // BLUE
        {11829248, 14268416, 16773120, 16773120, 16773120}    // YELLOW
    };

    /**
     * Puts the offset of slot 0..39 into offsetX/offsetY, ten slots per side. Slots past 20 are
     * mirrored in x and slots past 10 in y, so only slots 0..10 are laid out directly. A unit of
     * -1 skips the unit shift.
     */
    public static final void computeOffset(int slot, int unit)
    {
        boolean swapX, swapY;

        swapX = false;
        swapY = false;

        // Slots 21..39 fold to 19..1 and flip x; slot 25 becomes 15 and the next test folds it to
        // 5 and flips y as well, while slot 30 becomes 10 and flips x only.
        if (slot > 20)
        {
            swapX = true;
            slot = 40 - slot;
        }

        if (slot > 10)
        {
            swapY = true;
            slot = 20 - slot;
        }

        offsetY = 0;
        offsetX = 0;

        switch (slot)
        {
            default:
                // Middle slots step 32 left and 16 up per slot from the slot-0 corner at (0, 176):
                // slot 3 gives (-(96 + 16), -(48 + 8) + 176) = (-112, 120).
                offsetX -= (slot << 5) + 16;
                offsetY -= (slot << 4) + 8;
                // fall through

            case 0:
                offsetX += 0;
                offsetY += 176;
                break;

            case 10:
                // Slot 10 is set outright; the default formula would give (-336, 8) for it.
                offsetX = -352;
                offsetY = 0;
                break;
        }

        // Applied before mirroring, so the shift follows the slot's side. With integer division,
        // unit 1 moves a middle slot by (-2, 1), slot 10 by x -4 and slot 0 by y 2.
        if (unit > -1)
        {
            // With unit 0 only the fixed terms act: a middle slot moves by (+10, -5), slot 10 by x
            // +20 and slot 0 by y -10; unit 2 gives a middle slot (-14, +7).
            switch (slot)
            {
                default:
                    offsetX += -(64 * unit * 3 / 16) + 10;
                    offsetY += (32 * unit * 3 / 16) - 5;
                    break;

                case 10:
                    offsetX += -(64 * unit * 3 / 8) + 20;
                    break;

                case 0:
                    offsetY += (32 * unit * 3 / 8) - 10;
                    break;
            }
        }

        // Mirroring after the layout lets one table serve all four sides: slot 25 ends at (176,
        // -88), the negation of slot 5's (-176, 88), and slot 20 at (0, -176).
        if (swapX)
        {
            offsetX = -offsetX;
        }

        if (swapY)
        {
            offsetY = -offsetY;
        }
    }

    /**
     * Loads the go image and the cached symbols and advances LoadThread.counter once per cell, 40
     * steps in all.
     */
    public static final void loadAll()
    {
        loadResources(true);
    }

    /**
     * Releases the cached symbols and clears goImage.
     */
    public static final void unloadAll()
    {
        loadResources(false);
    }

    public static final void loadResources(boolean load)
    {
        int imageId;
        int frameId;
        int cell;
        byte order;
        byte index;

        // Walks every slot 0..39 with the same order and frame rules drawScene uses, so load, draw
        // and unload address the same cache entries.
        for (index = 0; index < 40; ++index)
        {
            // retrieve the cell type (level code)
            cell = GameTables.getCell(index, 0);

            // NOTE: only middle track cells are from secondary category
            // all corner cells are from the primary category
            order = 0;

            // The side number index / 10 picks the cellOrder entry, so index 15 reads cellOrder[1]
            // while 0, 10, 20 and 30 keep order 0.
            if ((index % 10) != 0)
            {
                // determine if cell is from primary or secondary order
                order = GameTables.cellOrder[index / 10];
            }

            // the result of this lookup is not used
            GameTables.getCell(index, 2);

            // goImage is rebuilt for each type-73 cell found; a failed load is swallowed and
            // leaves the previous goImage in place.
            if (load)
            {
                try
                {
                    // A pageIndex above 0 takes the pageFiles entry minus its last four
                    // characters and loads /go_<name>.png; any other index loads /go.png.
                    if (cell == 73)
                    {
                        String path = "/go";

                        if (GameStateManager.pageIndex > 0)
                        {
                            String bannerFile = GameStateManager.pageFiles[GameStateManager.pageIndex];
                            bannerFile = bannerFile.substring(0, bannerFile.length() - 4);
                            path = new StringBuffer().append(path).append("_").append(bannerFile).toString();
                        }

                        goImage = Image.createImage(new StringBuffer().append(path).append(".png").toString());
                    }
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                // Unloading clears goImage on every iteration, whatever the cell type.
                goImage = null;
            }

            // next load/unload the symbol image
            if ((imageId = GameTables.getCell(index, 3)) > -1)
            {
                // A negative frame falls back to frame 0, matching the clamp drawScene applies
                // before drawing the symbol.
                frameId = GameTables.getCell(index, 5);

                if (frameId < 0)
                {
                    frameId = 0;
                }

                if (load)
                {
                    // a) load the image into the cache
                    ImageLoader.getImageCached(imageId, frameId, order);
                }
                else
                {
                    // b) remove it from the cache (which is the same as
                    // unloading the cell)
                    ImageLoader.removeCachedImage(imageId, frameId, order);
                }
            }

            if (load)
            {
                // Counted only when loading, so a full load adds 40 to the counter.
                ++LoadThread.counter;
            }
        }
    }

    /**
     * Draws the board cells for one render pass.
     *
     * @param g the Graphics object to draw on.
     * @param pass the render pass.
     * @param team the owner whose cells are outlined (pass 1).
     * @param index the current frame of the outline color (pass 1).
     */
    public static final void drawScene(Graphics g, byte pass, byte team, byte index)
    {
        // Any Throwable raised while drawing silently abandons the rest of this pass, including
        // all rows not yet reached.
        try
        {
            // retrieve the scroller coordinates
            int left = Scroller.snapshot[0];
            int top = Scroller.snapshot[1];
            int right = Scroller.snapshot[2];
            int bottom = Scroller.snapshot[3];
            int curX = Scroller.snapshot[4];
            int curY = Scroller.snapshot[5];

            // the true current coordinates
            int viewX = curX - Scroller.position[0];
            // viewX/viewY are the screen position of the board origin; every draw adds them to
            // board coordinates.
            int viewY = curY - Scroller.position[1];

            // the offsets must be transfered to the min/max coords.
            left -= viewX;
            // bottom keeps screen coordinates and is compared with each row's screen y below.
            top -= viewY;
            right -= viewX;

            if (pass == 0)
            {
                // draw the black board edges
                g.setColor(0x000000);

                // Each of the four outer edges is drawn five times, each copy one pixel further
                // out in y and two in x, giving a five-pixel border.
                for (int edge = 0; edge < 5; ++edge)
                {
                    g.drawLine(
                        0 + viewX, 207 + edge + viewY, 415 + viewX + (edge << 1), viewY);

                    g.drawLine(
                        0 + viewX, -(208 + edge) + viewY,
                        415 + viewX + (edge << 1), -1 + viewY);

                    g.drawLine(
                        -416 + viewX - (edge << 1), viewY, -1 + viewX, 207 + edge + viewY);

                    g.drawLine(
                        -416 + viewX - (edge << 1), -1 + viewY,
                        -1 + viewX, -(208 + edge) + viewY);
                }
            }

            // the separator color
            g.setColor(0xA3E7C4);

            // current row and first visible row
            int sy0 = -9;
            // sy1 is the first row whose separator is painted; rows between sy0 and sy1 are walked
            // only so their cells can reach into view from above.
            int sy1 = -9;

            // screen y of the current row
            int y;

            // skip the rows above the visible area
            if ((y = -144 + viewY) < top)
            {
                // Negative top rounds away from zero: top -40 gives -((40 + 15) / 16) = -3, so the
                // walk starts at row -3 with y = viewY - 48.
                if (top < 0)
                {
                    // round towards the top
                    sy1 = sy0 = -((-top + 16 - 1) / 16);
                }
                else
                {
                    // Non-negative top starts two rows early, clamped to 0..9: top 40 gives sy1 =
                    // 2 and sy0 = 0.
                    sy1 = sy0 = top / 16;
                    sy0 -= 2;

                    // clamp to board rows
                    if (sy0 < 0)
                    {
                        sy0 = 0;
                    }

                    if (sy0 > 9)
                    {
                        sy0 = 9;
                    }
                }

                y = sy0 * 16 + viewY;
            }

            // When bottom is above viewY + 1 the walk runs 33 pixels past bottom but not beyond
            // viewY + 1: with viewY 100, bottom 50 gives 83 and bottom 80 gives 113, capped to
            // 101; otherwise the && short-circuits and yEnd stays bottom.
            int yEnd = bottom;

            // check bottom for scroller overscan
            if (bottom < viewY + 1 && (yEnd = bottom + 32 + 1) > viewY + 1)
            {
                yEnd = viewY + 1;
            }

            // Row -9 is always entered when the walk starts there; rows go top to bottom 16 pixels
            // apart, so lower rows paint over those above.
            for (; sy0 < 10 && (sy0 < -8 || y < yEnd); sy0++, y += 16)
            {
                // -1 is a skip value for a cell that is not painted
                int c0 = -1;
                int c1 = -1;
                int c2 = -1;
                int c3 = -1;

                // Rows -9 and 9 carry corners 20 and 0, and row 0 carries corners 10 and 30, each
                // only when its x range crosses the view.
                switch (sy0)
                {
                    case -9:
                    case 9:
                        if (left <= 64 && right >= -64)
                        {
                            c2 = 20;

                            if (sy0 == 9)
                            {
                                c2 = 0;
                            }
                        }

                        break;

                    case 0:
                        if (left <= -288 && right >= -416)
                        {
                            c2 = 10;
                        }

                        if (left <= 416 && right >= 288)
                        {
                            c3 = 30;
                        }

                        break;

                    default:
                        break;
                }

                // levelIndex skips 0: rows -9..-1 keep their value and rows 0..8 become 1..9.
                int levelIndex = sy0;

                if (sy0 >= 0)
                {
                    levelIndex++;
                }

                // overlay drawn on the level separator
                Image overlayImage = null;

                if (sy0 < 9)
                {
                    // ring counts rows out from the middle: rows -1 and 0 are ring 0, rows -9 and
                    // 8 are ring 8.
                    int ring = sy0;

                    if (sy0 < 0)
                    {
                        // retrieve the 0-based value
                        ring = -ring - 1;
                    }

                    int xMax0;
                    int xMin0;

                    // left extent of the row
                    if ((xMin0 = -(xMax0 = (8 - ring) * 32)) < left)
                    {
                        xMin0 = left;
                    }
                    else if (xMin0 - 96 <= right)
                    {
                        // Left-end cell: row -9 gives 19, row -1 gives 11, row 0 gives 9, row 8
                        // gives 1.
                        c0 = 10 - levelIndex;
                    }

                    // right extent of the row
                    if (xMax0 > right)
                    {
                        xMax0 = right;
                    }
                    else if (xMax0 + 96 >= left)
                    {
                        // Right-end cell: row -9 gives 21, row -1 gives 29, row 0 gives 31, row 8
                        // gives 39.
                        c1 = 30 + levelIndex;
                    }

                    // Separators are painted only in pass 0, for rows from sy1 on whose top lies
                    // above bottom.
                    if (pass == 0 && sy0 >= sy1 && y < bottom)
                    {
                        int imageLeft = 0;
                        int imageRight = 0;
                        int imageId;

                        // sy0 is at most 8 here, so the index stays within 0..17.
                        if ((imageId = levelCodes[sy0 + 9]) > -1)
                        {
                            // The overlay is centred on x 0 and spans half its width to each side.
                            imageLeft = -(imageRight = (
                                overlayImage = ImageLoader.getImage(
                                    imageId, 0)).getWidth() >> 1);
                        }

                        if (imageLeft < left)
                        {
                            imageLeft = left;
                        }

                        if (imageRight > right)
                        {
                            imageRight = right;
                        }

                        // An overlay clamped to an empty span is dropped.
                        if (imageRight < imageLeft)
                        {
                            overlayImage = null;
                        }

                        // The fill covers the whole clamped row and is skipped only when the
                        // overlay spans it entirely; the overlay is drawn over it after the row's
                        // cells.
                        int fillWidth;

                        // fill the separator outside the overlay image
                        if ((fillWidth = xMax0 - xMin0) > 0 && (xMin0 < imageLeft || xMax0 > imageRight))
                        {
                            g.fillRect(xMin0 + viewX, y, fillWidth, 16);
                        }
                    }
                }

                // there are four cells that can be painted if visible
                for (int edge = 0; edge < 4; ++edge)
                {
                    byte cell = (byte) c0;

                    if (edge == 1)
                    {
                        cell = (byte) c1;
                    }
                    else if (edge == 2)
                    {
                        cell = (byte) c2;
                    }
                    else if (edge == 3)
                    {
                        cell = (byte) c3;
                    }

                    // if the cell is to be painted...
                    if (cell > -1)
                    {
                        // Unit -1 keeps the plain slot position, which every pass then shifts by
                        // viewX/viewY.
                        computeOffset(cell, -1);

                        switch (pass)
                        {
                            case 0:
                            {
                                int cellType = GameTables.getCell(cell, 0);
                                byte order = 0;

                                // NOTE: only middle track cells are from secondary category
                                // all corner cells are from the primary category
                                if ((cell % 10) != 0)
                                {
                                    order = GameTables.cellOrder[cell / 10];
                                }

                                int frame;

                                // Frame and order follow the same rules as loadResources so the
                                // cached entry it filled is found.
                                if ((frame = GameTables.getCell(cell, 2)) < 0)
                                {
                                    frame = 0;
                                }

                                Image cellImage;

                                // Type-73 cells use goImage from loadResources instead of the
                                // cache.
                                if (cellType == 73)
                                {
                                    cellImage = goImage;
                                }
                                else
                                {
                                    // order is passed in the same argument of getImageCached and
                                    // drawImageRegion that pass 2 fills with its transform.
                                    cellImage = ImageLoader.getImageCached(cellType, frame, order);
                                }

                                // draw the cell centered on its position
                                ImageLoader.drawImageRegion(
                                    g, cellImage,
                                    0, 0,
                                    cellImage.getWidth(),
                                    cellImage.getHeight(),
                                    order,
                                    offsetX + viewX,
                                    offsetY + viewY,
                                    Graphics.HCENTER | Graphics.VCENTER);

                                // draw the cell symbol if it exists
                                int symbolId;

                                if ((symbolId = GameTables.getCell(cell, 3)) > -1)
                                {
                                    int symbolFrame;

                                    if ((symbolFrame = GameTables.getCell(cell, 5)) < 0)
                                    {
                                        symbolFrame = 0;
                                    }

                                    Image symbolImage = ImageLoader.getImageCached(symbolId, symbolFrame, order);

                                    // category 5 cells shift the symbol by side
                                    if (BuildingData.categoryOf(cell) == 5)
                                    {
                                        // Side 0 shifts the symbol by (-8, 4), side 1 by (-8, -4),
                                        // side 2 by (8, -4) and side 3 keeps (8, 4); changing
                                        // offsetX/offsetY in place affects only this cell, since
                                        // computeOffset resets them for the next.
                                        int dx = 8;
                                        int dy = 4;

                                        switch (cell / 10)
                                        {
                                            case 0:
                                                dx = -8;
                                                break;

                                            case 1:
                                                dx = -8;
                                                dy = -4;
                                                break;

                                            case 2:
                                                dy = -4;
                                                break;

                                            default:
                                                break;
                                        }

                                        offsetX += dx;
                                        offsetY += dy;
                                    }

                                    ImageLoader.drawImageRegion(
                                        g, symbolImage,
                                        0, 0,
                                        symbolImage.getWidth(),
                                        symbolImage.getHeight(),
                                        order,
                                        offsetX + viewX, offsetY + viewY,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                }

                                break;
                            }

                            case 1:
                                // outline the cells owned by the team
                                if (team > -1 && BuildingData.readSlot(cell, 2) == team)
                                {
                                    // Frames past 4 reflect back: 5 becomes 8 - 5 = 3 and 8
                                    // becomes 0, so 0..8 ping-pongs through the five colors; the
                                    // reflected index also stays for later cells.
                                    if (index > (colorTable[0].length - 1))
                                    {
                                        index = (byte)
                                            ((colorTable[0].length - 1 << 1) - index);
                                    }

                                    // team selects the colorTable row, one per team 0..3.
                                    g.setColor(colorTable[team][index]);

                                    // Even sides outline a parallelogram whose top edge runs 32
                                    // right and 16 down and whose side edge runs 64 left and 32
                                    // down; odd sides swap the two.
                                    int startX = 16;
                                    int topWidth = 32;
                                    int topHeight = 16;
                                    int sideWidth = 64;
                                    int sideHeight = 32;

                                    // odd sides are transposed
                                    if ((cell / 10 & 1) == 1)
                                    {
                                        startX = -16;
                                        topWidth = 64;
                                        topHeight = 32;
                                        sideWidth = 32;
                                        sideHeight = 16;
                                    }

                                    int lineX = startX + (offsetX + viewX);
                                    // The outline starts 24 pixels above the cell position.
                                    int lineY = -24 + (offsetY + viewY);

                                    // two pixel wide outline
                                    for (int w = 0; w < 2; ++w)
                                    {
                                        // For w = 1 each edge is redrawn one pixel lower and
                                        // pulled two pixels inward, giving a two-pixel outline.
                                        g.drawLine(
                                            lineX, lineY + w,
                                            lineX + topWidth - 1 - (w << 1), lineY + topHeight - 1);

                                        g.drawLine(
                                            lineX - 1, lineY + w,
                                            lineX - sideWidth + (w << 1), lineY + sideHeight - 1);

                                        g.drawLine(
                                            lineX - sideWidth + (w << 1), lineY + sideHeight,
                                            lineX - sideWidth + topWidth - 1,
                                            lineY + sideHeight + topHeight - 1 - w);

                                        g.drawLine(
                                            lineX + topWidth - 1 - (w << 1), lineY + topHeight,
                                            lineX - sideWidth + topWidth,
                                            lineY + sideHeight + topHeight - 1 - w);
                                    }
                                }

                                break;

                            case 2:
                                if (BuildingData.categoryOf(cell) == 5)
                                {
                                    // The stack size comes from slot 5, replaced by Battle.buffer
                                    // while Battle.worker exists.
                                    int count = BuildingData.readSlot(cell, 5);

                                    if (Battle.worker != null)
                                    {
                                        count = Battle.buffer[cell];
                                    }

                                    if (count > 0)
                                    {
                                        int dx = -24;
                                        int dy = -12;
                                        int stepX = 8;
                                        int transform = 0;

                                        // Side 0 starts at (24, -12), side 1 at (24, 12), side 2
                                        // at (-24, 12), side 3 at (-24, -12); sides 1 and 3 step
                                        // left and use transform 2.
                                        switch (cell / 10)
                                        {
                                            case 0:
                                                dx = 24;
                                                break;

                                            case 1:
                                                dx = 24;
                                                dy = 12;
                                                stepX = -8;
                                                transform = 2;
                                                break;

                                            case 2:
                                                dy = 12;
                                                break;

                                            case 3:
                                                stepX = -8;
                                                transform = 2;
                                                break;

                                            default:
                                                break;
                                        }

                                        int stackImageId = 89;

                                        // the selected count is drawn as a single image
                                        // with the opposite transform
                                        if (count == MenuScreen.choices[1][MenuScreen.selected[1]])
                                        {
                                            // A count equal to the current menu choice collapses
                                            // to one image 90 with the other transform.
                                            stackImageId = 90;
                                            count = 1;

                                            if (transform == 0)
                                            {
                                                transform = 2;
                                            }
                                            else
                                            {
                                                transform = 0;
                                            }
                                        }

                                        // Centering: with 3 images and stepX 8 the start moves by
                                        // dx - 8 and dy - 4, so the images land at -8, 0 and +8 in
                                        // x and -4, 0 and +4 in y around (dx, dy).
                                        Image stackImage = ImageLoader.getImageCached(stackImageId, 0, transform);

                                        // center the stack on the cell
                                        offsetX += dx - ((count - 1) * stepX >> 1);
                                        offsetY += dy - ((count - 1) * 4 >> 1);

                                        int n = 0;

                                        // Each image has its bottom a quarter of its width below
                                        // the position and steps stepX across and 4 down, so later
                                        // images overlap earlier ones.
                                        while (n < count)
                                        {
                                            ImageLoader.drawImageRegion(g, stackImage,
                                                0, 0,
                                                stackImage.getWidth(),
                                                stackImage.getHeight(),
                                                transform,
                                                offsetX + viewX, offsetY + viewY + (stackImage.getWidth() >> 2),
                                                Graphics.HCENTER | Graphics.BOTTOM);
                                            n++;
                                            offsetX += stepX;
                                            offsetY += 4;
                                        }
                                    }
                                }

                                break;

                            default:
                                break;
                        }
                    }
                }

                if (overlayImage != null)
                {
                    // Drawn after the row's cells, the overlay sits on top of them, centred on the
                    // board origin.
                    g.drawImage(overlayImage, viewX, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        catch (Throwable thr)
        {
        }
    }
}
