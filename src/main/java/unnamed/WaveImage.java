/*
 * Draws one image stacked fc times upward from a bottom-anchored point, nudging each row one pixel
 * left or right of the row below. Drawing is skipped when the stack lies off screen relative to
 * the given origin. While the stack is visible, the per-row directions are rerandomized every 200
 * ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class WaveImage {
  public Image image = null;
  public byte variant = -1;
  public short imageHeight = 0;
  public short rows = 1;
  public short x = 0;
  public short y = 0;
  private boolean[] flips = null;
  public long lastFlip = 0;
  private long lastFlipTime = 0;

  public WaveImage(Image image, byte variant, int fc, int ic, int x, int y) {
    this.image = image;
    this.variant = variant;
    if (image != null) imageHeight = (short)image.getHeight();
    this.x = (short)x;
    // Stored y is the top of the bottom copy.
    this.y = (short)(y - imageHeight);
    rows = (short)fc;
    // draw reads flips[i] for each row, so ic must be at least fc.
    flips = new boolean[ic];

    int i = flips.length;
    while (--i >= 0) flips[i] = (i % 2) == 0;
  }

  public final void draw(Graphics g, int minX, int minY) {
    int newX = x - minX;
    int newY = y - minY;
    boolean visibleX = (newX + image.getWidth()) > 0;
    boolean visibleY = (newY + imageHeight) > 0;

    boolean inScreenX = newX < Config.screenWidth;
    boolean inScreenY = newY - (rows - 1) * imageHeight < Config.screenHeight;

    if (visibleX && visibleY && inScreenX && inScreenY) {
      for (int i = 0; i <  rows; i++) {
        g.drawImage(image, newX, newY - i * imageHeight, 0);
        // Shifts accumulate: flips true, true place three rows at offsets 0, +1, +2.
        newX += (flips[i] ? 1 : -1);
      }

      // re-randomize the horizontal wobble of each row every 200 ms
      if (Midlet.frameStart - lastFlipTime > 200) {
        lastFlipTime = Midlet.frameStart;
        for (int i = rows; --i >= 0; ) {
          flips[i] = (Aquarium.random.nextInt() & 1) == 0;
        }
      }
    }
  }
}
