/*
 * Plays a banner animation driven by offset: up to 1500 the image slides in from the right while
 * bouncing, up to 2250 it is revealed in three widening clip steps, then it is drawn whole, and
 * past 3250 it is striped with lines. initBanner must run first, since it loads the image and sets
 * the start values; advance then moves offset once the start delay is spent, never past limit.
 * setLimit caps how far the animation can go, and releaseBanner drops the image that draw needs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBanner
{
    public static Image bannerImage = null;

    public static int bannerY;
    public static int bannerX;

    public static int offset;
    public static int limit;
    public static int delay = 0;

    public static final void initBanner()
    {
        bannerImage = ImageLoader.getImage(2, 0);
        offset = 0;
        limit = 0;
        delay = 2;
        // bannerY equals the vertically centred top, so the bounce can lift the banner to y 0;
        // bannerX is half of screen width plus image width.
        bannerY = GameCanvas.height - bannerImage.getHeight() >> 1;
        bannerX = GameCanvas.width + bannerImage.getWidth() >> 1;
    }

    public static final void releaseBanner()
    {
        bannerImage = null;
    }

    public static final void setLimit(int limit)
    {
        ScrollBanner.limit = limit;
    }

    /**
     * The initial delay of 2 swallows the first two calls; limit starts at 0, so offset stays 0
     * until setLimit raises it.
     */
    public static final void advance(int step)
    {
        if (delay > 0)
        {
            --delay;
            return;
        }

        offset += step;

        if (offset > limit)
        {
            offset = limit;
        }
    }

    public static final void draw(Graphics g)
    {
        // paint the banner
        int width = bannerImage.getWidth();
        int height = bannerImage.getHeight();
        // Subtracting bannerX leaves the image roughly centred horizontally.
        int x = GameCanvas.width - bannerX;
        int y = GameCanvas.height - height >> 1;

        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        boolean resetClip = false;

        if (offset > 2250)
        {
            g.drawImage(bannerImage, x, y, Graphics.TOP | Graphics.LEFT);

            if (offset > 3250)
            {
                for (int i = 0; i < height; i += 2)
                {
                    g.drawLine(x, y + i, x + width, y + i);
                }
            }
        }
        else if (offset > 1500)
        {
            // save the current clip
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();

            int w;

            if (offset > 2000)
            {
                w = 132;
            }
            else if (offset > 1750)
            {
                w = 78;
            }
            else
            {
                w = 59;
            }

            g.setClip(x, y, w, height);
            resetClip = true;
            g.drawImage(bannerImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // save the current clip
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();

            // bounce phase within each 500 step interval
            int phase = offset % 500 - 250;
            // phase runs -250..249: at offsets 250, 750 and 1250 the lift equals bannerY, and at
            // multiples of 500 it is 0, giving three bounces; x starts at the screen width and
            // reaches the centred x at offset 1500.
            y -= (bannerY - bannerY * (phase * phase) / 62500);
            x += bannerX * (1500 - offset) / 1500;

            g.setClip(x, y, 59, height);
            resetClip = true;
            g.drawImage(bannerImage, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // restore the clip after drawing the banner
        if (resetClip)
        {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
