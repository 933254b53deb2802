package unnamed;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.app.Headless;

import phone.Midlet;

/**
 * Starts phone.Midlet in MicroEmulator's headless host, as the emulator does
 * (constructor, then startApp; record store in memory), and drives it as a
 * player does: keys in through the canvas, states and pictures out. The game
 * loop runs on its own thread: tests press keys and wait, never update.
 */
public class Host {
	public static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public static void start() {
		if (Midlet.instance == null)
			Headless.main(new String[] { "--usesystemclassloader",
					"--propertiesjad", "target/aquarium.jad", "phone.Midlet" });
	}

	/** Waits until the game loop has begun n more frames. */
	public static void frames(int n) {
		long end = System.currentTimeMillis() + 10000;
		for (int i = 0; i < n; i++) {
			long f = Midlet.frameStart;
			while (f == Midlet.frameStart) {
				Assert.assertTrue("game loop stopped in state " + Game.state, System.currentTimeMillis() < end);
				sleep(5);
			}
		}
	}

	/** Presses a key, holds it for two frames, releases it. */
	public static void press(int key) {
		Midlet.canvas.keyPressed(key);
		frames(2);
		Midlet.canvas.keyReleased(key);
		frames(1);
	}

	public static void waitState(int state) {
		long end = System.currentTimeMillis() + 20000;
		while (Game.state != state) {
			Assert.assertTrue("state " + Game.state + ", waited for " + state, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** Holds the loop still and paints the state now on an offscreen image. */
	public static Image shot() {
		Midlet.paused = true;
		long f;
		do {
			f = Midlet.frameStart;
			sleep(100);
		} while (f != Midlet.frameStart);
		Image img = Image.createImage(Config.screenWidth, Config.screenHeight);
		Game.needsRedraw = true;
		Game.paintState(img.getGraphics());
		Midlet.paused = false;
		return img;
	}

	public static int[] pixels() {
		Image img = shot();
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return px;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
