package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarkerPainter {

    // each nibble is one row of three cells
    public static short[] patternMasks = {0x0020, 0x0401, 0x0421, 0x0505, 0x0525, 0x0707,};

    // three mask indices per marker type
    public static byte[] patternIndex = {0, 1, 2, 1, 2, 0, 2, 0, 1, 3, 1, 0, 4, 0, 2, 5, 2, 1,};

    // per layer: x, y, row dx, row dy, cell dx, cell dy, image id, image frame
    public static final byte[] patternOffsets = {
            4, 5, 4, 2, 4, -2, 9, 0,
            1, 10, 4, 2, 0, 4, 10, 0,
            15, 24, 0, -4, 4, -2, 10, 2,
    };

    /**
     * x and y are converted to screen coordinates through the scroller snapshot. shadow only
     * clears a 16 by 8 box above the point and draws nothing.
     */
    public static final void drawMarker(byte dieFrame,
                                        Graphics g,
                                        int x,
                                        int y,
                                        int height,
                                        boolean shadow) {

        x = Scroller.snapshot[4] - Scroller.position[0] + x;
        y = Scroller.snapshot[5] - Scroller.position[1] + y;

        y = y + 5;

        if (shadow) {
            g.setColor(0x003F3F3F);
            g.fillRect(x - 8, y - 4 - 20, 16, 8);
            return;
        }

        byte mcls = dieFrame;

        if (mcls >= 6) {
            int idx = mcls;
            Image image = ImageLoader.getImage(0x07, 0);
            // Image 7 is split into 12 equal rows, so types 6 to 17 map to rows 0 to 11.
            int rc = image.getHeight() / 12;

            // A height of 10 puts the bottom at y; each further 10 raises it by 7 pixels.
            ImageLoader.drawImageRegion(g,
                    image,
                    0,
                    rc * (idx - 6),
                    image.getWidth(),
                    rc,
                    0,
                    x,
                    y + 7 - height * 7 / 10,
                    Graphics.HCENTER | Graphics.BOTTOM);

            return;
        }

        Image image;
        image = ImageLoader.getImage(0x08, 0);

        // The base image is centred on x with its bottom 7 pixels below y; layer offsets are
        // relative to its top-left.
        int xx = x - (image.getWidth() >> 1);
        int yy = y - image.getHeight() + 7;

        g.drawImage(image, xx, yy, Graphics.TOP | Graphics.LEFT);

        int i = 0;
        int mi = mcls * 3;

        // i steps through patternOffsets by 8 per layer, mi through the marker's three
        // patternIndex entries.
        for (int w = 0; w < 3; w++, i += 8, mi++) {
            // The low nibble is the first row; 0x0421 sets cell 0, then cell 1, then cell 2, a
            // diagonal.
            short mask = patternMasks[patternIndex[mi]];
            Image img = ImageLoader.getImageCached(patternOffsets[i + 6], 0, patternOffsets[i + 7]);
            int offsetX = patternOffsets[i + 0];
            int offsetY = patternOffsets[i + 1];

            for (int j = 0; j < 3; j++) {
                int px = offsetX;
                int py = offsetY;

                int maskLine = mask & 0xF;
                for (int k = 0; k < 3; k++) {
                    if ((maskLine & (1 << k)) != 0) {
                        g.drawImage(img,
                                xx + px,
                                yy + py,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    px += patternOffsets[i + 4];
                    py += patternOffsets[i + 5];
                }

                offsetX += patternOffsets[i + 2];
                offsetY += patternOffsets[i + 3];

                mask = (short) (mask >> 4);
            }
        }
    }

}
