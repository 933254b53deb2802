package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Config;
import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.KeyInput;

public class Midlet extends MIDlet implements Runnable {
	/** Should the game main loop be running? */
	public static volatile boolean running = true;
	/** Was the loop temporarily paused? (e.g. game on background) */
	public static volatile boolean paused = false;
	/** Main game class in charge of running. */
	private static Game engine = null;
	private static Thread gameThread = null;
	/** Points to the only instance of the visible canvas. */
	public static GameCanvas canvas = null;

	/** Holds the visual configuration and access to the LCD. */
	public static Display display = null;
	/** Current time in milliseconds measured at the beginning of each frame. */
	public static long frameStart;
	/** Single reference to itself (main instance of declared class). */
	public static Midlet instance = null;

	/**
	 * Midlet constructor, initializes all game objects and launches the game
	 * thread.
	 */
	public Midlet() {
		// reference to the instance of the midlet
		instance = this;
		// create the engine object (platform independent game code)
		engine = new Game();
		// create object that takes care of input, creates graphics
		canvas = new GameCanvas(engine);
		// set the current canvas for key input to work
		KeyInput.setCanvas(canvas);
		// create the game thread
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void startApp() throws MIDletStateChangeException {
		// obtain display interface
		display = Display.getDisplay(this);
		// set initial canvas
		if (display.getCurrent() != canvas)
			display.setCurrent(canvas);
		// resume game on start (after pause)
		resumeGame();
	}

	public void pauseApp() {
		// put game on pause
		pauseGame();
		notifyPaused();
	}

	public static void resumeGame() {
		if (paused) {
			KeyInput.clearLastKey();
			paused = false;
			Game.resetGame();
		}
	}

	public static void pauseGame() {
		if (!paused) {
			// clear last button press
			KeyInput.clearLastKey();
			paused = true;
		}
	}

	public synchronized void destroyApp(boolean arg) {
		// end the game loop
		stopLoop();
		// release the display, once: the ended loop calls here again
		if (display == null)
			return;
		display.setCurrent(null);
		display = null;
		Game.stopAudio();
		notifyDestroyed();
	}

	public void run() {
		// load the global config preferences
		Config.init();
		Game.loadVersion();

		while (running) {
			if (paused) {
				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
				continue;
			}

			frameStart = System.currentTimeMillis();

			// process current screen
			Game.update();

			// draw rendered frames
			renderFrame();

			long elapsedTime = System.currentTimeMillis() - frameStart;
			if (Config.checkSlowFrames && (elapsedTime > 3000)) {
				pauseGame();
				resumeGame();
			}

			if (elapsedTime < 30) {
				try {
					Thread.sleep(30 - elapsedTime);
				} catch (Exception ex) {
				}
				continue;
			}
			try {
				Thread.sleep(10L);
			} catch (Exception ex) {
			}
			Thread.yield();
		}

		// terminate once the loop has finished
		destroyApp(false);
	}

	public static void stopLoop() {
		running = false;
	}

	public static void renderFrame() {
		// mark a frame as pending, cleared once it has been painted
		GameCanvas.painted = true;
		// request a repaint of the canvas
		canvas.repaint();
		// wait until finished drawing
		if (Config.waitForRepaint) {
			while (GameCanvas.painted)
				Thread.yield();
		}
		// otherwise force the pending repaint immediately
		else {
			canvas.serviceRepaints();
		}
	}

	public static final InputStream openResource(String file) {
		return instance.getClass().getResourceAsStream(file);
	}

	/**
	 * Asks the platform to handle <tt>url</tt>.
	 * 
	 * @param url
	 *            address to be handled by the platform
	 * @return the platform's answer, or false if the request failed
	 **/
	public static boolean openPlatformUrl(String url) {
		try {
			return instance.platformRequest(url);
		} catch (Exception ex) {
			return false;
		}
	}
}
