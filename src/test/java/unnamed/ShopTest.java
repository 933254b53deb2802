package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.toGrid;
import static unnamed.Host.waitFish;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import phone.Midlet;

/**
 * The shop, reached from the tank's action grid (FishGame state 22). One game
 * plays the tests in name order; the change of tank closes it, so it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	@BeforeClass
	public static void toTheActionGrid() {
		Host.start();
		Host.waitState(4);
		Host.press(Host.SELECT);
		Host.waitState(8);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.waitState(12);
		waitFish(22);
	}

	/** Moves the grid's cursor to item i, selects it and waits for the state it opens. */
	static void pick(int i, int state) {
		Host.pick(i);
		waitFish(state);
	}

	static int sum(short[] prices) {
		int sum = 0;
		for (short price : prices)
			sum += price;
		return sum;
	}

	static String text(short[] ids) {
		char[] c = new char[ids.length];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) ids[i];
		return new String(c);
	}

	@Test
	public void aFishBoughtKeepsTheNameTypedForIt() {
		toGrid();
		FishGame.money = 200;
		pick(4, 14);
		pick(0, 26);
		Host.press(Host.SELECT);
		waitFish(40);
		assertEquals("blacktip", FishGame.detailView.text);
		for (int i = 0; i < 8; i++)
			Host.press(Host.LEFT);
		for (int key : new int[] { '2', '2', '6', '6', '6', '3', '3', '3' })
			Host.press(key);
		Host.press(Host.SELECT);
		waitFish(17);
		assertEquals(200 - GameConstants.fishSizes[0], FishGame.money);
		assertEquals(1, Aquarium.fishCount);
		Fish fish = Aquarium.fishes[Aquarium.lastFishIndex];
		assertEquals(0, fish.species);
		assertEquals("bof", text(fish.cell.frameIds));
		assertEquals("bof", text(fish.cellIds));
	}

	@Test
	public void bACreatureBoughtLivesInTheTank() {
		toGrid();
		FishGame.money = 100;
		pick(4, 14);
		pick(1, 29);
		Host.press(Host.SELECT);
		waitFish(1);
		assertTrue(Aquarium.spriteActive[0]);
		assertEquals(100 - GameConstants.spawnRanges[0], FishGame.money);
	}

	/** Issue 4 item 1: decorations and plants were read crossed. */
	@Test
	public void cEachDecorationAndPlantIsPlacedAsItselfForItsPrice() {
		int money = sum(GameConstants.priceSteps) + sum(GameConstants.spawnOffsets);
		FishGame.money = (short) money;
		for (int i = 0; i < 6; i++) {
			toGrid();
			pick(4, 14);
			pick(2, 28);
			while (FishGame.selectedItem != i)
				Host.press(Host.RIGHT);
			Host.press(Host.SELECT);
			waitFish(1);
			assertTrue(Aquarium.hasKidCursor);
			Host.press(Host.RIGHT);
			int x = Aquarium.cameraX + Aquarium.viewport.getCameraX();
			Host.press(Host.SELECT);
			assertEquals(x, Aquarium.uiImageX[i]);
			money -= GameConstants.priceSteps[i];
			assertEquals(money, FishGame.money);
		}
		for (int i = 0; i < 5; i++) {
			toGrid();
			pick(4, 14);
			pick(3, 27);
			while (FishGame.selectedBackground != i)
				Host.press(Host.RIGHT);
			Host.press(Host.SELECT);
			waitFish(1);
			assertTrue(Aquarium.addingFood);
			Host.press(Host.RIGHT);
			Host.press(Host.SELECT);
			assertFalse(Aquarium.addingFood);
			assertEquals(i, Aquarium.foodItems[i].variant);
			money -= GameConstants.spawnOffsets[i];
			assertEquals(money, FishGame.money);
		}
	}

	/** The service number is answered unpaid; a send that the test lets through pays the package. */
	@Test
	public void dMoneyBoughtBySmsIsPaidOnlyWhenTheSmsIsSent() {
		toGrid();
		FishGame.money = 10;
		int bought = Achievements.count;
		pick(3, 13);
		Host.press(Host.SELECT);
		Host.waitState(14);
		assertSame(Game.sprites[28], Game.popup);
		assertEquals(10, FishGame.money);
		assertEquals(bought, Achievements.count);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(12);

		Connection.sending = "sms://" + SmsSender.smsNumbers[0];
		toGrid();
		pick(3, 13);
		Host.press(Host.SELECT);
		Host.waitState(14);
		assertSame(Game.sprites[146], Game.popup);
		assertEquals(10 + GameConstants.timeLimits[0], FishGame.money);
		assertEquals(bought + 1, Achievements.count);
		Connection.sending = null;
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(12);
	}

	/** Last: the change of tank closes the game; started again, it shows the big tank. */
	@Test
	public void eUpgradesAndTheChangeOfTank() throws Exception {
		toGrid();
		FishGame.money = 500;
		pick(5, 30);
		pick(0, 33);
		Host.press(Host.SELECT);
		waitFish(17);
		assertTrue(Aquarium.hasAirPump);
		Host.press(Host.RIGHT_SOFT);
		waitFish(30);
		pick(1, 34);
		Host.press(Host.SELECT);
		waitFish(17);
		assertTrue(Aquarium.hasLightBulb);
		int money = 500 - GameConstants.scoreSteps[0] - GameConstants.scoreSteps[1];
		assertEquals(money, FishGame.money);

		// the tank is sold with what c placed: the decorations at priceSteps, the plants at spawnOffsets
		Host.press(Host.RIGHT_SOFT);
		waitFish(30);
		pick(2, 36);
		int sell = sum(GameConstants.priceSteps) + sum(GameConstants.spawnOffsets);
		assertEquals(sell, FishGame.sellValue);
		Host.press(Host.SELECT);
		waitFish(35);
		Host.press(Host.SELECT);
		waitFish(17);
		assertEquals(money + sell - 199, FishGame.money);
		assertEquals(-1, Aquarium.uiImageX[0]);
		assertEquals(null, Aquarium.foodItems[0]);
		Host.pressLast(Host.RIGHT_SOFT);
		assertTrue(Aquarium.tankTwo);
		Host.restart(ShopTest.class, "startedInTheBigTank");
	}

	/** Run by Host.restart in a fresh copy of the game. */
	public static void startedInTheBigTank() {
		Host.waitState(8);
		Host.press(Host.SELECT);
		Host.waitState(12);
		waitFish(1);
		assertTrue(Aquarium.tankTwo);
		assertTrue(Achievements.isUnlocked(3));
		assertEquals(40, Aquarium.maxFishCount);
		assertFalse(TileScroller.preloaded);
		int[] tile = new int[1];
		ImageCache.getCached("tank2").getRGB(tile, 0, 1, 0, 0, 1, 1);
		int same = 0;
		for (int p : Host.pixels())
			if (p == tile[0])
				same++;
		assertTrue(same + " pixels of the tile's colour", same > Config.screenWidth * Config.screenHeight / 2);

		// past the right and bottom edges into the padding, then back by less: the view moves that much only
		Host.hold();
		TileScroller view = Aquarium.viewport;
		for (int i = 0; i < 40; i++)
			view.scroll(24, 24);
		int x = view.getCameraX(), y = view.getCameraY();
		view.scroll(-3, -3);
		assertEquals(x - 3, view.getCameraX());
		assertEquals(y - 3, view.getCameraY());

		// with animation off a menu leaves the view to be drawn afresh where it stands: three tiles in,
		// then to the right edge and back, all of the view is drawn
		while (view.getCameraX() > 80)
			view.scroll(-8, 0);
		Config.animated = false;
		Game.paintScreen(Image.createImage(1, 1).getGraphics());
		Config.animated = true;
		Host.shot();
		Host.hold();
		for (int i = 0; i < 20; i++)
			view.scroll(24, 0);
		for (int i = 0; i < 3; i++)
			view.scroll(-8, 0);
		Image shot = Image.createImage(Config.screenWidth, Config.screenHeight);
		view.render(shot.getGraphics());
		int[] px = new int[Config.screenWidth * Config.screenHeight];
		shot.getRGB(px, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);
		for (int p : px)
			assertEquals(tile[0], p);
		Midlet.paused = false;
	}
}
