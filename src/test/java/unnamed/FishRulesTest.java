package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/**
 * The rules under the tank: a fish's life, the crab at the food, Sprite's
 * sequences and anchors, a plant's rows. The game is loaded, then its loop held still: the
 * tests run the tank's own update themselves.
 */
public class FishRulesTest {
	@BeforeClass
	public static void load() {
		Host.start();
		Host.waitState(4);
		Host.press(Host.SELECT);
		Host.waitState(8);
		Host.hold();
	}

	@Before
	public void emptyTank() {
		for (int i = 39; i >= 0; i--)
			Aquarium.removeFish(i);
	}

	static Fish add(int species, int x) {
		Aquarium.addFishOrKid((byte) species, "f", false);
		Fish fish = Aquarium.fishes[Aquarium.lastFishIndex];
		fish.x = fish.drawX = x << 8;
		fish.y = fish.drawY = 100 << 8;
		return fish;
	}

	@Test
	public void aFishLivesOnEnergyAndFoodAgesAndDies() {
		// a young fish grows up when the tank is loaded a week after it was born
		Aquarium.addFishOrKid((byte) 5, "a", true);
		Aquarium.addFishOrKid((byte) 5, "b", true);
		Aquarium.fishes[0].age = 7 * 86400;
		Aquarium.fishes[1].age = 7 * 86400 - 1;
		FishGame.hasKid = true;
		Aquarium.initTank();
		assertFalse(Aquarium.fishes[0].kid);
		assertFalse(FishGame.hasKid);
		assertEquals(LevelData.offsetsA[5], Aquarium.fishes[0].sprite.width);
		assertTrue(Aquarium.fishes[1].kid);
		assertEquals(9, Aquarium.fishes[1].sprite.width);
		emptyTank();

		Fish swimming = add(5, 30), old = add(5, 90), resting = add(5, 150), starving = add(5, 210), tired = add(5, 270);
		FishGame.world.update();
		Aquarium.sunlight = 524288;
		Aquarium.oxygen = 524288 - 2 * 65536; // water 3/4 clean: 2 energy a second
		swimming.age = 100 * 86400 - 1;
		old.age = old.oldAge + 50;
		resting.mode = 4;
		resting.energy = 524288 - 50;
		starving.fullness = 1;
		tired.energy = 5;
		swimming.velX = swimming.velY = old.velX = old.velY = 0;
		int energy = swimming.energy, fullness = swimming.fullness, oldEnergy = old.energy;
		assertFalse(Achievements.isUnlocked(4));
		Host.sleep(1010);
		FishGame.world.update(); // one second
		assertEquals(100 * 86400, swimming.age);
		assertEquals(fullness - 1, swimming.fullness);
		assertEquals("10 for swimming, 2 for the water", energy - 12, swimming.energy);
		assertEquals(Math.min(swimming.energy, swimming.fullness), swimming.aliveState);
		assertTrue("the medal of a fish 100 days old", Achievements.isUnlocked(4));
		assertEquals("old age costs a second a second", oldEnergy - 12 - 51, old.energy);
		assertEquals("rested", 0, resting.mode);
		assertEquals(524288 + 100 - 50 - 2, resting.energy);

		assertEquals(0, tired.energy);
		int deaths = 0;
		for (int i = 0; i < 10; i++)
			if (FishGame.messageQueue[i].state == 3)
				deaths++;
		assertEquals(2, deaths);
		assertEquals(0, starving.aliveState);
		assertEquals(5, starving.mode);
		FishGame.world.update();
		FishGame.world.update();
		assertEquals("belly up", 1, starving.sprite.facing);
		assertTrue(starving.velY < 0);
		starving.y = 0;
		FishGame.world.update();
		assertEquals("taken out at the top", -1, starving.aliveState);
		assertEquals(4, Aquarium.fishCount);
	}

	static Field field(String name) throws Exception {
		Field f = Aquarium.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void theCrabEatsAPieceAndTheCountsFollow() throws Exception {
		Aquarium.spriteActive[3] = true;
		Aquarium.placeCreatures();
		Aquarium.kidFoodReady = true;
		int[] x = (int[]) field("airBubbleColX").get(null), y = (int[]) field("airBubbleColY").get(null);
		int[] live = (int[]) field("airBubbleColLive").get(null);
		// one column of two pieces of box 1's food: one at the crab, one away
		x[1] = Aquarium.kidX << 8;
		y[1] = Aquarium.lowerY << 8;
		x[2] = Aquarium.kidX + 50 << 8;
		y[2] = Aquarium.minY << 8;
		live[0] = 2;
		Aquarium.airBubbleLiveCount = 2;
		field("airBubbleColEnd").setInt(null, 8);
		FishGame.world.update();
		assertEquals(0, y[1]);
		assertEquals(1, live[0]);
		assertEquals(1, Aquarium.airBubbleLiveCount);
		assertSame(Aquarium.kidEatAnim, Aquarium.sprites[3].animation);
		assertFalse(Aquarium.kidFoodReady);

		// the last piece: the column closes, and a hungry fish finds nothing to look for
		Aquarium.kidFoodReady = true;
		Aquarium.kidX = Aquarium.kidTargetX = (short) (x[2] >> 8);
		y[2] = Aquarium.lowerY << 8;
		FishGame.world.update();
		assertEquals(0, live[0]);
		assertEquals(0, Aquarium.airBubbleLiveCount);
		assertEquals(0, field("airBubbleColEnd").getInt(null));
		Fish fish = add(5, 100);
		fish.fullness = 300000;
		fish.homeX = fish.drawX;
		fish.homeY = fish.drawY;
		FishGame.world.update(); // ran past the column's end when its counts stayed
		assertTrue(fish.seekingFood);
		assertEquals(0, fish.action & 0xf);
		Aquarium.spriteActive[3] = false;
	}

	static void assertPixel(Image img, int x, int y, int rgb) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		assertEquals("pixel " + x + "," + y, Integer.toHexString(rgb), Integer.toHexString(px[0] & 0xffffff));
	}

	static Image paint(Sprite sprite) {
		Image screen = Image.createImage(40, 40);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 40);
		sprite.paint(g);
		return screen;
	}

	@Test
	public void spriteSequencesComeRoundAndFramesHangOnTheirAnchors() {
		// an 8x8 image in four colours: red green / blue white
		Image art = Image.createImage(8, 8);
		Graphics g = art.getGraphics();
		int[] quarters = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff };
		for (int i = 0; i < 4; i++) {
			g.setColor(quarters[i]);
			g.fillRect(i % 2 * 4, i / 2 * 4, 4, 4);
		}
		short[][] rects = { { 0, 0, 8, 8 }, { 4, 4, 4, 4 } };
		short[][][] frames = { { { 0, 0, 0 }, { 2, 3 } }, { { 1, 5, 6 }, { 1, 1 } } };
		Sprite sprite = new Sprite(art, rects, frames);
		assertEquals("all frames in order", 2, sprite.animation.length);
		byte[] sequence = { 1, 0, 0 };
		sprite.setAnimation(sequence);
		assertSame(sequence, sprite.animation);
		assertEquals(1, sprite.offsetX);
		assertFalse(sprite.nextFrame());
		assertEquals(2, sprite.offsetX);
		assertEquals(3, sprite.offsetY);
		assertFalse(sprite.nextFrame());
		assertTrue("round", sprite.nextFrame());
		assertEquals(1, sprite.offsetY);

		// frame 1: the white quarter, 5,6 from the anchor 1,1, drawn at 20,20
		sprite.setPosition((short) 20, (short) 20);
		Image screen = paint(sprite);
		assertPixel(screen, 24, 25, 0xffffff);
		assertPixel(screen, 27, 28, 0xffffff);
		assertPixel(screen, 23, 25, 0);
		assertPixel(screen, 24, 24, 0);
		sprite.facing = 2; // a part cut from inside the image, mirrored about the anchor
		screen = paint(sprite);
		assertPixel(screen, 12, 25, 0xffffff);
		assertPixel(screen, 15, 28, 0xffffff);
		assertPixel(screen, 16, 25, 0);

		// frame 0, anchor 2,3: as it is, mirrored (facing 2), upside down (facing 1)
		sprite.setAnimation(new byte[] { 0 });
		int[][] expect = { { 0, 18, 17, 0xff0000, 25, 24, 0xffffff }, { 2, 14, 17, 0x00ff00, 21, 24, 0x0000ff },
				{ 1, 18, 15, 0x0000ff, 25, 22, 0x00ff00 } };
		for (int i = 0; i < 3; i++) {
			sprite.facing = (byte) expect[i][0];
			screen = paint(sprite);
			assertPixel(screen, expect[i][1], expect[i][2], expect[i][3]);
			assertPixel(screen, expect[i][4], expect[i][5], expect[i][6]);
			assertPixel(screen, expect[i][1] - 1, expect[i][2], 0);
			assertPixel(screen, expect[i][4], expect[i][5] + 1, 0);
		}
	}

	@Test
	public void aTallPlantWhoseFootIsBelowTheScreenShowsItsUpperRows() {
		Image row = Image.createImage(8, 10);
		Graphics g = row.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 8, 10);
		// 30 rows of 10 px, the foot 20 px below the screen: rows 2 and up are on it
		WaveImage plant = new WaveImage(row, (byte) 0, 30, 30, 10, Config.screenHeight + 20);
		Image screen = Image.createImage(Config.screenWidth, Config.screenHeight);
		plant.draw(screen.getGraphics(), 0, 0);
		assertPixel(screen, 12, Config.screenHeight - 1, 0xff0000);
	}
}
