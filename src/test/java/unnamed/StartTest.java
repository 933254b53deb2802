package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartAsksTheLanguageThenLoadsToTheMainMenu() {
		Host.start();
		Host.waitState(4);
		assertEquals(-1, Config.languageId);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.waitState(7);
		Host.waitState(8);
		assertEquals("ru", Config.getLangCode());
		assertEquals("1.0.0", Game.version);

		int[] before = Host.pixels();
		Host.press(Host.DOWN);
		assertEquals(1, Game.mainMenu.selected);
		assertFalse("the menu shows the move", Arrays.equals(before, Host.pixels()));
	}
}
