/*
 * Static helpers for a 240-by-320 screen: a global frame counter, clipped region and frame
 * drawing, random numbers, text wrapping, splitting and outlined drawing, rectangle overlap tests,
 * resource loading and integer trigonometry. loadImage and loadImagePair rebuild images by
 * wrapping a body, stored in reversed 100-byte chunks, in the fixed pngHeader and pngTrailer
 * bytes. tick is meant to run once per frame, and tickCount then drives animation elsewhere, such
 * as icon frames in ScrollingText. The static initializer fills sinTable, which sin and cos read
 * in 3-degree steps.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    /**
     * Fixed bytes that the loaders place before every image body; the resources do not contain
     * them.
     */
    private static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    /**
     * Fixed bytes that the loaders place after every image body.
     */
    private static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Frame counter advanced by tick and read by ScrollingText to pick icon animation frames.
     */
    public static int tickCount = 0;
    public static int halfTickCount = 0;
    /**
     * One shared generator, used by both randomInRange and randomBelow.
     */
    static Random rand = new Random();
    // sine values scaled by 100000, in 3-degree steps from 0 to 90 degrees
    private static final int[] sinTable;

    /**
     * Both counters return to 0 instead of going negative on overflow. halfTickCount advances only
     * on even tickCount values, so it runs at half speed: four ticks from 0 add 2 to it.
     */
    public static void tick() {
        GameUtil.tickCount++;
        if (GameUtil.tickCount < 0) {
            GameUtil.tickCount = 0;
        }

        if (GameUtil.tickCount % 2 == 0) {
            ++GameUtil.halfTickCount;
            if (GameUtil.halfTickCount < 0) GameUtil.halfTickCount = 0;
        }

    }

    /**
     * Maps 0 to 2, 1 to 3, 2 to 0, 3 to 1; any other transform yields 0.
     */
    public static int mirrorTransform(int transform) {
        // Under the MIDP transform constants, this toggles horizontal mirroring for the four
        // non-rotating transforms, so applying it twice returns any input from 0 to 3.
        int result = 0;
        switch(transform) {
            case 0:
                result = 2; break;
            case 1:
                result = 3; break;
            case 2:
                result = 0; break;
            case 3:
                result = 1;
        }

        return result;
    }

    /**
     * Transforms 4 and above rotate a quarter turn, so the clip swaps width and height to match
     * the drawn area. Anchor 20 is TOP|LEFT in MIDP.
     */
    public static void drawRotatedRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y) {
        if (transform < 4) {
            g.setClip(x, y, w, h);
        } else {
            g.setClip(x, y, h, w);
        }
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, 20);
    }

    /**
     * The block is always taken from the image's top-left corner, whatever x and y are passed, and
     * is stored row by row with stride w.
     */
    public static int[] getPixels(Image img, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    public static void drawPixels(Graphics g, int[] pixels, int x, int y, int w, int h, int unused, boolean alpha) {
        g.setClip(x, y, w, h);
        // MicroEmulator's drawRGB does not clip and throws past the 320-pixel screen edge (the
        // quick-slot bar slides down out of view), so only the rows on screen are drawn.
        int rows = Math.min(h, 320 - y);
        // Example: y = 300 and h = 40 draws 20 rows. When y is 320 or more, rows is zero or
        // negative and nothing is drawn.
        if (rows > 0) {
            g.drawRGB(pixels, 0, w, x, y, w, rows, true);
        }
    }

    /**
     * Frames are laid out row by row across the sheet. A 64-pixel-wide sheet with 16-pixel frames
     * has 4 columns, so frame 5 comes from column 1, row 1, at source (16, frameH). frameW must
     * not exceed the image width, or columns is 0 and the modulo throws.
     */
    public static void drawImageFrame(Graphics g, Image img, int frame, int frameW, int frameH, int transform, int x, int y) {
        int columns = img.getWidth() / frameW;
        drawRotatedRegion(g, img, frame % columns * frameW, frame / columns * frameH, frameW, frameH, transform, x, y);
    }

    /**
     * Either path leaves the clip set to the drawn image's area, with axes swapped for rotated
     * transforms.
     */
    public static void drawRotatedImage(Graphics g, Image img, int x, int y, int transform) {
        if (transform == 0) {
            g.setClip(x, y, img.getWidth(), img.getHeight());
            g.drawImage(img, x, y, 20);
        } else {
            drawRotatedRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
        }

    }

    /**
     * The result runs from min up to max - 1, with max excluded; equal bounds return max and
     * reversed bounds return -1. The unsigned shift clears the sign bit so the remainder is never
     * negative. Example: min 3, max 7 gives 3 to 6.
     */
    public static int randomInRange(int min, int max) {
        if (max < min) return -1;
        if (max == min) return max;
        return min + (rand.nextInt() >>> 1) % (max - min);
    }

    /**
     * The result lies in 0 to bound - 1. A zero or negative bound becomes 1, which always yields
     * 0.
     */
    public static int randomBelow(int bound, boolean unused) {
        if (bound <= 0) bound = 1;
        return (rand.nextInt() >>> 1) % bound;
    }

    /**
     * The appended newline makes sure the loop flushes the last line. A line ends at each newline,
     * or at the first character that would make it 220 pixels or wider; the width limit is this
     * fixed 220, not maxWidth. Empty text returns one empty line.
     */
    public static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        int start = 0;
        Vector result = new Vector();
        String padded;
        int length = (padded = (new StringBuffer()).append(text).append('\n').toString()).length();

        for(int pos = 0; pos < length; ++pos) {
            boolean breakHere = false;
            if (padded.charAt(pos) == '\n') {
                breakHere = true;
            } else {
                if (font.substringWidth(padded, start, pos - start + 1) >= 220) {
                    breakHere = true;
                }
            }

            if (breakHere) {
                String line = padded.substring(start, pos);
                result.addElement(line);
                // After a width break, start stays on the overflowing character so it begins the
                // next line. After a newline, start moves past it, so "ab\ncd" yields "ab" and
                // "cd".
                start = pos;
                if (padded.charAt(pos) == '\n') {
                    start = pos + 1;
                }
            }
        }

        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    /**
     * Consecutive or trailing separators produce empty strings, and text without the separator
     * returns a single element. Example: "a,,b," split on ',' gives "a", "", "b", "".
     */
    public static String[] splitString(String text, char separator) {
        int start = 0;

        Vector parts;
        int index;
        for(parts = new Vector(); (index = text.indexOf(separator, start)) != -1; start = index + 1) {
            String part = text.substring(start, index);
            parts.addElement(part);
        }

        String last = text.substring(start);
        parts.addElement(last);
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * A negative outlineColor draws no outline. Mode 1 draws the outline copy at the four
     * one-pixel orthogonal offsets; mode 2 draws one copy up and to the left. The main text is
     * drawn last so it sits on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, byte mode) {
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            if (mode == 1) {
                g.drawString(text, x, y - 1, 20);
                g.drawString(text, x, y + 1, 20);
                g.drawString(text, x - 1, y, 20);
                g.drawString(text, x + 1, y, 20);
            } else if (mode == 2) {
                g.drawString(text, x - 1, y - 1, 20);
            }
        }

        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    public static void drawShadowText(Graphics g, String text, int x, int y, int color, int outlineColor) {
        drawOutlinedText(g, text, x, y, color, outlineColor, (byte)1);
    }

    /**
     * The x argument is not read. The shift binds looser than the minus, so this computes (240 -
     * width) >> 1 and centres on the 240-pixel screen: a 100-pixel string starts at 70.
     */
    public static final void drawCenteredText(Graphics g, String text, int x, int y, int color, Font font) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, 240 - font.stringWidth(text) >> 1, y, 0);
    }

    /**
     * Splits text into rows of perLine characters, 18 pixels apart and drawn in white (-1). The
     * block is centred using the width of the CJK glyph as every character's width. Rows are drawn
     * only when the starting y lies in 1 to 319. Example: 10 characters with perLine 4 give two
     * full rows and a 2-character row at y + 36. perLine must be positive.
     */
    public static final void drawTextGrid(Graphics g, String text, int x, int unused, int perLine, int y, int unused2, Font font) {
        g.setFont(font);
        int length;
        int fullLines = (length = text.length()) / perLine;
        int charWidth = font.charWidth('你');
        int left = 240 - charWidth * perLine >> 1;
        g.setColor(-1);
        if (length == 0) return;
        if (length < perLine) {
            g.drawSubstring(text, 0, length, 240 - charWidth * length >> 1, y, 0);
        } else {
            int line;
            if (length % perLine == 0) {
                for(line = 0; line < fullLines; ++line) {
                    if (y > 0 && y < 320) {
                        g.drawSubstring(text, line * perLine, perLine, left, y + line * 18, 0);
                    }
                }
            } else if (length % perLine != 0) {
                for(line = 0; line < fullLines; ++line) {
                    if (y > 0 && y < 320) {
                        g.drawSubstring(text, line * perLine, perLine, left, y + line * 18, 0);
                    }
                }

                if (y > 0 && y < 320) {
                    // After the loop, line equals fullLines, so the leftover characters go on the
                    // row right after the last full one.
                    g.drawSubstring(text, fullLines * perLine, length - fullLines * perLine, left, y + line * 18, 0);
                }
            }
        }
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping: (0,0,10,10) and
     * (10,0,5,5) overlap because 10 <= 0 + 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each box is placed relative to its owner's position; b1 starts at (x1 + left, y1 + top).
     */
    public static boolean rectsOverlapOffset(int x1, int y1, Bounds b1, int x2, int y2, Bounds b2) {
        // width and height are sizes, not far edges.
        return rectsOverlap(x1 + b1.left, y1 + b1.top, b1.width, b1.height, x2 + b2.left, y2 + b2.top, b2.width, b2.height);
    }

    /**
     * Copies the stream in 64-byte steps and closes it. Any exception, including one from a null
     * stream, prints a trace and returns null, so callers must handle null.
     */
    public static byte[] readAllBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];

            int read;
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            byte[] data = out.toByteArray();
            out.close();
            in.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The resource holds a 4-byte length followed by the PNG body in 100-byte
    // chunks stored in reverse order; the fixed header and trailer are added here.
    public static Image loadImage(String path) {
        Image image = null;

        try {
            Class cls = "".getClass();
            DataInputStream in = new DataInputStream(cls.getResourceAsStream(path));
            byte[] lengthBytes = new byte[4];
            in.readFully(lengthBytes);
            // The length is big-endian: bytes 00 00 01 2C give 300.
            int length = ((lengthBytes[0] & 255) << 24) + ((lengthBytes[1] & 255) << 16) + ((lengthBytes[2] & 255) << 8) + (lengthBytes[3] & 255);
            byte[] data = new byte[pngHeader.length + length + pngTrailer.length];
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, data, data.length - pngTrailer.length, pngTrailer.length);
            int chunks = length / 100;
            int remainder = length % 100;
            // The body is filled from its end backwards. The short remainder chunk comes first in
            // the stream and lands at the end of the body; each full chunk then goes just before
            // the previous one. Example: length 250 puts 50 bytes at body offset 200, then 100 at
            // 100, then 100 at 0.
            int pos = pngHeader.length + length;
            if (remainder != 0) {
                pos -= remainder;
                in.readFully(data, pos, remainder);
            }

            for(int chunk = chunks - 1; chunk >= 0; --chunk) {
                pos -= 100;
                in.readFully(data, pos, 100);
            }

            in.close();
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("loadPImage Error :").append(path).toString());
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Builds the byte array exactly as loadImage does before patching it. Any failure returns
     * null.
     */
    public static Image loadImagePair(String path, String patchPath) {
        Image image = null;

        try {
            Class cls = "".getClass();
            DataInputStream in = new DataInputStream(cls.getResourceAsStream(path));
            byte[] lengthBytes = new byte[4];
            in.readFully(lengthBytes);
            int length = ((lengthBytes[0] & 255) << 24) + ((lengthBytes[1] & 255) << 16) + ((lengthBytes[2] & 255) << 8) + (lengthBytes[3] & 255);
            byte[] data = new byte[pngHeader.length + length + pngTrailer.length];
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, data, data.length - pngTrailer.length, pngTrailer.length);
            int chunks = length / 100;
            int remainder = length % 100;
            int pos = pngHeader.length + length;
            if (remainder != 0) {
                pos -= remainder;
                in.readFully(data, pos, remainder);
            }

            for(int chunk = chunks - 1; chunk >= 0; --chunk) {
                pos -= 100;
                in.readFully(data, pos, 100);
            }

            in.close();

            // overwrite the image data from offset 41 with the second resource, skipping its 4-byte prefix
            byte[] patch;
            patch = readAllBytes("".getClass().getResourceAsStream(patchPath));
            // The patch minus its 4-byte prefix must fit inside data, or arraycopy throws and the
            // method returns null. A null patch from readAllBytes also ends in null.
            System.arraycopy(patch, 4, data, 41, patch.length - 4);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("loadPtImage Error :").append(path).toString());
            e.printStackTrace();
        }

        return image;
    }

    public static final long now() {
        return System.currentTimeMillis();
    }

    /**
     * The result is scaled by 100000, as the table is, so sin(30) is 50000. The angle is brought
     * into 0 to 359 and folded into 0 to 90 by quadrant. Angles between steps round down in the
     * folded angle: sin(31) and sin(150) both read index 10, and sin(200) reads index 6 negated,
     * giving -35837.
     */
    public static final int sin(int degrees) {
        int angle;
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }

        if (angle <= 90) {
            return sinTable[angle / 3];
        } else if (angle <= 180) {
            return sinTable[(180 - angle) / 3];
        } else {
            return angle <= 270 ? -sinTable[(angle - 180) / 3] : -sinTable[(360 - angle) / 3];
        }
    }

    /**
     * Shifts by 90 degrees, so cos(0) = sin(90) = 100000.
     */
    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Restores the full 240-by-320 clip; x and y have no effect.
     */
    public static final void resetClip(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws four nested one-pixel rectangles, each inset by one more pixel. When filled, the black
     * fill is painted first, so the inner rings draw over its edges.
     */
    public static final void drawBorderBox(Graphics g, int x, int y, int w, int h, boolean filled, int unused) {
        if (filled) {
            g.setColor(0);
            g.fillRect(x + 2, y + 2, w - 5, h - 5);
        }

        g.setColor(2827789);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(8681007);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(3420463);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(2827789);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
    }

    /**
     * A black fill inset by two pixels, framed by two nested one-pixel rectangles of the same
     * colour.
     */
    public static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(10790522);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    static {
        Image image = Image.createImage(1, 1);
        getPixels(image, 0, 0, 1, 1);
        // The 31 entries cover 0 through 90 degrees inclusive, so index 30 holds sin 90 = 100000.
        sinTable = new int[]{0, 5236, 10453, 15643, 20791, 25882, 30902, 35837, 40674, 45400, 50000, 54464, 58779, 62932,
                66913, 70711, 74314, 77715, 80902, 83867, 86603, 89101, 91355, 93358, 95106, 96593, 97815, 98769, 99452,
                99863, 100000};
    }
}
