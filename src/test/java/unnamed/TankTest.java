package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.toGrid;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;

/**
 * The tank's jobs, played from the action grid (FishGame state 22): 0 feed,
 * 1 tank status and the net, 2 watch a fish, 4 shop. Run in name order: the
 * 100 of money that a new game starts with pays for two fish.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TankTest {
	@BeforeClass
	public static void toTheTank() {
		Host.start();
		Host.waitState(4);
		Host.press(Host.SELECT);
		Host.waitState(8);
		Host.press(Host.SELECT);
		Host.waitState(12);
		assertEquals(1, FishGame.gameState);
	}

	static void waitFor(String what, BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Host.sleep(10);
		}
	}

	static int[] paint() {
		Image img = Image.createImage(Config.screenWidth, Config.screenHeight);
		Game.needsRedraw = true;
		Game.paintState(img.getGraphics());
		int[] px = new int[Config.screenWidth * Config.screenHeight];
		img.getRGB(px, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);
		return px;
	}

	/** Whether a change shows: painted before and after it with the loop, and the tank behind, held still. */
	static boolean shows(Runnable change) {
		Host.hold();
		paint(); // steps the sprites that step when painted
		int[] before = paint();
		change.run();
		boolean shown = !Arrays.equals(before, paint());
		Midlet.paused = false;
		return shown;
	}

	/** Buys a fish of species 10 in the shop and goes back to the tank; returns its index. */
	static int buyFish() {
		toGrid();
		Host.pick(4);
		Host.pick(0);
		assertEquals(26, FishGame.gameState);
		while (FishGame.currentLevel != 10)
			Host.press(FishGame.currentLevel < 10 ? Host.RIGHT : Host.LEFT);
		int count = Aquarium.fishCount;
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		assertEquals(count + 1, Aquarium.fishCount);
		toGrid();
		Host.press(Host.RIGHT_SOFT);
		int n = 0;
		while (Aquarium.fishes[n].aliveState <= 0)
			n++;
		return n;
	}

	@Test
	public void a_theNetCleansUnderBothHalvesAndFishFleeToTheFarWall() throws Exception {
		Fish fish = Aquarium.fishes[buyFish()];
		// two pieces of dirt: days of dirt in the water
		for (int i = 0; i < 2; i++) {
			Aquarium.bubbleY[i] = 100;
			Aquarium.bubbleKind[i] = 1;
		}
		Aquarium.bubbleCount = 2;
		Aquarium.oxygen = 524288 * 98 / 100;
		toGrid();
		Host.pick(1);
		assertEquals(20, FishGame.gameState);
		assertTrue("the status offers the net", shows(() -> Aquarium.bubbleCount = 0));
		Aquarium.bubbleCount = 2;
		Host.press(Host.SELECT);
		assertTrue(Aquarium.feedingMode);

		// the net to the fish's left, near enough to scare it
		int[] gap = new int[1];
		waitFor("the net gets near the fish", () -> {
			gap[0] = (fish.x >> 8) - Aquarium.viewport.getCameraX() - Aquarium.cameraX;
			if (gap[0] >= 30 && gap[0] <= 80 && fish.x >> 8 < 280)
				return true;
			Host.press(gap[0] > 55 ? Host.RIGHT : Host.LEFT);
			return false;
		}, 15000);
		int netX = Aquarium.viewport.getCameraX() + Aquarium.cameraX;
		Aquarium.bubbleX[0] = (short) (netX - 18);
		Aquarium.bubbleX[1] = (short) (netX + 18);
		Host.press(Host.SELECT);
		waitFor("the fish flees to the far wall", () -> fish.homeX == (Aquarium.maxX - 2) << 8, 1500);
		int x = fish.x;
		Host.frames(10);
		assertTrue(fish.x > x);
		waitFor("the net catches both pieces", () -> Aquarium.bubbleCount == 0, 3000);
		assertEquals(0, Aquarium.bubbleKind[0] + Aquarium.bubbleKind[1]);
		assertEquals(524288, Aquarium.oxygen);

		// the status's hours of oxygen left, counted at once: one fish uses one unit of oxygen each 32 s
		Aquarium.oxygenHoursLeft = -1;
		FishRulesTest.field("lastOxygenDecay").setLong(null, 0);
		waitFor("the hours are counted", () -> Aquarium.oxygenHoursLeft != -1, 1000);
		assertEquals(Aquarium.oxygen * 32000L / 3600000, Aquarium.oxygenHoursLeft);
	}

	@Test
	public void b_aWatchedFishShowsItsCardAndIsSold() {
		FishGame.money = 500;
		buyFish(); // a second fish: the list goes on to it after the first is sold
		toGrid();
		Host.pick(2);
		waitFor("a fish is chosen", () -> FishGame.selectedFish >= 0, 1000);
		Fish fish = Aquarium.fishes[FishGame.selectedFish];
		Host.press(Host.SELECT);
		assertEquals(19, FishGame.gameState);
		// the placeholder art draws a bar's full and empty parts alike: only its texts show
		assertTrue("the age in days", shows(() -> fish.age += 10 * 86400));
		assertTrue("the name", shows(() -> fish.cell = new Cell("Wanda the Second")));

		int count = Aquarium.fishCount, money = FishGame.money;
		Host.press(Host.LEFT_SOFT);
		assertEquals(41, FishGame.gameState);
		int refund = GameConstants.fishSizes[fish.species] / 2 * fish.energy / 524288;
		Host.press(Host.SELECT);
		assertEquals(money + refund, FishGame.money);
		assertEquals(count - 1, Aquarium.fishCount);
		assertEquals(-1, fish.aliveState);

		// back to the list: the fish sold is gone from it, the other shows and is sold too
		Host.press(Host.SELECT);
		waitFor("the list is back", () -> FishGame.gameState == 19 && FishGame.selectedFish >= 0, 1000);
		assertTrue(Aquarium.fishes[FishGame.selectedFish].aliveState > 0);
		Host.press(Host.LEFT_SOFT);
		Host.press(Host.SELECT);
		assertEquals(0, Aquarium.fishCount);
	}

	@Test
	public void c_feedingEmptiesTheChosenBoxOnly() {
		toGrid();
		Host.pick(0);
		assertEquals(15, FishGame.gameState);
		Aquarium.bubbleSpawnTimer = 14; // two drops left, not fifty
		Host.press(Host.SELECT);
		assertTrue(Aquarium.levelRunning);
		Midlet.canvas.keyPressed(Host.SELECT);
		waitFor("box 0 empties", () -> Aquarium.bubbleSpawnTimer == 0, 5000);
		Midlet.canvas.keyReleased(Host.SELECT);
		assertEquals(14, Aquarium.bubbleLiveCount);
		assertEquals(0, Aquarium.airBubbleLiveCount);
		assertEquals(350, Aquarium.airBubbleSpawnTimer);

		toGrid();
		Host.pick(0);
		assertTrue(FishGame.checkedFlags[0]);
		assertFalse(FishGame.checkedFlags[1]);
		assertTrue("the feed screen marks box 0 empty", shows(() -> FishGame.checkedFlags[0] = false));
		int money = FishGame.money;
		Host.press(Host.SELECT);
		assertEquals("an empty box offers a refill", 31, FishGame.gameState);
		Host.press(Host.SELECT);
		assertEquals(15, FishGame.gameState);
		assertEquals(money - 7, FishGame.money);
		assertEquals(350, Aquarium.bubbleSpawnTimer);
		assertFalse(FishGame.checkedFlags[0]);
	}

	@Test
	public void d_aBoughtFishSwimsEatsAgesAndStarves() {
		Fish fish = Aquarium.fishes[buyFish()];
		assertEquals(1, FishGame.gameState);
		int x = fish.x, y = fish.y, age = fish.age;
		waitFor("it swims", () -> fish.x != x || fish.y != y, 2000);
		waitFor("it ages", () -> fish.age > age, 2000);

		fish.fullness = 300000; // hungry after days without food
		toGrid();
		Host.pick(0);
		Host.press(Host.RIGHT);
		Host.press(Host.SELECT);
		Midlet.canvas.keyPressed(Host.SELECT);
		waitFor("food drops", () -> Aquarium.airBubbleLiveCount >= 14, 3000);
		Midlet.canvas.keyReleased(Host.SELECT);
		Host.press(Host.RIGHT_SOFT);
		fish.homeX = fish.drawX; // where it swims to now: reached, it looks for food
		fish.homeY = fish.drawY;
		int food = Aquarium.bubbleLiveCount + Aquarium.airBubbleLiveCount;
		waitFor("it eats", () -> fish.fullness > 300000, 30000);
		assertTrue(Aquarium.bubbleLiveCount + Aquarium.airBubbleLiveCount < food);

		// starved: held at the last crumb, though food is still in the water
		waitFor("it starves", () -> {
			fish.fullness = Math.min(fish.fullness, 1);
			return fish.aliveState == 0;
		}, 2000);
		waitFor("belly up", () -> fish.sprite.facing == 1, 1000);
		fish.y = 256; // near the top, not a minute away
		waitFor("it is taken out", () -> fish.aliveState == -1, 3000);
		assertEquals(0, Aquarium.fishCount);
	}

	@Test
	public void e_aFishAtTheEndOfItsStrengthBesideAnotherIsPushedAndTheTankGoesOn() {
		FishGame.money = 500;
		buyFish();
		buyFish();
		Fish weak = null, strong = null;
		for (int n = Aquarium.firstFishIndex; n <= Aquarium.lastFishIndex; n++)
			if (Aquarium.fishes[n].aliveState > 0) {
				strong = weak;
				weak = Aquarium.fishes[n];
			}
		// held near death 10 px from the other for 3 s, neither swimming off: the two meet and push
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
			weak.energy = 32;
			weak.action = strong.action = 0;
			weak.x = strong.x + (10 << 8);
			weak.y = strong.y;
			Host.frames(1);
		}
		assertTrue(weak.aliveState > 0);
	}
}
