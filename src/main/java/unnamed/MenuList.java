/*
 * Keeps a vertical list of Cell rows, each with an enabled flag and an optional cyclic frame
 * array, and paints them with a highlight on the selected row. Selection wraps at both ends and
 * skips disabled rows. Single-row moves stamp a time that paint uses to slide the highlight.
 * setCursor adds a header whose height feeds contentHeight, so call it before setOrigin centers
 * the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class MenuList {
    /**
     * Disabled rows are skipped by selection and not painted.
     */
    private boolean[] enabled = null;
    /**
     * Set by setItemFrames; such rows paint their cell plus the current frame.
     */
    private boolean[] loaded = null;
    private Cell[] items = null;
    private Cell[][] itemFrames = null;
    private byte[] frameIndex = null;
    private short[] itemOffsets = null;
    public short selected;
    /**
     * Start row of the sliding highlight.
     */
    private short previous;
    public short originX = -1;
    public short originY = -2;
    private Cell cursorItem = null;
    public int cursorHeight = 0;
    public int cursorWidth = 0;
    private int maxHeight = 0;
    private int totalHeight = 0;
    private int cursorOffset = 0;
    private static Sprite popup = null;
    /**
     * Time of the last single-row move or popup frame step.
     */
    private long lastMoveTime;

    public MenuList(Cell[] items) {
        this.items = items;
        this.enabled = new boolean[this.items.length];
        this.loaded = new boolean[this.items.length];
        this.itemFrames = new Cell[this.items.length][];
        this.frameIndex = new byte[this.items.length];
        this.itemOffsets = new short[this.items.length];

        selected = 0;
        totalHeight = this.items.length * Cell.rowHeight;

        for (int i = this.items.length; --i >= 0; ) {
            short cellWidth = this.items[i] == null ? 0 : this.items[i].width;
            // E.g. screenWidth 176 and width 100 give 38; null cells count as width 0.
            itemOffsets[i] = (short)((Config.screenWidth - cellWidth) >> 1);

            enabled[i] = true;
            loaded[i] = false;
            itemFrames[i] = null;
            frameIndex[i] = 0;

            if (maxHeight < cellWidth) maxHeight = cellWidth;
        }

        lastMoveTime = 0;
    }

    public final void setCursor(Cell cursor) {
        cursorItem = cursor;
        cursorHeight = Cell.rowHeight;
        cursorWidth = (Config.screenWidth - (Cell.margin << 1));

        cursor.setPosition(cursorWidth, 0);
        cursor.setPosition(cursor.boxWidth, 0);
        // E.g. 2 cursor rows at rowHeight 20 reserve 40 pixels.
        cursorOffset = cursor.rows * Cell.rowHeight;
    }

    public final int contentHeight() {
        // E.g. 5 rows of 20 plus that cursor: 100 + 40 + 20 = 160.
        return totalHeight + cursorOffset + (cursorItem != null ? cursorHeight : 0);
    }

    public final void setEnabled(int index, boolean value) {
        enabled[index] = value;
    }

    public final void setItemFrames(int index, Cell[] newFrames) {
        loaded[index] = true;
        itemFrames[index] = newFrames;
        frameIndex[index] = 0;
    }

    public final byte advanceFrame(int index) {
        if (loaded[index]) {
            // With 3 frames the index runs 0, 1, 2, 0; rows without frames return -1.
            if (frameIndex[index] + 1 >= itemFrames[index].length)
                frameIndex[index] = 0;
            else frameIndex[index]++;

            return frameIndex[index];
        }
        return -1;
    }

    public final void setFrame(int index, int frame) {
        if (loaded[index] && frame < itemFrames[index].length) {
            frameIndex[index] = (byte)frame;
        }
    }

    public final boolean selectIndex(int item) {
        // Wraps out-of-range indexes, then scans forward to an enabled row; at least one row must
        // be enabled for the scan to stop.
        if (item < 0)
            item = (short)(items.length - 1);
        else if (item >= items.length)
            item = 0;

        while (!enabled[item]) {
            if (++item >= items.length) item = 0;
        }
        selected = (short)item;

        return true;
    }

    private boolean tryMove(int offset) {
        // Returns false only for an in-range enabled row; a wrap or a disabled row returns true.
        selected = (short)offset;

        if (selected < 0) selected = (short)(items.length - 1);
        else if (selected >= items.length) selected = 0;
        else if (enabled[selected]) return false;

        return true;
    }

    public final void selectNext() {
        previous = selected;
        boolean isOutOfBounds;
        do {
            isOutOfBounds = tryMove(selected + 1);
        } while (!enabled[selected]);

        // Only a plain step to a neighbour restarts the slide; a wrap or a skip over a disabled
        // row leaves lastMoveTime alone.
        if (!isOutOfBounds && (selected == previous + 1 || selected == previous - 1)) {
            lastMoveTime = Midlet.frameStart;
        }
    }

    public final void selectPrevious() {
        previous = selected;
        boolean isOutOfBounds;
        do {
            isOutOfBounds = tryMove(selected - 1);
        } while (!enabled[selected]);

        if (!isOutOfBounds && (selected == previous + 1 || selected == previous - 1)) {
            lastMoveTime = Midlet.frameStart;
        }
    }

    public final void setOrigin(int x, int y) {
        if (x == -1)
            originX = 0;
        else originX = (short)x;

        if (y == -2)
            originY = (short)(Config.screenHeight - contentHeight() >> 1);
        else originY = (short)y;
    }

    public final void paint(Graphics g) {
        int includeCursor = 0;
        int width = 0;

        if (cursorItem != null) {
            cursorItem.drawAt(g, (Config.screenWidth - cursorItem.boxWidth) >> 1, originY);

            includeCursor = cursorHeight + cursorOffset;
        }


        if (popup != null) {
            int offsetY = originY + (selected * Cell.rowHeight) + includeCursor;
            // Sits 5 pixels left of the screen, centered in the selected row with its width as its
            // height.
            popup.setPosition((short)-5, (short)(offsetY + ((Cell.rowHeight - popup.width) >> 1)));
            popup.paint(g);
            // Resets lastMoveTime, so isMoving stays true while the popup is painted each frame.
            if (Midlet.frameStart - lastMoveTime > 200) {
                lastMoveTime = Midlet.frameStart;
                popup.nextFrame();
            }
        } else {
            long elapsed = Midlet.frameStart - lastMoveTime;
            int direction = previous < selected ? 1 : -1;
            int offsetY;

            // slide the highlight from the previous row during the first 200 ms
            if (elapsed > 200 || !Config.animateCursor) {
                offsetY = originY + (selected * Cell.rowHeight) + includeCursor;
            } else {
                // Previous 2, selected 3, rowHeight 20, elapsed 100: 40 + 20 * 100 / 200 = 50
                // pixels down, halfway between the rows.
                offsetY = (int)(originY + includeCursor + previous * Cell.rowHeight + direction * Cell.rowHeight * elapsed / 200);
            }

            g.setColor(0xaaddff);
            g.fillRect(Cell.margin, offsetY, Config.screenWidth - (Cell.margin << 1), Cell.rowHeight);

            g.setColor(0x00CCCC);
            g.fillRect(0, offsetY, Cell.margin, Cell.rowHeight);
            g.fillRect(Config.screenWidth - Cell.margin, offsetY, Cell.margin, Cell.rowHeight);
        }

        // Painted after the highlight so rows sit on top; disabled rows are not drawn.
        int i = items.length;
        while (--i >= 0)
            if (enabled[i]) {
                int offsetY = originY + (i * Cell.rowHeight) + includeCursor;
                if (items[i] != null) {
                    if (loaded[i]) {
                        // Frame rows start the cell left of screen center by its width; the frame
                        // follows a margin past the x the cell's paint returns.
                        width = (Config.screenWidth >> 1) - items[i].width;
                        int offsetX = items[i].paint(g, width, offsetY);
                        itemFrames[i][frameIndex[i]].paint(g, offsetX + Cell.margin, offsetY);
                    } else {
                        int offsetX = originX + itemOffsets[i];
                        items[i].paint(g, offsetX, offsetY);
                    }
                }
            }
    }

    public final boolean isMoving() {
        // 400 ms, twice the slide length.
        if (Midlet.frameStart - lastMoveTime < 400)
            return true;
        return false;
    }
}
