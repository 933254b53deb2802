package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import phone.Midlet;

/**
 * The main menu's screens, one job each. One game plays them all in this
 * order: the medals before anything enters the tank, exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
	static String asked = "";

	@BeforeClass
	public static void toMainMenu() {
		Host.start();
		Host.waitState(4);
		Host.press(Host.SELECT);
		Host.waitState(8);
	}

	/** Moves down a menu to an item, selects it and waits for the state it opens. */
	static void choose(MenuList menu, int item, int state) {
		for (int i = 0; menu.selected != item; i++) {
			assertTrue("the menu stands in state " + Game.state, i < 8);
			Host.press(Host.DOWN);
		}
		Host.press(Host.SELECT);
		Host.waitState(state);
	}

	static int[] band(int[] px, int y, int h) {
		return Arrays.copyOfRange(px, y * Config.screenWidth, (y + h) * Config.screenWidth);
	}

	@Test
	public void a_medalsShowTheFirstGamesMedalAfterTheFirstGame() {
		choose(Game.mainMenu, 2, 17);
		assertTrue("the tank stands still", Achievements.active);
		int size = FishGame.medalSprite.height;
		int y = (Config.screenHeight - size) >> 1;
		int[] none = band(Host.pixels(), y, size);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(8);

		choose(Game.mainMenu, 0, 12);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(8);
		choose(Game.mainMenu, 2, 17);
		int[] first = band(Host.pixels(), y, size);
		int x = (Config.screenWidth - 5 * (size + Cell.gap) + Cell.gap) >> 1;
		boolean shown = false, others = true;
		for (int i = 0; i < none.length; i++) {
			int col = i % Config.screenWidth;
			if (col >= x && col < x + size)
				shown |= none[i] != first[i];
			else
				others &= none[i] == first[i];
		}
		assertTrue("the first medal shows", shown);
		assertTrue("no other medal shows", others);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(8);
		assertFalse(Achievements.active);
	}

	@Test
	public void b_optionsToggleAndApply() {
		choose(Game.mainMenu, 3, 18);
		int y = (Config.screenHeight - 3 * Cell.rowHeight) >> 1;
		int[] on = band(Host.pixels(), y, Cell.rowHeight);
		Host.press(Host.SELECT);
		assertFalse(Config.animated);
		assertFalse("the menu shows Off", Arrays.equals(on, band(Host.pixels(), y, Cell.rowHeight)));
		Host.press(Host.SELECT);
		assertTrue(Config.animated);
		assertArrayEquals(on, band(Host.pixels(), y, Cell.rowHeight));

		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		assertFalse(Config.showHints);
		Host.press(Host.SELECT);
		assertTrue(Config.showHints);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		assertEquals(1, Config.languageId);
		Host.press(Host.SELECT);
		assertEquals(0, Config.languageId);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(8);
	}

	@Test
	public void c_helpPageScrollsDownAndBackUp() {
		choose(Game.mainMenu, 4, 10);
		Host.press(Host.SELECT);
		Host.waitState(15);
		Cell page = Game.activeHelp;
		assertEquals(1, page.state);
		Host.press(Host.DOWN);
		assertTrue("scrolled down", page.state > 1);
		Host.press(Host.UP);
		Host.press(Host.UP);
		assertEquals(1, page.state);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(10);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(8);
	}

	@Test
	public void d_gameMenuAboutBonusAndAFriendsSms() {
		choose(Game.mainMenu, 5, 109);
		choose(Game.gameMenu, 3, 15);
		assertTrue(new String(chars(Game.activeHelp.frameIds)).indexOf("1.0.0") > 0);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(109);

		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				asked += text;
			}
		});
		choose(Game.gameMenu, 1, 15);
		assertTrue(Game.pendingLoad);
		Host.press(Host.SELECT);
		Host.waitState(109);
		assertFalse(Game.pendingLoad);
		for (int i = 0; i < 100 && asked.length() == 0; i++)
			Host.sleep(20);
		assertTrue(asked, asked.endsWith("http://wap.bonus.example/bonuses/"));

		choose(Game.gameMenu, 2, 110);
		for (char c : "79001234567".toCharArray())
			Host.press(c);
		assertEquals("+79001234567", Game.inputField.text);
		Host.press(Host.LEFT_SOFT);
		Host.waitState(14);
		assertEquals("sms://+79001234567", SmsSender.smsUrls[0]);
		assertSame("sent", Game.sprites[29], Game.popup);
		Host.press(Host.RIGHT_SOFT);
		Host.waitState(8);
	}

	static char[] chars(short[] ids) {
		char[] c = new char[ids.length];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) ids[i];
		return c;
	}

	@Test
	public void e_pauseHoldsTheLoopAndResumeLeavesTheTankForTheMenu() throws Exception {
		Midlet.canvas.hideNotify();
		assertTrue(Midlet.paused);
		Host.sleep(200);
		long f = Midlet.frameStart;
		Host.sleep(700);
		assertEquals("no frame while paused", f, Midlet.frameStart);
		Midlet.canvas.showNotify();
		Host.frames(2);
		assertEquals(8, Game.state);

		choose(Game.mainMenu, 0, 12);
		Midlet.instance.pauseApp();
		assertTrue(Midlet.paused);
		Midlet.instance.startApp();
		Host.waitState(8);
		Host.frames(2);
		assertEquals(0, Game.mainMenu.selected);
	}

	@Test
	public void z_exitAsksYesOrNo() {
		choose(Game.mainMenu, 6, 9);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.waitState(8);
		assertTrue(Midlet.running);
		Host.press(Host.SELECT);
		Host.waitState(9);
		Host.press(Host.UP);
		Host.pressLast(Host.SELECT);
		assertFalse(Midlet.running);
	}
}
