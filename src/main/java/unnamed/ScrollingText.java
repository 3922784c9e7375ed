/*
 * Lays out text containing markup tags into lines of a fixed pixel width, then paints a window of
 * those lines with per-run colour and outline, optional animated icons and optional vertical
 * scrolling. layout turns the string into a Vector of lines. Each line is a Vector that starts
 * with the style in force and continues with text Strings and MarkupTag style or icon entries.
 * paint walks those entries and keeps track of the current style. The first constructor turns on
 * scrolling when the text is taller than its box, and updateScroll then moves the text upward on
 * each call, wrapping it back below the box.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    /**
     * Maximum line width in pixels that layout wraps to.
     */
    public int width;
    /**
     * Number of rows paint draws: all laid-out lines with the first constructor, and fixed at 1 or
     * 2 with the others.
     */
    public int lineCount;
    public int boxHeight;
    /**
     * Index of the first line painted; changing it pages through the text.
     */
    public int firstLine;
    public int lineHeight;
    /**
     * Pixel width of the final laid-out line, or width when that measured 0.
     */
    public int lastLineWidth;
    private int iconWidth;
    private Font font;
    private MarkupTag defaultStyle;
    public Vector lines;
    public int offsetX;
    /**
     * Vertical shift applied to every painted row; more negative values move the text further up.
     */
    int scrollOffset;
    private int scrollSpeed;
    private boolean scrolling;
    public boolean atFirstPage;
    /**
     * True only after an updateScroll call that wrapped the offset.
     */
    public boolean scrollWrapped;
    private ActionSet icons;

    /**
     * layout must run before lineCount is taken from lines.size(). Scrolling starts only when all
     * lines are taller than the box, for example 6 lines of 16 pixels (96) in an 80-pixel box, and
     * then begins at startOffset. Otherwise the offset stays 0 and updateScroll does nothing.
     */
    public ScrollingText(String text, int width, int boxHeight, int scrollSpeed, int startOffset, Font font) {
        this.width = width;
        this.font = font;
        this.layout(text);
        this.lineHeight = font.getHeight();
        this.lineCount = this.lines.size();
        this.boxHeight = boxHeight;
        this.scrollSpeed = scrollSpeed;
        this.scrollOffset = 0;
        if (this.lines.size() * this.lineHeight > boxHeight) {
            this.scrolling = true;
            this.scrollOffset = startOffset;
        }

    }

    /**
     * A single-row, 240-pixel box; x and y are not stored. lineCount stays 1 however many lines
     * layout produces.
     */
    public ScrollingText(String text, int x, int y, Font font, int lineHeight) {
        this.lineHeight = lineHeight;
        this.lineCount = 1;
        this.width = 240;
        this.boxHeight = lineHeight * 1;
        this.font = font;
        this.layout(text);
    }

    /**
     * A two-row, 210-pixel box; each icon takes 16 pixels of line width when an icon set is given.
     */
    public ScrollingText(String text, int x, int y, Font font, int lineHeight, ActionSet iconSet, int unused) {
        this.lineHeight = lineHeight;
        this.lineCount = 2;
        this.width = 210;
        this.boxHeight = lineHeight * 2;

        // Without an icon set, iconWidth stays 0 and icon tags are skipped during layout.
        this.icons = iconSet;
        this.font = font;
        if (this.icons != null) {
            this.iconWidth = 16;
        }

        this.layout(text);
    }

    public final void layout(String s) {
        Stack stack = new Stack();
        // defaultStyle survives across calls, so every layout keeps the same base tag at the
        // bottom of the stack.
        if (defaultStyle == null) defaultStyle = new MarkupTag();
        stack.push(defaultStyle);

        lines = new Vector();
        boolean newLine = true;
        int lineWidth = 0;
        Vector lineItems = null;
        Object asideItem = null;
        StringBuffer buf = null;

        int i = 0;
        while (i < s.length()) {
            if (newLine) {
                lineItems = new Vector();
                lineItems.addElement(stack.peek());
                lineWidth = 0;
                buf = new StringBuffer();
                // asideItem holds whatever overflowed the previous line. A character starts the
                // new buffer; an icon tag is placed first and its width is counted.
                if (asideItem != null) {
                    if (asideItem instanceof Character) {
                        buf.append(((Character) asideItem).charValue());
                    } else if (asideItem instanceof MarkupTag && ((MarkupTag) asideItem).kind == 2 && icons != null) {
                        lineItems.addElement(asideItem);
                        lineWidth = 0 + iconWidth;
                    }

                    asideItem = null;
                }

                lines.addElement(lineItems);
                newLine = false;
            }

            int literal = 0;
            char ch;
            // A newline flushes the buffer without adding its width, because the line ends here,
            // and the newline is consumed.
            if ((ch = s.charAt(i)) == '\n') {
                if (buf.length() > 0) {
                    lineItems.addElement(buf.toString());
                }

                newLine = true;
                ++i;
            } else if (ch == '<') {
                // A '<' that ends the text is a plain character.
                if (i + 1 < s.length() && MarkupTag.indexOfPrefix(s.charAt(i + 1)) >= 0) {
                    MarkupTag tag = null;
                    int tagEnd;
                    if ((tagEnd = s.indexOf('>', i)) >= 0) {
                        tag = MarkupTag.parse(s.substring(i + 1, tagEnd));
                    }

                    // With no closing '>' or an unparsable tag, only the '<' is output as text,
                    // and the characters after it are read one by one.
                    if (tag == null) {
                        literal = 1;
                    } else {
                        // Kind 0 closes a style. Pending text is flushed first so it keeps the old
                        // style. The stack then pops, never below the base style, and the style
                        // now in force is recorded in the line.
                        if (tag.kind == 0) {
                            if (buf.length() > 0) {
                                lineItems.addElement(buf.toString());
                                lineWidth += font.stringWidth(buf.toString());
                                buf = new StringBuffer();
                            }

                            if (stack.size() > 1) {
                                stack.pop();
                            }

                            lineItems.addElement(stack.peek());
                            i = tagEnd + 1;
                        } else if (tag.kind == 1) {
                            if (buf.length() > 0) {
                                lineItems.addElement(buf.toString());
                                lineWidth += font.stringWidth(buf.toString());
                                buf = new StringBuffer();
                            }

                            lineItems.addElement(stack.push(tag));
                            i = tagEnd + 1;
                        } else if (tag.kind == 2) {
                            if (icons != null) {
                                if (buf.length() > 0) {
                                    lineItems.addElement(buf.toString());
                                    lineWidth += font.stringWidth(buf.toString());
                                    buf = new StringBuffer();
                                }

                                if (lineWidth + iconWidth > width) {
                                    newLine = true;
                                    asideItem = tag;
                                } else {
                                    lineItems.addElement(tag);
                                    lineWidth += iconWidth;
                                }
                            }

                            i = tagEnd + 1;
                        }
                    }
                } else {
                    literal = 1;
                }
            } else {
                literal = 1;
            }

            if (literal != 0) {
                int newWidth;
                // The test adds the flushed line width, the pending buffer and this character.
                // Example: width 210, lineWidth 160, buffer 40 and a 12-pixel character give 212,
                // which overflows.
                if ((newWidth = lineWidth + font.stringWidth(buf.toString()) + font.charWidth(ch)) > width) {
                    if (buf.length() > 0) {
                        lineItems.addElement(buf.toString());
                    }

                    // At the last character no later pass would start a new line, so the
                    // overflowing character's line is built and added here.
                    if (i == s.length() - 1) {
                        lineItems = new Vector();
                        lineItems.addElement(stack.peek());
                        lineWidth = font.charWidth(ch);
                        buf = new StringBuffer();
                        buf.append(ch);
                        lineItems.addElement(buf.toString());
                        lines.addElement(lineItems);
                        break;
                    }

                    // The character is carried to the next line; i still advances past it.
                    asideItem = new Character(ch);
                    newLine = true;
                } else {
                    buf.append(ch);
                    // At the last character the buffer is flushed and lineWidth takes the full
                    // measured width, which sets lastLineWidth.
                    if (i == s.length() - 1) {
                        lineItems.addElement(buf.toString());
                        lineWidth = newWidth;
                        break;
                    }
                }

                ++i;
            }
        }

        lastLineWidth = lineWidth > 0 ? lineWidth : width;
    }

    /**
     * Clips to the box plus one pixel, then draws lineCount rows from firstLine and skips indices
     * outside lines. Each row sits lineHeight below the previous one, and every row is shifted by
     * offsetX and scrollOffset.
     */
    public final void paint(Graphics g, int x, int y) {
        g.setClip(x, y, this.width + 1, this.boxHeight + 1);

        for(int row = 0; row < this.lineCount; ++row) {
            if (this.firstLine + row < this.lines.size()) {
                int lineIndex = this.firstLine + row;
                if (lineIndex >= 0) {
                    Vector items = (Vector)this.lines.elementAt(lineIndex);
                    int drawX = x + this.offsetX;
                    int drawY = y + this.scrollOffset;
                    // Style resets at the start of each row. The row's leading tag, recorded at
                    // layout time, replaces it when that tag is kind 1.
                    MarkupTag style = new MarkupTag();

                    for(int item = 0; item < items.size(); ++item) {
                        Object element;
                        if ((element = items.elementAt(item)) instanceof MarkupTag) {
                            MarkupTag tag;
                            if ((tag = (MarkupTag)element).kind == 1) {
                                style = tag;
                            } else if (tag.kind == 2 && this.icons != null) {
                                int anim;
                                // The icon index is clamped: values at or above animCount or below
                                // 0 become 0, and anything past the animations array becomes its
                                // last entry.
                                if ((anim = tag.iconIndex) >= this.icons.animCount) {
                                    anim = 0;
                                }
                                if (anim < 0) {
                                    anim = 0;
                                } else if (anim >= this.icons.animations.length) {
                                    anim = this.icons.animations.length - 1;
                                }

                                // The frame comes from the global tick, so all icons animate in
                                // step; abs keeps the index non-negative.
                                int frame = Math.abs(GameUtil.tickCount) % this.icons.animations[anim].poseIndices.length;
                                this.icons.drawPoseFlipped(g, this.icons.poses[this.icons.animations[anim].poseIndices[frame]], drawX, drawY, false);
                                KeyState.prepareGraphics(g);
                                drawX += this.iconWidth;
                            }
                        } else if (element instanceof String) {
                            String text = (String)element;
                            GameUtil.drawOutlinedText(g, text, drawX, drawY, style.color, style.outlineColor, style.outlineMode);
                            drawX += this.font.stringWidth(text);
                        }
                    }
                }
            }

            y += this.lineHeight;
        }

    }

    /**
     * Moves the text up by scrollSpeed on each call, twice as fast while key 1 or 19 is held. Once
     * the whole text has passed the top it restarts at boxHeight, just below the box, and sets
     * scrollWrapped. Example: 5 lines of 16 pixels wrap when the offset reaches -80.
     */
    public final void updateScroll() {
        this.scrollWrapped = false;
        if (this.scrolling) {
            this.scrollOffset -= this.scrollSpeed;
            if (KeyState.isKeyPressed(1, false) || KeyState.isKeyPressed(19, false)) {
                this.scrollOffset -= this.scrollSpeed;
            }

            if (this.scrollOffset <= -this.lines.size() * this.lineHeight) {
                this.scrollOffset = this.boxHeight;
                this.scrollWrapped = true;
            }
        }

    }

    /**
     * Height of the painted window of lineCount rows, which can be less than the height of all
     * laid-out lines.
     */
    public final int getContentHeight() {
        return this.lineHeight * this.lineCount;
    }
}
