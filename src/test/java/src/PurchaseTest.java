package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From a new game: taps on the touch areas (J41), the paid story gate north of the start map
 * (J40), then the SMS mall from the system menu (J39). Purchases stay unpaid: MicroEmulator has
 * no sms: connection, so every send fails.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends GameDriver {
	// The tile size in px.
	static final int T = 24;

	@Test
	public void aTapsOnThePadAndTheSoftKeyAreasActAsKeys() throws Exception {
		newGame();
		PlayerSprite leader = game.gameMap.heroes[0];
		assertEquals(7 * T, leader.posX);
		// Held on the left pad of set 8, then on the right pad back to the start column.
		game.pointerPressed(30, 130);
		boolean moved = waitFor(3000, () -> leader.posX <= 6 * T);
		game.pointerReleased(30, 130);
		assertTrue("the left pad walks the leader left", moved);
		game.pointerPressed(105, 130);
		moved = waitFor(3000, () -> leader.posX >= 7 * T);
		game.pointerReleased(105, 130);
		assertTrue("the right pad walks it back", moved);
		tap(560, 310);
		assertEquals("the bottom-right area is RSK: the game menu", 12, game.gameState);
		assertEquals(0, game.itemMenu.lastAction);
		tap(560, 310);
		assertEquals("RSK in the menu's set 3 closes it", 3, game.gameState);
	}

	@Test
	public void bTheStoryGateOpensTheMallAndStaysLocked() throws Exception {
		ShopMenu mall = game.shopMenu;
		walk(UP, () -> game.gameState == 17);
		assertEquals("the item list", 1, mall.state);
		assertEquals("全部剧情", itemShown());
		assertEquals("description 0", 0, mall.choice);
		assertTrue("its price", shown().contains("2.9元"));
		key(RSK);
		assertTrue("the locked branch", waitFor(5000, () -> game.gameState == 11));
		assertEquals("山神", game.itemMenu.speakerName);
		assertEquals("此路暂不通行，大圣改日再来吧。", String.join("", game.itemMenu.lines));
		playThrough();
		assertEquals("put back out of the gate", 7 * T, game.gameMap.heroes[0].posX);
		assertEquals(3 * T, game.gameMap.heroes[0].baseY);
		assertEquals("unpaid", 0, mall.rewardFlag);
		assertEquals("the gate script is not done", 0, game.stage.scriptDoneBits[45] & 1 << 6);
		assertEquals("zone 6 stays closed", 0, game.stage.unlockedMask & 1 << 6);
	}

	@Test
	public void cTheMallShowsItsPricesAndNoPurchaseGoesThrough() throws Exception {
		// To 清风城, whose arrival begins errand 1: the menus offer the mall from then on.
		walk(DOWN, () -> game.gameMap.heroes[0].baseY >= 7 * T);
		walk(RIGHT, () -> game.stage.currentMap == 19);
		assertTrue(waitFor(10000, () -> game.gameState == 11));
		playThrough();
		ShopMenu mall = game.shopMenu;
		int gold = (Integer) field(game.itemMenu, "gold");
		byte[] levels = game.gameMap.levelByRole.clone();
		byte[] counters = ((byte[]) field(mall, "counters")).clone();
		int weapons = game.itemMenu.slotCounts[1];
		// The system menu's entry 0.
		key(LSK);
		key(FIRE);
		assertEquals("the mall", 17, game.gameState);
		assertEquals("its top list", 0, mall.state);
		assertTrue("购买金币's text", shown().startsWith("金钱乃居家旅行必备之物"));
		key(DOWN);
		assertTrue("快速升级's text", shown().startsWith("让您的所有角色立即升级"));
		key(LSK);
		assertEquals("the category 快速升级", 1, mall.state);
		assertEquals("全员升十级", itemShown());
		assertTrue(shown().contains("3元"));
		key(DOWN);
		assertEquals("全员升三级", itemShown());
		assertTrue(shown().contains("1元"));
		key(RSK);
		key(UP);
		key(LSK);
		assertEquals("黄金万两", itemShown());
		assertTrue(shown().contains("2元"));
		key(LSK);
		assertEquals("确定发送吗？", String.join("", (String[]) field(mall, "confirmText")));
		key(LSK);
		assertTrue("the send answers", waitFor(10000, () -> (byte) field(mall, "phase") == 3));
		assertEquals("购买失败。", result());
		assertEquals("黄金万两 was sent for", 1, (byte) field(mall, "selectedIndex"));
		assertEquals("no gold", gold, field(game.itemMenu, "gold"));
		assertArrayEquals("no levels", levels, game.gameMap.levelByRole);
		assertArrayEquals("nothing counted", counters, (byte[]) field(mall, "counters"));
		assertEquals(0, mall.spentAmount);
		assertEquals("no double exp", 1, mall.mode);
		assertEquals(0, mall.rewardFlag);
		key(RSK);
		key(RSK);
		// The free gift packs (the last category) want 10 and 14 元 spent.
		key(UP);
		key(LSK);
		for (String pack : new String[] { "消费满10元", "消费满14元" }) {
			assertEquals(pack, itemShown());
			key(LSK);
			assertEquals("未达到消费金额，不能领取。", result());
			key(RSK);
			key(DOWN);
		}
		assertEquals("no weapons", weapons, game.itemMenu.slotCounts[1]);
		key(RSK);
		key(RSK);
		assertEquals("back in the system menu", 12, game.gameState);
	}

	// A tap: touch down and up, then the game takes it in.
	static void tap(int x, int y) throws Exception {
		game.pointerPressed(x, y);
		Thread.sleep(100);
		game.pointerReleased(x, y);
		Thread.sleep(200);
	}

	// The mall's highlighted item.
	static String itemShown() throws Exception {
		ShopMenu m = game.shopMenu;
		byte[][] groups = (byte[][]) field(m, "itemGroups");
		int row = (byte) field(m, "itemCursor") + (byte) field(m, "itemPage");
		return ((String[]) field(m, "itemNames"))[groups[(byte) field(m, "category")][row]];
	}

	// The description the mall shows.
	static String shown() throws Exception {
		return String.join("", ((TextScroller) field(game.shopMenu, "dialog")).lines);
	}

	// The mall's answer in its dialog.
	static String result() throws Exception {
		return String.join("", (String[]) field(game.shopMenu, "resultText"));
	}
}
