package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import phone.Midlet;

/** Game.saveGame and Game.loadGame, as Achievements stores and reads the game back. */
public class StoreRulesTest {
	static final int DAY = 86400;

	@Test
	public void whatIsStoredLoadsBackTheSameWithTheFoodPiecesLeft() throws Exception {
		Host.start();
		Host.waitState(4);
		Host.press(Host.SELECT);
		Host.waitState(8);
		byte[] fresh = save();
		// both kinds of food dropped into the tank, a few columns each
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		for (int kind = 0; kind < 2; kind++) {
			Host.toGrid();
			Host.pick(0);
			Host.waitFish(15);
			Host.pick(kind);
			Host.waitFish(1);
			Midlet.canvas.keyPressed(Host.SELECT);
			Host.sleep(1500);
			Midlet.canvas.keyReleased(Host.SELECT);
			Host.press(Host.RIGHT_SOFT);
		}
		Midlet.paused = true;
		Host.sleep(300);
		assertTrue(Aquarium.bubbleLiveCount >= 21 && Aquarium.airBubbleLiveCount >= 14);
		// pieces eaten as a fish eats them: columns left part full, one left empty
		eat("bubble", 1);
		eat("bubble", 2);
		for (int i = 9; i < 16; i++)
			eat("bubble", i);
		eat("airBubble", 3);
		// and all else that is stored, unlike a new game
		Config.musicOn = true;
		Config.hintsOn = Config.fullScreen = Config.autoSave = Config.animated = Config.showHints = false;
		FishGame.money = 1234;
		FishGame.totalSpent = 56;
		Aquarium.addFishOrKid((byte) 10, "bof", false);
		Aquarium.addFishOrKid((byte) 16, "ab", true);
		Aquarium.fishes[0].age = 40 * DAY;
		Aquarium.fishes[1].age = 2 * DAY;
		Aquarium.fishes[0].fullness = Aquarium.fishes[1].fullness = 500000;
		Aquarium.foodItems[3] = new WaveImage(Aquarium.algaeImages[2], (byte) 2, 5, Aquarium.minAlgaeHeight, 100, 200);
		Aquarium.foodItems[3].lastFlip = System.currentTimeMillis() / 1000;
		Aquarium.uiImageX[1] = 60;
		Aquarium.uiImageX[4] = 200;
		Aquarium.spriteActive[0] = Aquarium.spriteActive[3] = true;
		Aquarium.hasAirPump = Aquarium.hasLightBulb = Aquarium.tankTwo = true;
		Aquarium.bubbleSpawnTimer = 7;
		String stored = describe();
		byte[] game = save();

		load(fresh);
		assertEquals(0, Aquarium.fishCount);
		load(game);
		assertEquals(stored, describe());
	}

	static byte[] save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Game.saveGame(new DataOutputStream(bytes), true);
		return bytes.toByteArray();
	}

	/** Reads a stored game back as Achievements.load does, then sets up the tank as loading goes on to do. */
	static void load(byte[] game) throws Exception {
		Game.loadGame(new DataInputStream(new ByteArrayInputStream(game)), true);
		Aquarium.initTank();
	}

	static Object field(String name) throws Exception {
		Field f = Aquarium.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void eat(String kind, int slot) throws Exception {
		((int[]) field(kind + "ColY"))[slot] = 0;
		((int[]) field(kind + "ColLive"))[slot >> 3]--;
		Field count = Aquarium.class.getField(kind + "LiveCount");
		count.setInt(null, count.getInt(null) - 1);
	}

	static String describe() throws Exception {
		StringBuffer s = new StringBuffer();
		s.append("settings ").append(Config.languageId).append(Config.musicOn).append(Config.hintsOn)
				.append(Config.fullScreen).append(Config.autoSave).append(Config.animated).append(Config.showHints);
		s.append("\nmoney ").append(FishGame.money).append(' ').append(FishGame.totalSpent);
		s.append("\nfish");
		for (int i = 0; i < Aquarium.fishCount; i++) {
			Fish f = Aquarium.fishes[i];
			s.append(' ').append(f.species).append(':');
			for (int k = 0; k < f.cellIds.length; k++)
				s.append((char) f.cellIds[k]);
			s.append(' ').append(f.age).append(' ').append(f.kid).append(' ').append(f.fullness);
		}
		s.append("\nplants");
		for (int i = 0; i < 10; i++) {
			WaveImage p = Aquarium.foodItems[i];
			if (p != null)
				s.append(' ').append(i).append(':').append(p.variant).append(',').append(p.x).append(',').append(p.y)
						.append(',').append(p.rows).append(',').append(p.lastFlip);
		}
		s.append("\ndecorations");
		for (int i = 0; i < Aquarium.uiImageX.length; i++)
			s.append(' ').append(Aquarium.uiImageX[i]);
		s.append("\ncreatures");
		for (int i = 0; i < Aquarium.spriteActive.length; i++)
			s.append(' ').append(Aquarium.spriteActive[i]);
		s.append("\nupgrades, tank ").append(Aquarium.hasAirPump).append(Aquarium.hasLightBulb).append(Aquarium.tankTwo);
		s.append("\nwater ").append(Aquarium.sunlight).append(' ').append(Aquarium.oxygen);
		for (int kind = 0; kind < 2; kind++) {
			String name = kind == 0 ? "bubble" : "airBubble";
			int[] x = (int[]) field(name + "ColX"), y = (int[]) field(name + "ColY"), live = (int[]) field(name + "ColLive");
			s.append("\nfood ").append(name).append(' ').append(Aquarium.class.getField(name + "SpawnTimer").getInt(null))
					.append(' ').append(Aquarium.class.getField(name + "LiveCount").getInt(null)).append(':');
			for (int i = 0; i < x.length; i++)
				if (i % 8 != 0 && live[i >> 3] != 0 && y[i] != 0)
					s.append(' ').append(x[i]).append(',').append(y[i]);
		}
		return s.toString();
	}
}
