package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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

	/** Presses a key that ends the game loop, and waits until the loop has ended. */
	public static void pressLast(int key) {
		Midlet.canvas.keyPressed(key);
		long end = System.currentTimeMillis() + 10000;
		while (Midlet.running) {
			Assert.assertTrue("loop still running in state " + Game.state, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** Moves the action grid's cursor to item i and selects it. */
	public static void pick(int i) {
		for (int n = 0; FishGame.selectedIndex != i; n++) {
			Assert.assertTrue(n < 20);
			press(FishGame.selectedIndex < i ? RIGHT : LEFT);
		}
		press(SELECT);
	}

	/** Waits until the tank's screens (FishGame) are in the given state. */
	public static void waitFish(int state) {
		for (int n = 0; FishGame.gameState != state; n++) {
			Assert.assertTrue("fish state " + FishGame.gameState + ", waited for " + state, n < 400);
			sleep(5);
		}
	}

	/** From the tank, a message or a shop screen back to the action grid. */
	public static void toGrid() {
		for (int n = 0; FishGame.gameState != 22; n++) {
			Assert.assertTrue("fish state " + FishGame.gameState + ", no action grid", n < 10);
			press(FishGame.gameState == 1 && !Aquarium.levelRunning && !Aquarium.feedingMode ? SELECT : RIGHT_SOFT);
		}
	}

	public static void waitState(int state) {
		long end = System.currentTimeMillis() + 20000;
		while (Game.state != state) {
			Assert.assertTrue("state " + Game.state + ", waited for " + state, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** Pauses the game loop and waits until it has stopped between frames. */
	public static void hold() {
		Midlet.paused = true;
		long f;
		do {
			f = Midlet.frameStart;
			sleep(100);
		} while (f != Midlet.frameStart);
	}

	/** Holds the loop still and paints the state now on an offscreen image. */
	public static Image shot() {
		hold();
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

	/**
	 * After the game has closed: starts it again as MicroEmulator's launcher does, in a
	 * fresh copy of the game's and the tests' classes (new statics; the record store
	 * kept), and runs the copy's test.step().
	 */
	public static void restart(Class<?> test, String step) throws Exception {
		for (int n = 0; MIDletBridge.getCurrentMIDlet() == Midlet.instance; n++) {
			Assert.assertTrue("not closed", n < 2000);
			sleep(5);
		}
		URL[] path = { new File("target/classes").toURI().toURL(), new File("target/test-classes").toURI().toURL() };
		ClassLoader copy = new URLClassLoader(path, Host.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("unnamed.") && !name.startsWith("phone."))
					return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		};
		Method common = Common.class.getDeclaredMethod("getInstance");
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		common.setAccessible(true);
		start.setAccessible(true);
		start.invoke(common.invoke(null), copy.loadClass("phone.Midlet"), MIDletBridge.getMIDletAccess());
		try {
			copy.loadClass(test.getName()).getMethod(step).invoke(null);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
