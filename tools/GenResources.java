/*
 * Writes every output under one directory, OUT, which main creates before anything is opened, so
 * each write can assume it exists. main writes the language list, then reads the text source and
 * rejects it unless its ids run 0, 1, 2 with no gaps, so a text's position in en.dat equals its
 * id. It then calls characters for the binary character files and images for the PNGs. Each stream
 * is opened through open and closed by try-with-resources.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the language list, the text table built
 * from tools/en.txt (id TAB text, "\n" for a line break), the character data of the 8 tokens and
 * the winner animation, and blank placeholder images at the sizes the code lays out.
 * Run from the project root: java tools/GenResources.java
 */
public class GenResources {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        // FileOutputStream fails if the directory is missing; mkdirs does nothing if it already
        // exists.
        OUT.mkdirs();
        try (DataOutputStream out = open("multi.dat")) {
            // The entry count comes first, then a name and a file name for each entry.
            out.writeInt(1);
            out.writeUTF("English");
            out.writeUTF("en.dat");
        }
        List<String> texts = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("tools/en.txt"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                // A line without a tab gives -1 here, and substring(0, -1) then throws; a
                // non-numeric id throws NumberFormatException.
                int tab = line.indexOf('\t');
                // The id must equal the number of texts read so far, so a skipped or repeated id
                // stops the run.
                if (Integer.parseInt(line.substring(0, tab)) != texts.size()) {
                    throw new IOException("ids out of order at " + line);
                }
                // This turns the two characters backslash and n into a real line break.
                texts.add(line.substring(tab + 1).replace("\\n", "\n"));
            }
        }
        try (DataOutputStream out = open("en.dat")) {
            out.writeInt(texts.size());
            for (String text : texts) {
                // writeUTF prefixes a two-byte length, so a text longer than 65535 encoded bytes
                // throws UTFDataFormatException.
                out.writeUTF(text);
            }
        }
        characters();
        images();
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
    }

    /** Character c (0..8) is one 16x24 tile, image 132 + c, standing on the board point. */
    static void characters() throws IOException {
        try (DataOutputStream out = open("1.dat")) {
            out.writeShort(9);
            for (int c = 0; c < 9; c++) {
                out.writeByte(2);
                out.writeInt(0x00010000);
                // This packs c into both 16-bit halves, so c = 3 writes 0x00030003.
                out.writeInt((c << 16) | c);
            }
        }
        for (int c = 0; c < 9; c++) {
            // Each character c gets files 2+c, 11+c and 20+c, so c = 8 writes 10.dat, 19.dat and
            // 28.dat, and the three ranges never overlap.
            try (DataOutputStream out = open((2 + c) + ".dat")) {
                out.writeShort(1);
                out.writeShort(c);
                out.writeByte(0);
            }
            try (DataOutputStream out = open((11 + c) + ".dat")) {
                out.writeShort(1);
                out.writeByte(1);
                out.writeShort(0);
                // These offsets are minus half the 16-pixel width and minus the full 24-pixel
                // height.
                out.writeShort(-8);
                out.writeShort(-24);
            }
            try (DataOutputStream out = open((20 + c) + ".dat")) {
                // Character 8 gets one group and the others get ten, each group holding the same
                // three values.
                int groups = c == 8 ? 1 : 10;
                out.writeShort(groups);
                for (int g = 0; g < groups; g++) {
                    out.writeShort(1);
                    out.writeShort(0);
                    out.writeShort(300);
                }
            }
        }
    }

    static void images() throws IOException {
        // An id for which size returns null gets no file.
        for (int id = 2; id <= 140; id++) {
            int[] size = size(id);
            if (size != null) {
                png(id + ".png", size[0], size[1], id);
            }
        }
        png("go.png", 128, 64, 141);
        png("banner.png", 160, 24, 142);
    }

    /**
     * The checks run in order, so each "id <= n" covers only ids above the bound before it; id 4,
     * for example, fails the tests for 2 and 3 and lands on 96x48.
     */
    static int[] size(int id) {
        if (id == 73 || id == 100 || id == 105) {
            return null;
        }
        if (id == 2) return new int[] {132, 40};
        if (id == 3) return new int[] {64, 64};
        if (id <= 5) return new int[] {96, 48};
        if (id == 6) return new int[] {176, 120};
        if (id == 7) return new int[] {24, 288};
        if (id == 8) return new int[] {24, 30};
        if (id == 9) return new int[] {3, 2};
        if (id == 10) return new int[] {2, 3};
        if (id == 11) return new int[] {16, 128};
        if (id <= 13) return new int[] {16, 16};
        if (id <= 15) return new int[] {8, 8};
        if (id == 16) return new int[] {16, 48};
        if (id == 17) return new int[] {24, 24};
        if (id <= 19) return new int[] {32, 32};
        if (id <= 26) return new int[] {16, 10};
        if (id == 27) return new int[] {32, 224};
        if (id <= 54) return new int[] {32, 32};
        if (id <= 72) return new int[] {32, 16};
        if (id <= 76) return new int[] {128, 64};
        if (id == 77) return new int[] {96, 48};
        if (id <= 88) return new int[] {48, 24};
        if (id == 89) return new int[] {8, 8};
        if (id == 90) return new int[] {12, 12};
        if (id <= 94) return new int[] {18, 18};
        if (id <= 110) {
            // Ids 95 to 110 alternate orientation in blocks of four: id 99 gives block 1 and
            // 18x11, while id 103 gives block 2 and 11x18.
            int side = (id - 95) / 4;
            return side % 2 == 0 ? new int[] {11, 18} : new int[] {18, 11};
        }
        if (id <= 112) return new int[] {11, 18};
        if (id <= 114) return new int[] {18, 11};
        if (id <= 123) return new int[] {24, 24};
        if (id <= 131) return new int[] {6, 6};
        // Ids 132 to 140 fall through to here and match the 16x24 character tiles.
        return new int[] {16, 24};
    }

    /** A flat colour, picked from the id, inside a one-pixel dark border. */
    static void png(String name, int w, int h, int id) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The hue steps by 37 per id modulo 100, so id 2 gives 0.74 and id 3 gives 0.11, which
        // keeps neighbouring ids far apart in colour.
        g.setColor(Color.getHSBColor((id * 37 % 100) / 100f, 0.35f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        // drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the border inside the
        // image.
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ImageIO.write(img, "png", new File(OUT, name));
    }
}
