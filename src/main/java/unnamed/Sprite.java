package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. A frame is its parts {rect, dx, dy} and then its
 * anchor {x, y}; it is drawn about the anchor, as it is (facing 0), mirrored
 * (facing 2) or upside down (facing 1), through GameCanvas.drawTransformed.
 */
public final class Sprite {
	private Image image = null;
	private short[][] rects = null;
	private short[][][] frames = null;
	private byte[] allFrames = null;
	// the sequence now set, and the place in it
	public byte[] animation = null;
	private int index = 0;
	private short[][] frame = null;
	private short x = 0;
	private short y = 0;
	public short width = 0;
	public short height = 0;
	// the anchor of the frame shown
	public short offsetX = 0;
	public short offsetY = 0;
	public byte facing = 0;
	// 0 drawn behind the fish, 1 in front of them
	public byte layer = 0;

	// frames of frameWidth x frameHeight side by side
	public Sprite(Image image, short frameWidth, short frameHeight) {
		short[][] rects = new short[image.getWidth() / frameWidth][];
		short[][][] frames = new short[rects.length][][];
		for (int i = 0; i < rects.length; i++) {
			rects[i] = new short[] { (short)(i * frameWidth), 0, frameWidth, frameHeight };
			frames[i] = new short[][] { { (short)i, 0, 0 }, { 0, 0 } };
		}
		init(image, rects, frames);
		width = frameWidth;
		height = frameHeight;
	}

	public Sprite(Image image, short[][] rects, short[][][] frames) {
		init(image, rects, frames);
	}

	private void init(Image image, short[][] rects, short[][][] frames) {
		this.image = image;
		this.rects = rects;
		this.frames = frames;
		allFrames = new byte[frames.length];
		for (int i = 0; i < allFrames.length; i++) allFrames[i] = (byte)i;
		setAnimation(null);
	}

	public final void setPosition(short x, short y) {
		this.x = x;
		this.y = y;
	}

	// shows the i-th frame of the sequence
	public final void setFrame(int i) {
		index = i;
		frame = frames[animation[i]];
		offsetX = frame[frame.length - 1][0];
		offsetY = frame[frame.length - 1][1];
	}

	// shows the i-th frame and takes i as the layer
	public final void setVariant(int i) {
		setFrame(i);
		layer = (byte)i;
	}

	// null sets the sequence of all frames in their order
	public final void setAnimation(byte[] sequence) {
		animation = (sequence == null) ? allFrames : sequence;
		setFrame(0);
	}

	// steps the sequence on, returns true when it has come round to its start
	public final boolean nextFrame() {
		setFrame((index + 1 < animation.length) ? index + 1 : 0);
		return index == 0;
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < frame.length - 1; i++) {
			short[] r = rects[frame[i][0]];
			int dx = frame[i][1] - offsetX;
			int dy = frame[i][2] - offsetY;
			if (facing == 2) dx = -dx - r[2];
			else if (facing == 1) dy = -dy - r[3];
			GameCanvas.drawTransformed(g, image, r[0], r[1], r[2], r[3], facing, x + dx, y + dy);
		}
	}
}
