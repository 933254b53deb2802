package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.toGrid;
import static unnamed.Host.waitFish;
import static unnamed.ShopTest.pick;
import static unnamed.ShopTest.text;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Prices, money, "not enough money", and the order of SmsSender's addresses.
 * One game plays the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoneyRulesTest {

	@BeforeClass
	public static void toTheActionGrid() {
		ShopTest.toTheActionGrid();
	}

	/** Buys decoration or plant (shop item 2 or 3) number i and places it. */
	static void place(int shopItem, int i) {
		toGrid();
		pick(4, 14);
		pick(shopItem, 30 - shopItem);
		while ((shopItem == 2 ? FishGame.selectedItem : FishGame.selectedBackground) != i)
			Host.press(Host.RIGHT);
		Host.press(Host.SELECT);
		waitFish(1);
		Host.press(Host.SELECT);
	}

	/** Tries the selected purchase with one less than its price. */
	static void shortByOne(int price, int state) {
		FishGame.money = (short) (price - 1);
		Host.press(Host.SELECT);
		waitFish(18);
		assertEquals(price - 1, FishGame.money);
		assertTrue(text(FishGame.hintLabel.frameIds).endsWith(" $0.01"));
		Host.press(Host.RIGHT_SOFT);
		waitFish(state);
		assertEquals(price - 1, FishGame.money);
	}

	@Test
	public void aShortOfMoneyAPurchaseShowsTheShortfallCentredAndChargesNothing() {
		toGrid();
		pick(4, 14);
		pick(3, 27);
		shortByOne(GameConstants.spawnOffsets[0], 27);
		assertFalse(Aquarium.addingFood);

		// issue 4 item 5: the box is centred for its own text's width; the text drawn
		// alone (white glyphs on black) must show there on the screen
		Host.press(Host.SELECT);
		waitFish(18);
		Cell hint = FishGame.hintLabel;
		Image alone = Image.createImage(hint.boxWidth, hint.rows * Cell.lineHeight);
		alone.getGraphics().fillRect(0, 0, alone.getWidth(), alone.getHeight());
		hint.drawAt(alone.getGraphics(), 0, 0);
		int[] want = new int[alone.getWidth() * alone.getHeight()];
		alone.getRGB(want, 0, alone.getWidth(), 0, 0, alone.getWidth(), alone.getHeight());
		int[] screen = Host.pixels();
		int x = (Config.screenWidth - hint.boxWidth) >> 1, glyphs = 0;
		for (int i = 0; i < want.length; i++)
			if (want[i] != 0xff000000) {
				glyphs++;
				int at = (FishGame.hintY + i / alone.getWidth()) * Config.screenWidth + x + i % alone.getWidth();
				assertEquals(Integer.toHexString(want[i]), Integer.toHexString(screen[at]));
			}
		assertTrue(glyphs > 0);
		// its select key opens the money shop
		Host.press(Host.SELECT);
		waitFish(13);

		toGrid();
		pick(5, 30);
		pick(0, 33);
		shortByOne(GameConstants.scoreSteps[0], 33);
		assertFalse(Aquarium.hasAirPump);

		// the big tank costs 199 less the price of what the tank holds
		FishGame.money = 100;
		place(2, 0);
		toGrid();
		pick(5, 30);
		pick(2, 36);
		Host.press(Host.SELECT);
		waitFish(35);
		shortByOne(199 - GameConstants.priceSteps[0], 35);
		assertFalse(Aquarium.tankTwo);
	}

	@Test
	public void bSellingBackPaysHalfThePrice() {
		FishGame.money = 100;
		int price = GameConstants.priceSteps[1];
		place(2, 1);
		assertEquals(100 - price, FishGame.money);
		toGrid();
		pick(4, 14);
		pick(2, 28);
		Host.press(Host.SELECT);
		waitFish(17);
		assertEquals(-1, Aquarium.uiImageX[1]);
		assertEquals(100 - price + price / 2, FishGame.money);

		FishGame.money = 100;
		price = GameConstants.spawnRanges[0];
		toGrid();
		pick(4, 14);
		pick(1, 29);
		Host.press(Host.SELECT);
		waitFish(1);
		toGrid();
		pick(4, 14);
		pick(1, 29);
		Host.press(Host.SELECT);
		waitFish(17);
		assertFalse(Aquarium.spriteActive[0]);
		assertEquals(100 - price + price / 2, FishGame.money);
	}

	@Test
	public void cSmsTriesAlternateTheTwoAddressesAndTheOneThatSentLeads() {
		SmsSender.setTarget("5777", "text");
		Connection.tried.clear();
		assertFalse(SmsSender.sendSms());
		assertEquals(Arrays.asList("sms://5777", "sms://5777:0", "sms://5777", "sms://5777:0"), Connection.tried);

		Connection.sending = "sms://5777:0";
		Connection.tried.clear();
		assertTrue(SmsSender.sendSms());
		assertEquals(Arrays.asList("sms://5777", "sms://5777:0"), Connection.tried);
		Connection.tried.clear();
		assertTrue(SmsSender.sendSms());
		assertEquals(Arrays.asList("sms://5777:0"), Connection.tried);
		Connection.sending = null;
	}
}
