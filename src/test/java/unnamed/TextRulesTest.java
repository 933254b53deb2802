package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/**
 * The rules under the texts (the multi-tap box, Cell's rows, MenuList's
 * selection) in the game's own fonts, and the error screen of a missing file.
 */
public class TextRulesTest {
	static long now = 100000;

	@BeforeClass
	public static void boot() {
		Host.start();
		Host.waitState(4);
	}

	@Test
	public void aMissingImageStopsTheLoadingOnTheErrorScreenAndZeroCloses() {
		Aquarium.algaeNames[4] = "algae0";
		Host.press(Host.SELECT);
		Host.waitState(13);
		assertEquals("Not cached: algae0", ImageCache.lastMessage);
		int[] px = Host.pixels();
		assertEquals("the blue screen", 0xff0000ff, px[Config.screenWidth * 100 + 88]);
		boolean text = false;
		for (int i = 0; i < Config.screenWidth * 20; i++)
			text |= px[i] == 0xffffffff;
		assertTrue("the message shows", text);
		Host.press('1');
		assertEquals(13, Game.state);
		Host.pressLast('0');
		assertFalse(Midlet.running);
	}

	/** Presses a key wait ms after the last one and lets the box take it. */
	static void key(MultiTapTextField box, int key, long wait) {
		now += wait;
		Midlet.frameStart = now;
		KeyInput.setKeyState(key, true);
		box.update();
	}

	@Test
	public void multiTapCyclesLettersCommitsDeletesAndKeepsItsLength() {
		Midlet.paused = true;
		Host.sleep(200);
		try {
			MultiTapTextField box = new MultiTapTextField("", 150, 4, false);
			key(box, '2', 0);
			key(box, '2', 500);
			assertEquals("b", box.text);
			key(box, '2', 1400);
			key(box, '2', 100);
			assertEquals("2", box.text);
			key(box, '2', 100);
			assertEquals("round again", "a", box.text);
			key(box, '2', 1600);
			assertEquals("a pause commits", "aa", box.text);
			key(box, '3', 100);
			assertEquals("another key commits", "aad", box.text);
			key(box, Config.altKey, 100);
			assertEquals("aa", box.text);
			key(box, Host.LEFT, 100);
			assertEquals("a", box.text);
			key(box, '4', 100);
			key(box, '6', 100);
			key(box, '7', 100);
			key(box, '9', 100);
			assertEquals("agmp", box.text);
			key(box, '8', 1600);
			assertEquals("full", "agmp", box.text);

			MultiTapTextField number = new MultiTapTextField("+", 150, -1, true);
			key(number, '2', 0);
			key(number, '2', 100);
			key(number, '7', 100);
			assertEquals("+227", number.text);
		} finally {
			Midlet.paused = false;
		}
	}

	@Test
	public void cellBreaksRowsBetweenWordsWithinTheBoxAndAtCaret() {
		Cell text = new Cell("ab cd ef");
		int w = new Cell("ab cd").width;
		assertEquals("a row as wide as the box fits", 2, text.setPosition(w, 0));
		assertEquals(w, text.boxWidth);
		assertEquals(3, text.setPosition(w - 1, 0));
		assertTrue(text.boxWidth <= w - 1);
		assertEquals("a word is not cut", 1, new Cell("abcdef").setPosition(1, 0));
		assertEquals("^^ leaves an empty row", 3, new Cell("ab^^cd").setPosition(1000, 0));
	}

	static int[] firstRow(Cell c) {
		Image img = Image.createImage(100, Cell.fontHeight);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, Cell.fontHeight);
		c.drawAt(g, 0, 0);
		int[] px = new int[100 * Cell.fontHeight];
		img.getRGB(px, 0, 100, 0, 0, 100, Cell.fontHeight);
		return px;
	}

	@Test
	public void cellScrollsOneRowAtATimeAndStopsAtBothEnds() {
		Cell page = new Cell("a^bb^ccc^dddd^eeeee");
		page.setPosition(1000, 2 * Cell.lineHeight);
		assertEquals(2 * Cell.lineHeight, page.height);
		page.setChecked(false);
		assertEquals(1, page.state);
		page.setChecked(true);
		assertEquals(2, page.state);
		Cell second = new Cell("bb");
		second.setPosition(1000, 0);
		assertArrayEquals("drawn from the second row", firstRow(second), firstRow(page));
		page.setChecked(true);
		page.setChecked(true);
		page.setChecked(true);
		assertEquals("the last row at the bottom", 4, page.state);
		page.setChecked(false);
		assertEquals(3, page.state);
	}

	@Test
	public void menuSelectionWrapsAtBothEndsPastDisabledItems() {
		Cell item = new Cell("x");
		MenuList menu = new MenuList(new Cell[] { item, item, item, item });
		menu.setEnabled(1, false);
		menu.setEnabled(3, false);
		menu.selectNext();
		assertEquals(2, menu.selected);
		menu.selectNext();
		assertEquals(0, menu.selected);
		menu.selectPrevious();
		assertEquals(2, menu.selected);
		menu.selectPrevious();
		assertEquals(0, menu.selected);
		menu.selectIndex(1);
		assertEquals(2, menu.selected);
		menu.selectIndex(3);
		assertEquals(0, menu.selected);
		menu.setEnabled(3, true);
		menu.selectIndex(-1);
		assertEquals(3, menu.selected);
		menu.selectIndex(4);
		assertEquals(0, menu.selected);
	}
}
