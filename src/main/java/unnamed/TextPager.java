/*
 * Holds per-frame animation arrays (pose index, horizontal and vertical speed, and two flags)
 * sized by the counting constructor, plus static text helpers. drawPagedText wraps text by
 * character width, skips lines before startLine and draws lines downward until maxY. It returns
 * the final y and a count of lines processed at or past maxY.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
    public short frameCount;
    public short[] poseIndices;
    public short[] speedX;
    public short[] speedY;
    public boolean[] canAttack;
    public boolean[] canStrike;

    public TextPager(short count) {
        this.frameCount = count;
        this.poseIndices = new short[count];
        this.speedX = new short[count];
        this.speedY = new short[count];
        this.canAttack = new boolean[count];
        this.canStrike = new boolean[count];
    }

    public TextPager() {
    }

    /**
     * Adds charWidth for each character; empty text gives 0.
     */
    public static int measureWidth(String text, Font font) {
        int width = 0;

        for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            width += font.charWidth(ch);
        }

        return width;
    }

    /**
     * Each pass finds the break in the remaining text, draws the line if it is at or after
     * startLine and still above maxY, then drops it from text. The last piece, which needs no
     * break, is always drawn at the current y, even past maxY. The result is {y, hiddenLines}.
     */
    public static int[] drawPagedText(Graphics g, String text, Font font, int maxWidth, int maxY, int startLine, int unused, int y, int unused2) {
        int lineIndex = 0;
        int hiddenLines = 0;

        while (true) {
            // find where the current line ends; 0 means the rest fits on one line
            int breakIndex;
            int width = 0;
            int pos = 0;
            while (true) {
                if (pos >= text.length()) {
                    breakIndex = 0;
                    break;
                }

                char ch;
                if ((ch = text.charAt(pos)) == '\n') {
                    breakIndex = pos + 1;
                    break;
                }

                width += font.charWidth(ch);
                if (width > maxWidth) {
                    breakIndex = pos;
                    break;
                }

                ++pos;
            }

            if (breakIndex == 0) {
                g.drawString(text, 5, y, 0);
                return new int[]{y, hiddenLines};
            }

            String line;
            // A newline break leaves the newline out of the drawn line but skips past it in text.
            // A width break keeps the overflowing character for the next line.
            if (text.charAt(breakIndex - 1) == '\n') {
                line = text.substring(0, breakIndex - 1);
            } else {
                line = text.substring(0, breakIndex);
            }

            if (lineIndex >= startLine && y < maxY) {
                g.drawString(line, 5, y, 0);
                y = y + font.getHeight() + 5;
            }

            // Counts each line processed while y is at or past maxY, including the line whose
            // drawing pushed y there.
            if (y >= maxY) {
                ++hiddenLines;
            }

            ++lineIndex;
            text = text.substring(breakIndex, text.length());
        }
    }
}
