package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Written for the first build, which had no Cell: a text in the game's bitmap fonts.
 * It holds the characters' own codes; ^ breaks a line, codes 1..31 show frame code-1 of iconSprite
 * (centred on the line).
 * A font file (/res/*.fnt): glyph count, per glyph its char code (short), x in the strip (short)
 * and width with its gap (byte), then the strip's PNG length (int) and bytes. The glyph art is a placeholder.
 */
public final class Cell {
    // font slots: 0 en.fnt, 1 num.fnt (tried first by drawText), 2 the language's font
    private static short[][] glyphCodes = null;
    private static short[][] glyphX = null;
    private static byte[][] glyphWidths = null;
    private static Image[] glyphImages = null;
    private static int fontCount = 0;

    public static int fontHeight = 0;
    public static int lineHeight = 0;
    // a menu row
    public static int rowHeight = 0;
    // a typical glyph's advance
    public static int charWidth = 0;
    // the widest glyph's advance: the room one more character takes
    public static int spacing = 0;
    public static int gap = 4;
    // the menus' side bands and the soft keys' distance from the bottom
    public static int margin = 0;
    // how far a text reaches below its y
    public static int textOffset = 0;
    public static Sprite iconSprite = null;

    public short[] frameIds = null;
    // one-line width
    public short width = 0;
    // after setPosition: the widest row, the rows, the height shown, the first row shown (from 1)
    public short boxWidth = 0;
    public int rows = 0;
    public int height = 0;
    public int state = 1;
    private int roomRows = 0;
    private short[] rowStarts = null;
    private short[] rowEnds = null;

    public Cell(String text) {
        this(toIds(text));
    }

    public Cell(short[] ids) {
        frameIds = ids;
        width = (short) measure(ids);
    }

    private static short[] toIds(String text) {
        short[] ids = new short[text.length()];
        for (int i = ids.length; --i >= 0; ) {
            ids[i] = (short) text.charAt(i);
        }
        return ids;
    }

    public static void loadFonts(String[] names, int slots) {
        glyphCodes = new short[slots][];
        glyphX = new short[slots][];
        glyphWidths = new byte[slots][];
        glyphImages = new Image[slots];
        fontCount = 0;
        for (int i = 0; i < names.length; i++) {
            loadFont(names[i]);
        }
    }

    // reads a font into the next slot
    public static boolean loadFont(String name) {
        try {
            DataInputStream in = new DataInputStream(Midlet.openResource("/res/" + name));
            int count = in.readShort();
            short[] codes = new short[count];
            short[] xs = new short[count];
            byte[] widths = new byte[count];
            for (int i = 0; i < count; i++) {
                codes[i] = in.readShort();
                xs[i] = in.readShort();
                widths[i] = in.readByte();
                if (spacing < widths[i]) spacing = widths[i];
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            glyphImages[fontCount] = ImageCache.decodeImage(png);
            fontHeight = glyphImages[fontCount].getHeight();
            glyphCodes[fontCount] = codes;
            glyphX[fontCount] = xs;
            glyphWidths[fontCount] = widths;
            fontCount++;
            lineHeight = fontHeight + 3;
            rowHeight = fontHeight + 7;
            charWidth = fontHeight >> 1;
            margin = fontHeight + 4;
            textOffset = fontHeight;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // the font slot and glyph of character c as slot << 16 | glyph, looking from slot first on; -1 if none has it
    private static int find(int c, int first) {
        for (int n = 0; n < fontCount; n++) {
            int f = (first + n) % fontCount;
            for (int i = glyphCodes[f].length; --i >= 0; ) {
                if (glyphCodes[f][i] == c) return f << 16 | i;
            }
        }
        return -1;
    }

    // draws ids[from..to) on one line (only measures when g is null), returns the x after them
    private static int drawIds(Graphics g, short[] ids, int from, int to, int x, int y, int first) {
        for (int i = from; i < to; i++) {
            int c = ids[i];
            if (c > 0 && c < 32) {
                if (iconSprite != null) {
                    if (g != null) {
                        iconSprite.setFrame(c - 1);
                        iconSprite.setPosition((short) x, (short) (y + (fontHeight - iconSprite.height >> 1)));
                        iconSprite.paint(g);
                    }
                    x += iconSprite.width;
                }
            } else if (c != '^' && (c = find(c, first)) >= 0) {
                int f = c >> 16;
                c &= 0xffff;
                if (g != null) {
                    g.drawRegion(glyphImages[f], glyphX[f][c], 0, glyphWidths[f][c], fontHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += glyphWidths[f][c];
            }
        }
        return x;
    }

    public static int measure(short[] ids) {
        return drawIds(null, ids, 0, ids.length, 0, 0, 0);
    }

    // numbers and money, in num.fnt where it has the character
    public static int drawText(Graphics g, String text, int x, int y) {
        short[] ids = toIds(text);
        return drawIds(g, ids, 0, ids.length, x, y, 1);
    }

    // one line; x -199 centres it on the screen
    public final int paint(Graphics g, int x, int y) {
        if (x == -199) x = (Config.screenWidth - width) >> 1;
        return drawIds(g, frameIds, 0, frameIds.length, x, y, 0);
    }

    public final void append(Cell other) {
        short[] ids = new short[frameIds.length + other.frameIds.length];
        System.arraycopy(frameIds, 0, ids, 0, frameIds.length);
        System.arraycopy(other.frameIds, 0, ids, frameIds.length, other.frameIds.length);
        frameIds = ids;
        width = (short) measure(ids);
    }

    // lays the text out in rows of at most w pixels, broken between words and at ^;
    // h is the room's height (0: room for all rows); returns the rows
    public final int setPosition(int w, int h) {
        short[] ids = frameIds;
        rowStarts = new short[ids.length + 1];
        rowEnds = new short[ids.length + 1];
        rows = 0;
        boxWidth = 0;
        int start = 0;
        int space = -1;
        int x = 0;
        for (int i = 0; i <= ids.length; i++) {
            if (i == ids.length || ids[i] == '^') {
                addRow(start, i);
                start = i + 1;
                space = -1;
                x = 0;
            } else {
                if (ids[i] == ' ') space = i;
                x = drawIds(null, ids, i, i + 1, x, 0, 0);
                if (x > w && space > start) {
                    addRow(start, space);
                    start = space + 1;
                    space = -1;
                    x = drawIds(null, ids, start, i + 1, 0, 0, 0);
                }
            }
        }
        roomRows = h > 0 ? h / lineHeight : rows;
        height = (rows < roomRows ? rows : roomRows) * lineHeight;
        state = 1;
        return rows;
    }

    private void addRow(int start, int end) {
        rowStarts[rows] = (short) start;
        rowEnds[rows] = (short) end;
        int w = drawIds(null, frameIds, start, end, 0, 0, 0);
        if (boxWidth < w) boxWidth = (short) w;
        rows++;
    }

    // the rows that fit in the room, from the first one shown
    public final void drawAt(Graphics g, int x, int y) {
        for (int r = state - 1; r < rows && r < state - 1 + roomRows; r++) {
            drawIds(g, frameIds, rowStarts[r], rowEnds[r], x, y, 0);
            y += lineHeight;
        }
    }

    // scrolls a row down (true) or up (false) while rows lie beyond the room
    public final void setChecked(boolean down) {
        if (down) {
            if (state - 1 + roomRows < rows) state++;
        } else if (state > 1) {
            state--;
        }
    }
}
