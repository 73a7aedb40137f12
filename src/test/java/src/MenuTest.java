/*
 * Plays one long session as JUnit tests that run in name order, each starting where the previous
 * one left off: its map position, gold, bag, quest flags and saved records. Reordering or dropping
 * a test shifts every later expectation. Each test returns to the map with toMap, walks to tile
 * positions, presses keys through GameDriver, and then checks the game's fields against what the
 * next frame draws. A frame is captured by screen(), which hooks the emulator's repaint, repaints
 * into a Screen with digit sprites marked, and restores the game's shapes afterwards. The game
 * keeps its menu cursors between openings, so the tests track them by counting DOWN presses.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus and the town services from a new game (J17-J21, J31-J38), along one walk: the game
 * menu, the village woman's quest and its chests, the quests and characters pages, equipment, the
 * item shop, the bag, saving, the inn and the shop on map 45, the system menu and its way back to
 * the title, then (continued) the lottery wheel of 清风城 and the tournament.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
	/**
	 * Tile size in pixels; tile coordinates times T give the posX and baseY values the walks
	 * compare, e.g. column 2 is 48 px.
	 */
	static final int T = 24;
	// The cursor the system menu keeps between openings.
	static int systemCursor;

	@Test
	public void a31TheGameMenuOpensWithItsSevenEntries() throws Exception {
		// Only the first test starts a game; all later tests build on the state this one leaves.
		newGame();
		ItemMenu m = game.itemMenu;
		key(RSK);
		assertEquals("RSK opens the game menu", 12, game.gameState);
		assertEquals(0, m.lastAction);
		assertEquals("the gold a new game has", 500, gold());
		// Entry 0 only shows a notice, and the next FIRE closes it.
		key(FIRE);
		shows("游戏商城未开启。");
		key(FIRE);
		// Entries 1-5: item shop, save, characters, bag, quests; back returns to the menu.
		int[] pages = { 8, 5, 2, 3, 1 };
		// The ++menuCursor inside the message runs on every pass, so after the loop menuCursor is
		// 5, matching the game's cursor for openMenu later.
		for (int page : pages) {
			key(DOWN);
			key(FIRE);
			assertEquals("entry " + ++menuCursor, page, m.lastAction);
			key(RSK);
			assertEquals(0, m.lastAction);
		}
		key(DOWN);
		key(FIRE);
		assertEquals("entry 6: help", 15, game.gameState);
		shows("帮助", "1/3");
		key(RSK);
		assertEquals("back in the menu", 12, game.gameState);
		// Seven entries numbered 0-6: DOWN from entry 6 wraps to entry 0, so the tracked cursor is
		// reset by hand.
		key(DOWN);
		menuCursor = 0;
		key(FIRE);
		shows("游戏商城未开启。");
		key(FIRE);
		key(RSK);
		assertEquals("back on the map", 3, game.gameState);
		assertEquals(2, game.sceneMode);
	}

	@Test
	public void b17TheVillageWomanGivesAQuestAndTheItemChestCountsTowardsIt() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		// The woman stands above tile (11, 5); UP turns the leader to her before FIRE talks.
		goTo(11, 5);
		key(UP);
		key(FIRE);
		assertEquals("村妇", m.speakerName);
		// Dialogue pages are pressed through until the quests page opens; the flag then reads 1
		// (running), later 2 (done) and 3 (handed in).
		fireUntil(() -> game.gameState == 12 && m.lastAction == 1, "the quests page");
		assertEquals("quest 1 running", 1, m.flags[1]);
		shows("寻药", "金创药：0/1");
		key(FIRE);
		shows("已接受村妇的委托：", "寻药");
		playThrough();
		goTo(4, 3);
		// The gold chest does not touch the quest: the flag stays at 1.
		openChest("获得金币：500");
		assertEquals(1, m.flags[1]);
		walk(LEFT, () -> leader().posX <= 2 * T);
		// The second chest gives two 金创药, more than the one the quest asks for, so it completes.
		openChest("获得道具：金创药X2");
		assertEquals("item 0 x2 in the bag", 2, count(0));
		assertEquals("quest 1 done", 2, m.flags[1]);
	}

	@Test
	public void c32TheQuestsPageShowsTheErrandAndTheQuestCounts() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		openMenu(5);
		assertEquals(1, m.lastAction);
		// 500 at the start plus the first chest's 500.
		assertEquals("both chests' gold", 1000, gold());
		assertEquals("the tab of accepted quests", 1, m.listMode);
		shows("寻药", "金创药：1/1");
		// LEFT moves from the accepted-quests tab (1) to the errand tab (0).
		key(LEFT);
		assertEquals("the tab of the current errand", 0, m.listMode);
		shows("差事0", "去找村里的人说话。");
		key(RSK);
		assertEquals(0, m.lastAction);
		key(RSK);
		assertEquals(3, game.gameState);
	}

	@Test
	public void d17HandingTheQuestInGivesItsRewardPage() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		goTo(11, 5);
		key(UP);
		key(FIRE);
		fireUntil(() -> game.gameState == 12 && m.lastAction == 9, "the reward page");
		assertEquals("handed in", 3, m.flags[1]);
		// Handing in takes one of the two potions, leaving one for the bag test.
		assertEquals("the item collected goes", 1, count(0));
		shows("任务奖励", "经验：1000", "皮甲X1");
		// Read before the reward so the level rise from the exp can be compared.
		int level = game.gameMap.levelByRole[1];
		fireUntil(() -> game.gameState == 3 && !game.stage.running, "back on the map");
		assertEquals("the armour", 1, m.slotCounts[2]);
		assertTrue("the exp raised 唐三藏's level", game.gameMap.levelByRole[1] > level);
	}

	@Test
	public void e34AWeaponFromTheBagIsWornAndTheStatsFollow() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		goTo(12, 3);
		// The two chests above (12, 2) and (10, 2) give the weapon and a second armour.
		openChest("获得");
		walk(LEFT, () -> leader().posX <= 10 * T);
		openChest("获得");
		assertEquals("the weapon", 1, m.slotCounts[1]);
		assertEquals("and a second armour", 2, m.slotCounts[2]);
		PlayerSprite hero = game.gameMap.heroes[0];
		assertEquals("孙悟空 wears no weapon", -1, game.gameMap.equippedWeapons[0][0]);
		// spdCur holds the attack stat; both values are read unequipped, so the worn weapon's
		// bonuses can be added to them.
		int atk = hero.spdCur[0], maxMp = hero.maxMp[0];
		openMenu(3);
		heroTab(1);
		// The first FIRE opens the equipment tab and the second opens the weapon slot's list of
		// items that fit.
		key(FIRE);
		key(FIRE);
		assertEquals("the weapons that fit", 14, m.lastAction);
		shows("木棒", "物攻:");
		key(FIRE);
		assertEquals(2, m.lastAction);
		short[] weapon = game.gameMap.equippedWeapons[0];
		// The item id sits in the high byte of the first word; words 1 and 2 hold the attack and
		// MP bonuses checked below.
		assertEquals("木棒 is worn", 11, weapon[0] >> 8);
		assertEquals("and out of the bag", 0, m.slotCounts[1]);
		assertEquals("物攻 follows, in the stat that attacks read (Fighter.prepareAttack)", atk + weapon[1], hero.spdCur[0]);
		assertEquals("法力 follows", maxMp + weapon[2], hero.maxMp[0]);
		shows("木棒", "按0查看");
		toMap();
	}

	@Test
	public void f33TheCharactersPageShowsStatusEquipmentAssistAndSkills() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		openMenu(3);
		heroTab(0);
		key(FIRE);
		// The level is read from digit sprites at its fixed place on the status tab.
		assertEquals("孙悟空's level", 50, screen().numberAt(153, 138));
		statusShows(0);
		key(RIGHT);
		statusShows(1);
		key(FIRE);
		heroTab(1);
		key(FIRE);
		// Key code 48 is the character '0', the key the 按0查看 prompt names; a second press closes
		// the detail.
		key(48);
		shows("木棒", "：物攻" + game.gameMap.equippedWeapons[0][1]);
		key(48);
		key(RSK);
		heroTab(2);
		key(FIRE);
		// On the assist tab, choosing the assisting hero removes it (slot -1), and the next FIRE
		// brings it back.
		key(FIRE);
		assertEquals("choosing the assist again sends 唐三藏 off", -1, game.gameMap.heroSlots[1]);
		key(FIRE);
		assertEquals("and back", 1, game.gameMap.heroSlots[1]);
		key(RSK);
		heroTab(3);
		key(FIRE);
		shows("百裂棍", "升天棍", "蓄力一段");
		// The skill list scrolls: 蓄力二段 appears only after DOWN.
		key(DOWN);
		shows("蓄力二段");
		toMap();
	}

	@Test
	public void g36TheItemShopOfTheMenuSellsAtItsPrices() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		openMenu(1);
		assertEquals(8, m.lastAction);
		shows("金创药", "回春丹", "九转金丹", "清心散");
		Screen s = screen();
		// Rows are 28 px apart from y 88, so row 3 sits at y 172; prices are read where each
		// number's first digit is drawn.
		int[] prices = { 100, 200, 300, 100 };
		for (int i = 0; i < 4; i++) {
			assertEquals("price of row " + i, prices[i], s.numberAt(238, 88 + 28 * i));
		}
		// Down to the last of the eleven, 回城符.
		for (int i = 0; i < 10; i++) {
			// Ten presses reach the eleventh item; the list scrolls, so it ends up on the fourth
			// visible row.
			key(DOWN);
		}
		shows("回城符");
		assertEquals("its price", 400, screen().numberAt(238, 88 + 28 * 3));
		key(FIRE);
		key(FIRE);
		shows("确定购买吗？");
		key(FIRE);
		shows("购买成功。");
		assertEquals("in the bag", 1, count(10));
		// 1000 minus 回城符's 400.
		assertEquals("paid", 600, gold());
		toMap();
	}

	@Test
	public void h35TheBagUsesDiscardsAndEquips() throws Exception {
		ItemMenu m = game.itemMenu;
		PlayerSprite tang = game.gameMap.heroes[1];
		toMap();
		openMenu(4);
		assertEquals(3, m.lastAction);
		// The items tab: 金创药 and 回城符.
		key(FIRE);
		shows("金创药：恢复三成生命");
		key(FIRE);
		shows("使用", "丢弃");
		key(FIRE);
		// RIGHT picks the second hero, 唐三藏, as the target.
		key(RIGHT);
		key(FIRE);
		shows("确定使用吗？");
		key(FIRE);
		shows("生命已满，无法使用。");
		assertEquals("唐三藏 is unhurt: the potion is kept", 1, count(0));
		assertEquals(tang.maxHp[0], tang.hp[0]);
		key(FIRE);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		shows("确定丢弃吗？");
		// The one potion left after the hand-in is discarded, so the bag slot empties and the next
		// item shifts to slot 0.
		key(FIRE);
		shows("已丢弃。");
		assertEquals("discarded, one of one", 0, count(0));
		assertEquals("回城符 moves up", 10, m.itemBag[0][0]);
		key(FIRE);
		// The return scroll works on the field, not in towns (BattleStage.fieldZoneByMap < 0).
		key(FIRE);
		key(LEFT);
		key(FIRE);
		shows("确定使用吗？");
		key(FIRE);
		shows("此处无法使用。");
		assertEquals("kept", 1, count(10));
		key(FIRE);
		// The weapons tab (木棒 is worn) and the armour tab.
		key(RSK);
		// The weapons tab counts nothing, because 木棒 was worn in the weapon test.
		key(RIGHT);
		key(FIRE);
		assertEquals(0, m.slotCounts[1]);
		key(RSK);
		key(RIGHT);
		key(FIRE);
		shows("皮甲");
		// Equip from the bag: 皮甲.
		key(FIRE);
		shows("丢弃");
		assertTrue("the popup of a weapon or armour offers 装备, which the handlers take as action 0 (to the characters page), "
				+ "but ItemMenu.java:5998 and 6162 open it with openActions(new byte[]{1}): discard only; {0, 1} offers both",
				screen().text().contains("装备"));
		key(FIRE);
		assertEquals("the characters page", 2, m.lastAction);
		assertEquals(1, m.heroTab);
		// Two DOWNs move from the weapon slot to the armour slot that 皮甲 fits.
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		// Id 37 sits in the high byte, as with weapons; the bag's armour count drops from 2 to 1.
		assertEquals("皮甲 is worn", 37, game.gameMap.equippedArmor[0][1][0] >> 8);
		assertEquals(1, m.slotCounts[2]);
		toMap();
	}

	@Test
	public void i37SavingWritesTheTenRecords() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		// The store is opened only around reads, and closed again so the game can open it when it
		// saves.
		game.dataStore.open();
		int before = game.dataStore.size();
		game.dataStore.close();
		assertEquals("nothing saved yet", 0, before);
		openMenu(2);
		shows("确定保存吗？");
		key(FIRE);
		shows("已保存");
		game.dataStore.open();
		try {
			assertEquals("ten records", 10, game.dataStore.size());
			byte[] bag = game.dataStore.readRecord(1);
			// 24 bag slots of two bytes each, id then count, so 48 bytes; the first two bytes
			// mirror slot 0.
			assertEquals("record 1: the bag", 24 * 2, bag.length);
			assertEquals(m.itemBag[0][0], bag[0]);
			assertEquals(m.itemBag[0][1], bag[1]);
			// The gold record is read as a big-endian int: 600 after the shop purchase.
			assertEquals("record 9: the gold", 600, new DataInputStream(new ByteArrayInputStream(game.dataStore.readRecord(9))).readInt());
			for (int i = 2; i <= 10; i++) {
				assertTrue("record " + i, game.dataStore.readRecord(i).length > 0);
			}
		} finally {
			game.dataStore.close();
		}
		key(FIRE);
		assertEquals(0, m.lastAction);
		toMap();
	}

	@Test
	public void j18TheInnHealsFor500GoldThenOffersTheSavePage() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		// The innkeeper stands above (3, 9).
		goTo(3, 9);
		key(UP);
		key(FIRE);
		fireUntil(() -> game.gameState == 12 && m.lastAction == 6, "the inn");
		shows("需花费金币500，", "是否进行恢复？");
		key(FIRE);
		// 600 minus 500 leaves 100, too little for the second night tried below.
		shows("已恢复");
		for (int i = 0; i < 2; i++) {
			PlayerSprite hero = game.gameMap.heroes[i];
			assertEquals("HP of hero " + i, hero.maxHp[0], hero.hp[0]);
			assertEquals("MP of hero " + i, hero.maxMp[0], hero.mp[0]);
		}
		key(FIRE);
		assertEquals("the save page", 5, m.lastAction);
		shows("确定保存吗？");
		// RSK declines the save, so the saved game keeps the state from before the inn, which the
		// system-menu test loads.
		key(RSK);
		playThrough();
		// 100 gold left: too little for a second night.
		key(FIRE);
		fireUntil(() -> game.gameState == 12 && m.lastAction == 6, "the inn");
		key(FIRE);
		shows("金币不足，", "无法回复。");
		key(FIRE);
		assertEquals("the save page", 5, m.lastAction);
		// After the shortfall, the mall (state 17) is on top; leaveMall backs out of it to the
		// menu state.
		leaveMall();
		key(RSK);
		playThrough();
	}

	@Test
	public void k19TheShopkeeperBuysAndSells() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		goTo(11, 9);
		key(UP);
		key(FIRE);
		fireUntil(() -> game.gameState == 12 && m.lastAction == 10, "the merchant");
		shows("购买", "出售", "离开");
		key(FIRE);
		assertEquals(8, m.lastAction);
		shows("金创药", "回春丹");
		Screen s = screen();
		// The merchant sells at half the menu shop's prices (50 against 100, 100 against 200).
		assertEquals("the price of 金创药", 50, s.numberAt(238, 88));
		assertEquals("of 回春丹", 100, s.numberAt(238, 116));
		assertEquals("the inn took 500", 100, s.numberAt(300, 16));
		// FIRE picks 金创药, DOWN raises the amount to two, and FIRE asks to confirm; 2 x 50 uses up
		// all 100 gold.
		key(FIRE);
		key(DOWN);
		key(FIRE);
		shows("确定购买吗？");
		key(FIRE);
		shows("购买成功。");
		assertEquals("two bought", 2, count(0));
		assertEquals("for 2 x 50", 0, gold());
		// The same purchase again with 0 gold is refused, and the bag is unchanged.
		key(FIRE);
		key(FIRE);
		key(FIRE);
		key(FIRE);
		shows("金币不足。");
		assertEquals("nothing bought", 2, count(0));
		key(RSK);
		leaveMall();
		assertEquals(8, m.lastAction);
		key(RSK);
		assertEquals(10, m.lastAction);
		// RIGHT moves the merchant's choice from 购买 to 出售.
		key(RIGHT);
		key(FIRE);
		assertEquals(11, m.lastAction);
		shows("出售道具", "出售武器", "出售防具");
		key(FIRE);
		shows("回城符", "金创药");
		key(FIRE);
		key(FIRE);
		shows("确定出售吗？");
		key(FIRE);
		shows("已出售。");
		assertEquals("回城符 sold", 0, count(10));
		// 回城符 cost 400 in the menu shop and sells here for 100.
		assertEquals("for 100", 100, gold());
		toMap();
	}

	@Test
	public void l38TheSystemMenuResumesSetsTheSoundHelpsAndGoesBackToTheTitle() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		key(LSK);
		assertEquals("LSK opens the system menu", 4, m.lastAction);
		assertEquals(12, game.gameState);
		key(FIRE);
		shows("游戏商城未开启。");
		key(FIRE);
		// The system menu has five entries, 0-4, tracked in systemCursor.
		systemEntry(1);
		assertEquals("resumed", 3, game.gameState);
		key(LSK);
		systemEntry(2);
		assertEquals("the volume page", 1, m.systemState);
		shows("音量");
		int volume = game.midi.volume;
		key(LEFT);
		// Each LEFT on the volume page lowers the volume by one step.
		assertEquals(volume - 1, game.midi.volume);
		key(FIRE);
		assertEquals(0, m.systemState);
		systemEntry(3);
		assertEquals("the help page", 2, m.systemState);
		shows("帮助", "1/3");
		key(RIGHT);
		shows("2/3");
		key(RSK);
		assertEquals(0, m.systemState);
		systemEntry(4);
		shows("确定返回主菜单吗？");
		// RSK answers no and keeps the menu open; the two FIREs that follow pick yes.
		key(RSK);
		assertEquals("no: still in the game", 12, game.gameState);
		key(FIRE);
		key(FIRE);
		assertTrue("yes: the title", waitFor(10000, () -> game.gameState == 1));
		// A new game starts as the first of a fresh start: its arrival story plays (newGame waits for it).
		newGame();
		m = game.itemMenu;
		assertEquals("no chest open", 0, game.stage.chestOpenedBits[45]);
		assertEquals("an empty bag", -1, m.itemBag[0][0]);
		assertEquals("errand 0", 0, m.currentErrand);
		key(RSK);
		// A new game's menus start on their first entries.
		menuCursor = 0;
		assertEquals("the gold a new game has", 500, gold());
		key(RSK);
		key(LSK);
		systemCursor = 0;
		systemEntry(4);
		key(FIRE);
		assertTrue("the title", waitFor(10000, () -> game.gameState == 1));
		// On with the game saved before the inn.
		select(0);
		assertTrue(waitFor(10000, () -> game.gameState == 3 || game.gameState == 11));
		// The bag as saved, counted once though this session played before.
		int rows = 0;
		// Counts the non-empty armour rows, so the per-part total can be checked against the rows
		// actually loaded.
		for (short[] row : (short[][]) field(m, "armorBag")) {
			rows += row[0] >= 0 ? 1 : 0;
		}
		assertEquals("the armour rows", rows, m.slotCounts[2]);
		// Each of the 11 item totals must equal the bag's count, showing that loading does not add
		// to totals left from the first game.
		for (int item = 0; item < 11; item++) {
			assertEquals("the count of item " + item, count(item), ((short[]) field(m, "itemTotals"))[item]);
		}
		playThrough();
		key(RSK);
		key(RSK);
	}

	@Test
	public void m21TheLotteryWheelTakesGoldAndGivesAPrize() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		goTo(8, 7);
		// Column 8 at row 7 leads east to map 19, whose arrival plays a story that is pressed
		// through.
		walk(RIGHT, () -> game.stage.currentMap == 19);
		assertTrue(waitFor(10000, () -> game.gameState == 11));
		playThrough();
		walk(UP, () -> leader().baseY <= 6 * T);
		openChest("获得金币：1000");
		walk(RIGHT, () -> leader().posX >= 7 * T);
		walk(UP, () -> leader().baseY <= 5 * T);
		key(UP);
		key(FIRE);
		fireUntil(() -> game.gameState == 18, "the wheel");
		shows("棒子", "禅杖", "钯子", "法杖", "帽子", "上衣", "裤子", "鞋子");
		key(FIRE);
		shows("如意金箍棒");
		// The gold shown in the wheel's header: the saved game's 600 plus this chest's 1000.
		assertEquals("the saved 600 and the chest's 1000", 1600, screen().numberAt(180, 20));
		key(FIRE);
		shows("花费金币1000", "确定开始吗？");
		key(FIRE);
		// The 1000 fee is taken before the spin.
		assertEquals("paid", 600, screen().numberAt(180, 20));
		// The draw (20-49 steps on from cell 2) made to stop on cell 0, a gold prize.
		java.lang.reflect.Field draw = ItemMenu.class.getDeclaredField("spinLength");
		draw.setAccessible(true);
		// The random draw is overwritten once the spin has started, so the light always stops on
		// the same cell and the prize is known.
		draw.setByte(m, (byte) 30);
		assertTrue("the light spins and stops, the prize and the luck are told, then the save page (ItemMenu.updateAnimation)",
				waitFor(20000, () -> {
					// The prize and the luck are told in dialogues.
					if (game.gameState == 11) {
						key(FIRE);
					}
					return game.gameState == 12 && m.lastAction == 5;
				}));
		shows("已保存");
		byte cell = (byte) field(m, "frameIndex");
		assertEquals("a gold prize", 3, ((byte[]) field(m, "cellTypes"))[cell]);
		assertEquals("the fee off and the prize's gold on, once", 600 + ((short[][]) field(m, "actionParams"))[cell][1],
				new DataInputStream(new ByteArrayInputStream(readRecord(9))).readInt());
		key(FIRE);
		assertEquals("back at the wheel", 18, game.gameState);
		toMap();
	}

	@Test
	public void n20TheTournamentQuotesItsFeeAndStartsTheArenaBattle() throws Exception {
		ItemMenu m = game.itemMenu;
		toMap();
		walk(DOWN, () -> leader().baseY >= 7 * T);
		// Back west onto map 45, whose arrival script is pressed through before walking on.
		walk(LEFT, () -> game.stage.currentMap == 45 && game.gameState == 3);
		playThrough();
		goTo(3, 12);
		key(UP);
		key(FIRE);
		fireUntil(() -> game.gameState == 12 && m.lastAction == 13, "the tournament");
		shows("初级挑战", "挑战0");
		// Reads the gold shown on the tournament page; challenge 0 costs 400.
		assertTrue("gold for the fee", gold() >= 400);
		int frames = game.frameCount;
		key(FIRE);
		Thread.sleep(500);
		assertTrue("the game goes on after picking challenge 0: ItemMenu.java:2117 names its enemies by "
				+ "gameMap.messages[pairTable[..][i]], BattleScene's 9 tutorial lines indexed by a unit type (12), and the "
				+ "game thread dies of an ArrayIndexOutOfBoundsException; the names are gameMap.heroNames[type]",
				game.frameCount > frames + 3);
		shows("挑战敌人：", "黑风怪", "奖励：", "推荐等级:20");
		key(FIRE);
		shows("花费金币400，");
		key(FIRE);
		assertTrue("the arena battle starts: startLoading(3, 5), but GameCanvas.load has no job 5 and goes back to the map; "
				+ "job 5 makes the challenge's pairTable types the monster pool (gameMap.dropPoolA, loadMonsterTypes: "
				+ "enterArena looks them up in dropTypes), calls gameMap.enterArena(), sets returnState 3 and resetState()", waitFor(5000, () -> game.gameState == 3 && game.sceneMode == 3));
		assertTrue(game.gameMap.arenaBattle);
		BattleScene b = game.gameMap;
		int monsters = 0;
		// The arena's monsters are found among the boss units by their group id 12.
		for (Fighter f : b.bossUnits) {
			monsters += f.mode == 1 && f.groupId == 12 ? 1 : 0;
		}
		assertEquals("challenge 0's enemies: two 黑风怪", 2, monsters);
		assertEquals("the game's first battle", 0, b.clearedMask);
		assertFalse("no demo (tutorial 0) in the arena: it fights allyUnits, and its charges stall when the arena's "
				+ "monsters knock the leader up", b.paused && (byte) field(b, "scriptId") == 0);
		// Read before the battle, so the reward roll can be seen adding one armour.
		int armour = m.slotCounts[2];
		sweep();
		// The results page (action 7) follows the won battle.
		assertTrue("won: the results", game.gameState == 12 && m.lastAction == 7);
		assertEquals("challenge 1 is open (ItemMenu.unlockNextSlot)", 3, ((byte[]) field(m, "categoryLevels"))[0]);
		assertEquals("and chosen", 1, m.cursorCol);
		key(FIRE);
		assertEquals("the reward roll: an armour of challenge 0's pool", armour + 1, m.slotCounts[2]);
		// A plain armour of the roll (33, part 2, no stat at its bound: -1) keeps its part.
		assertEquals("the part in the high byte of the second word", 2, m.decodeSprite((byte) 33)[1] >> 8);
		assertEquals("back on the map", 2, game.sceneMode);
	}

	// ---- what the game shows: the strings drawn and the numbers drawn in digit sprites
	static final class Screen extends javax.microedition.lcdui.Graphics {
		/**
		 * Every string drawn in this frame, in drawing order.
		 */
		final List<String> texts = new ArrayList<String>();
		// {x, y, value}, x and y of the first digit.
		final List<int[]> numbers = new ArrayList<int[]>();
		/**
		 * lastX of -1000 means no run of digits is open, so the next digit always starts a new
		 * number.
		 */
		private int lastX = -1000, lastY, lastBase;

		public void drawString(String s, int x, int y, int anchor) {
			texts.add(s);
			// Any text between digits ends the current number.
			lastX = -1000;
		}

		// Digit sprites come marked by screen(): source x = -(UI shape id).
		public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
			int id = -sx;
			// Four digit fonts start at ids 21, 32, 42 and 54; the digit is id minus its base,
			// e.g. sx -45 gives id 45, base 42 and digit 3.
			int base = id >= 54 ? 54 : id >= 42 ? 42 : id >= 32 ? 32 : 21;
			// A non-negative sx is an ordinary region, and id 31 would give 10; both close the
			// current number instead of being read.
			if (sx >= 0 || id > 63 || id - base > 9) {
				lastX = -1000;
				return;
			}
			// A digit joins the last number when it is in the same font and row and 1-8 px to the
			// right, e.g. 1, 0, 0 at x 238, 244, 250 read as 100.
			if (base == lastBase && y == lastY && x > lastX && x <= lastX + 8) {
				int[] n = numbers.get(numbers.size() - 1);
				n[2] = n[2] * 10 + id - base;
			} else {
				numbers.add(new int[] { x, y, id - base });
			}
			lastX = x;
			lastY = y;
			lastBase = base;
		}

		/**
		 * Triangles and RGB blits draw nothing here; only text and digits are recorded.
		 */
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		}

		public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha) {
		}

		String text() {
			return String.join("\n", texts);
		}

		// The numbers of row y, left to right.
		int[] row(int y) {
			// Sorting by x lets the status tab's HP and maximum come back in screen order,
			// whatever order they were drawn in.
			return numbers.stream().filter(n -> n[1] == y).sorted((a, b) -> a[0] - b[0]).mapToInt(n -> n[2]).toArray();
		}

		// The number whose first digit stands at (x, y), or -1.
		int numberAt(int x, int y) {
			// The first number whose first digit is drawn exactly at (x, y); gold() retries while
			// this returns -1.
			for (int[] n : numbers) {
				if (n[0] == x && n[1] == y) {
					return n[2];
				}
			}
			return -1;
		}
	}

	/**
	 * Handed from the test thread to the repaint thread; the listener clears it when it has
	 * painted, and screen() waits for that.
	 */
	static volatile Screen pending;
	/**
	 * The listener is added once per JVM; every later call only sets pending.
	 */
	static boolean listening;

	/**
	 * The next frame: right after the game draws it, and while the game thread waits for it, the
	 * canvas paints once more into a Screen, with the UI shapes of the digit sprites (21-63) marked
	 * so that numbers can be read.
	 */
	static Screen screen() throws Exception {
		if (!listening) {
			// The display component, which reports repaints, is held in a private field of the
			// device display and is reached by reflection.
			Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
			java.lang.reflect.Field context = display.getClass().getDeclaredField("context");
			context.setAccessible(true);
			((org.microemu.EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(image -> {
				Screen s = pending;
				if (s != null) {
					// The outer array and each digit row are cloned, so the game's own shapes
					// never carry the marks.
					short[][] shapes = game.gameMap.uiShapes, marked = shapes.clone();
					for (int id = 21; id < 64; id++) {
						marked[id] = shapes[id].clone();
						// Entry 1 is used as the source x; its negative form tells drawRegion
						// which digit sprite is drawn.
						marked[id][1] = (short) -id;
					}
					game.gameMap.uiShapes = marked;
					try {
						// The finally block restores the real shapes and clears pending even if
						// paint throws, so the game keeps drawing normally and the wait ends.
						game.paint(s);
					} finally {
						game.gameMap.uiShapes = shapes;
						pending = null;
					}
				}
			});
			listening = true;
		}
		Screen s = new Screen();
		pending = s;
		// No repaint within 3 s fails the test.
		assertTrue("a frame is drawn", waitFor(3000, () -> pending == null));
		return s;
	}

	// Waits until the screen shows every part (pages slide in first); returns its text.
	static String shows(String... parts) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		String text;
		do {
			text = screen().text();
			// An empty frame never passes, even when no parts are asked for.
			boolean all = text.length() > 0;
			for (String p : parts) {
				all &= text.contains(p);
			}
			if (all) {
				return text;
			}
		} while (System.currentTimeMillis() < end);
		// Newlines become | so the whole frame fits on one line of the failure message; the return
		// below only satisfies the compiler.
		fail("the screen shows " + String.join(", ", parts) + "; it shows: " + text.replace('\n', '|'));
		return text;
	}

	// The gold the menus show at the top right.
	static int gold() throws Exception {
		int gold = -1;
		// Up to 30 frames, because sliding pages draw the number only once they are in place; the
		// result stays -1 if it never appears.
		for (int i = 0; i < 30 && gold < 0; i++) {
			gold = screen().numberAt(300, 16);
		}
		return gold;
	}

	static byte[] readRecord(int id) {
		game.dataStore.open();
		try {
			return game.dataStore.readRecord(id);
		} finally {
			game.dataStore.close();
		}
	}

	// Presses select until the condition holds.
	static void fireUntil(Callable<Boolean> condition, String what) throws Exception {
		// At most 15 presses, then the condition is asserted so that a stuck dialogue fails here.
		for (int i = 0; i < 15 && !condition.call(); i++) {
			key(FIRE);
		}
		assertTrue(what, condition.call());
	}

	// Faces the chest above and opens it; its notice says what it gave.
	static void openChest(String gave) throws Exception {
		key(UP);
		key(FIRE);
		shows(gave);
		key(FIRE);
		// The FIRE above must have closed the chest's notice.
		assertFalse(game.itemMenu.hintVisible);
	}

	// Takes the system menu's entry (the menu open).
	static void systemEntry(int entry) throws Exception {
		assertEquals("the system menu", 4, game.itemMenu.lastAction);
		// Five entries, so the tracked cursor wraps with modulo 5, as the menu's does.
		for (; systemCursor != entry; systemCursor = (systemCursor + 1) % 5) {
			key(DOWN);
		}
		key(FIRE);
	}

	// The status tab shows the hero's HP, MP, level, exp and stats.
	static void statusShows(int hero) throws Exception {
		Screen s = screen();
		PlayerSprite h = game.gameMap.heroes[hero];
		BattleScene b = game.gameMap;
		// HP and MP rows hold exactly two numbers each, current then maximum.
		assertArrayEquals("hero " + hero + "'s HP", new int[] { h.hp[0], h.maxHp[0] }, s.row(95));
		assertArrayEquals("MP", new int[] { h.mp[0], h.maxMp[0] }, s.row(106));
		assertArrayEquals("exp", new int[] { b.expByRole[hero], b.expNeeded[hero] }, s.row(165));
		// {x, y, expected}: level and four stats in the left column at x 153, and the two
		// remaining stats at x 221.
		int[][] shown = { { 153, 138, b.levelByRole[hero] }, { 153, 192, h.spdCur[0] }, { 153, 219, h.defCur[0] },
				{ 153, 246, h.agiCur[0] }, { 221, 219, h.lukCur[0] }, { 221, 246, h.atkCur[0] } };
		for (int[] n : shown) {
			assertEquals("hero " + hero + " at " + n[0] + "," + n[1], n[2], s.numberAt(n[0], n[1]));
		}
	}

	// A gold shortfall offers the mall's gold (ItemMenu.openShopIfGoldShort): back from it.
	static void leaveMall() throws Exception {
		assertEquals("the mall", 17, game.gameState);
		// At most four RSK presses, until the state leaves the mall; the menu state (12) must
		// follow.
		for (int i = 0; i < 4 && game.gameState == 17; i++) {
			key(RSK);
		}
		assertEquals(12, game.gameState);
	}
}
