/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no
 * registry serves: draws an image flipped or turned through the transforms
 * of MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Draws the whole image, flipped and then turned counter-clockwise as manipulation asks. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case FLIP_HORIZONTAL | ROTATE_90:
				transform = Sprite.TRANS_MIRROR_ROT270;
				break;
			default:
				transform = Sprite.TRANS_NONE;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
