package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.toGrid;
import static unnamed.Host.waitFish;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Midlet;

/**
 * The game stored, closed and started again (Host.restart: a fresh copy of the
 * game's classes in the same MicroEmulator, whose record store keeps what the
 * copy before stored). What one start saw goes to the next through the JVM's
 * properties, which the copies share.
 */
public class StoreTest {
	static final long DAYS = 3000, DAY = 86400;

	@Test
	public void theTankComesBackAfterARestartOlderByTheTimeItWasClosed() throws Exception {
		// nothing stored: the language question, a new game with 100
		Host.start();
		Host.waitState(4);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.waitState(8);
		assertEquals(100, FishGame.money);
		assertEquals(0, Aquarium.fishCount);
		// closed at once as MicroEmulator's Close MIDlet closes it, its loop left to
		// end without opening the launcher a second time: the language is kept
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Object launcher = MIDletBridge.getCurrentMIDlet();
		Field loop = Midlet.class.getDeclaredField("gameThread");
		loop.setAccessible(true);
		((Thread) loop.get(null)).join(5000);
		assertSame(launcher, MIDletBridge.getCurrentMIDlet());
		Host.restart(StoreTest.class, "shop");
	}

	/** Second start: buys a fish named "go", places a decoration and a plant, leaves by the exit menu. */
	public static void shop() throws Exception {
		menu();
		assertEquals(1, Config.languageId);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		waitFish(22);
		Host.pick(4);
		waitFish(14);
		Host.pick(0);
		waitFish(26);
		while (FishGame.currentLevel != 10) {
			Host.press(Host.RIGHT);
			Host.sleep(200);
		}
		Host.press(Host.SELECT);
		waitFish(40);
		while (FishGame.detailView.text.length() > 0)
			Host.press(Host.LEFT);
		for (int k : new int[] { '4', '6', '6', '6' })
			Host.press(k);
		Host.press(Host.SELECT);
		waitFish(17);
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.RIGHT_SOFT);
		waitFish(14);
		Host.pick(2);
		waitFish(28);
		Host.press(Host.SELECT);
		waitFish(1);
		Host.press(Host.SELECT);
		toGrid();
		Host.press(Host.SELECT);
		waitFish(14);
		Host.pick(3);
		waitFish(27);
		Host.press(Host.SELECT);
		waitFish(1);
		Host.press(Host.SELECT);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(8);
		assertEquals(100 - 49 - 19 - 25, FishGame.money);
		Fish fish = Aquarium.fishes[0];
		WaveImage plant = Aquarium.foodItems[0];
		System.getProperties().put(StoreTest.class.getName(),
				new long[] { FishGame.money, fish.age, fish.fullness, Aquarium.uiImageX[0], plant.x, plant.rows });
		while (Game.mainMenu.selected != 6)
			Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.waitState(9);
		Host.pressLast(Host.SELECT);
		for (int n = 0; MIDletBridge.getCurrentMIDlet() == Midlet.instance; n++) {
			assertTrue("not closed", n < 2000);
			Host.sleep(5);
		}

		// DAYS pass while closed: the two times the restart counts from turned back,
		// Aquarium.saveState's own (ms), after Game.saveGame's language, 8 booleans,
		// 2 longs, 2 ints and 2 shorts, and the plant's (s), after 8 ints, 3 booleans,
		// a long, 6 shorts, 5 booleans, a short, 9 empty plant slots and the plant's 4 fields
		RecordStore store = RecordStore.openRecordStore(Achievements.storeName, false);
		byte[] game = store.getRecord(1);
		turnBack(game, 37, DAYS * DAY * 1000);
		turnBack(game, 124, DAYS * DAY);
		store.setRecord(1, game, 0, game.length);
		store.closeRecordStore();
		Host.restart(StoreTest.class, "look");
	}

	/**
	 * Third start, DAYS later: the same tank, money and fish, the fish older and hungrier,
	 * the plant grown (by a random 0 to DAYS / 3 rows, capped: none once in DAYS / 3 + 1 runs).
	 */
	public static void look() throws Exception {
		menu();
		long[] kept = (long[]) System.getProperties().get(StoreTest.class.getName());
		Fish fish = Aquarium.fishes[0];
		WaveImage plant = Aquarium.foodItems[0];
		assertEquals(kept[0], FishGame.money);
		assertEquals(1, Aquarium.fishCount);
		assertEquals(10, fish.species);
		assertEquals(2, fish.cellIds.length);
		assertEquals("go", new String(new char[] { (char) fish.cellIds[0], (char) fish.cellIds[1] }));
		assertEquals(kept[3], Aquarium.uiImageX[0]);
		assertEquals(kept[4], plant.x);
		assertEquals(0, plant.variant);
		long older = fish.age - kept[1] - DAYS * DAY;
		assertTrue("older by " + older + " s more than the time closed", older >= 0 && older < 600);
		assertTrue(fish.fullness < kept[2] - DAYS * DAY / 4);
		assertTrue(plant.rows > kept[5]);
	}

	static void turnBack(byte[] record, int at, long by) {
		long time = 0;
		for (int i = at; i < at + 8; i++)
			time = time << 8 | record[i] & 255;
		time -= by;
		for (int i = at + 7; i >= at; i--, time >>= 8)
			record[i] = (byte) time;
	}

	/** Waits for the main menu, never asked for the language. */
	static void menu() {
		for (int n = 0; Game.state != 8; n++) {
			assertTrue("state " + Game.state, Game.state != 4 && n < 4000);
			Host.sleep(5);
		}
	}
}
