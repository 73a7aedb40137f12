/*
 * Walks one unbroken playthrough from the title, and the tests run in name order, so each starts
 * where the one before left the leader and the shared game. Positions are checked in pixels as
 * tile counts times T, and private members are read through field(). The walk goes through the
 * arrival story, the elder's talk, the five start-map chests, the city door and its autosave
 * record, the world map's wall and zones, the transfer circle, and last the wandering monster.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field from a new game (J9-J16, J22), along one walk: the start map's story, talk and
 * chests, the east door to 清风城 and its autosave, back and south to the world map, its zones,
 * the map select of 观音庙 and back to the start map's wandering monster.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest extends GameDriver {
	// The tile size in px.
	static final int T = 24;

	@Test
	public void aTheArrivalStoryRunsOnce() throws Exception {
		// The logos and the opening come before the title, hence the long wait.
		assertTrue("the title", waitFor(120000, () -> game.gameState == 1));
		// The same option FrontEndTest picks for a new game.
		select(1);
		assertTrue(waitFor(10000, () -> game.gameState == 11));
		// Map 45's done-bit is still clear while the arrival dialogue (state 11) is open.
		assertEquals("running, not yet done", 0, game.stage.scriptDoneBits[45] & 1);
		String page = null;
		// At most 20 presses, until the map is back in state 3 with no script running; a text page
		// (state 10) is captured while it shows.
		for (int i = 0; i < 20 && !(game.gameState == 3 && !game.stage.running); i++) {
			if (game.gameState == 10) {
				page = String.join("", game.itemMenu.menuLabels);
			}
			key(FIRE);
		}
		assertTrue("the text page", page != null && page.startsWith("五百年前"));
		assertEquals("唐三藏 joined", 1, game.gameMap.heroSlots[1]);
		assertEquals(1, game.gameMap.heroes[1].stateCode);
		assertEquals("the done-bit", 1, game.stage.scriptDoneBits[45] & 1);
		assertTrue("zone 0 opened", (game.stage.unlockedMask & 1) != 0);
		// Half a second gives a script that would restart time to do so.
		Thread.sleep(500);
		assertFalse("it does not start again", game.stage.running);
		// Column 7 and row 13 are 168 and 312 px.
		assertEquals("唐三藏 stands where the script placed him, behind the leader, not walking on with the opening's action",
				7 * T, game.gameMap.heroes[1].posX);
		assertEquals(13 * T, game.gameMap.heroes[1].baseY);
	}

	@Test
	public void bTalkingToTheElderOpensHisDialogue() throws Exception {
		// Up to row 5 and left to column 3, then turning up faces the elder.
		walk(UP, () -> leader().baseY <= 5 * T);
		walk(LEFT, () -> leader().posX <= 3 * T);
		key(UP);
		key(FIRE);
		ItemMenu m = game.itemMenu;
		assertEquals("the dialogue", 11, game.gameState);
		assertEquals("老者", m.speakerName);
		assertEquals("这山下压着一只猴子，已有五百年了。", m.lines[0]);
		// Right after opening, the first line is still typing.
		assertTrue("typed out", m.charIndex < m.visibleChars);
		boolean paged = false;
		// The early presses finish the typing, the later ones page; a cursor of 2 means the third
		// line was reached.
		for (int i = 0; i < 12 && game.gameState == 11; i++) {
			key(FIRE);
			paged |= m.cursor == 2;
		}
		assertTrue("the second speech pages on to its third line", paged);
		assertEquals("back on the map", 3, game.gameState);
		assertFalse(game.stage.running);
	}

	@Test
	public void cChestsGiveTheirContentAndStayOpen() throws Exception {
		// Column 1, row 3 stands just below the chests of row 2.
		walk(LEFT, () -> leader().posX <= T);
		walk(UP, () -> leader().baseY <= 3 * T);
		ItemMenu m = game.itemMenu;
		// Counts taken before any chest opens, so each gain is measured as a difference.
		int gold = (Integer) field(m, "gold"), weapons = m.slotCounts[1], armour = m.slotCounts[2], potions = count(0);
		// Under the chests of row 2: item 0 x2, 500 gold, weapon 11, armour 31.
		int[] cols = { 2, 4, 10, 12 };
		// Each pass walks right to the next column, faces the chest, opens it with one press and
		// closes its notice with another.
		for (int i = 0; i < 4; i++) {
			int c = cols[i];
			walk(RIGHT, () -> leader().posX >= c * T);
			key(UP);
			assertFalse("walking up to chest " + i + " opened it before select: BattleStage.update calls pickupChests every frame",
					game.itemMenu.hintVisible || game.stage.isChestOpened((byte) i));
			key(FIRE);
			assertTrue("chest " + i + " says what it gave", notice().startsWith("获得"));
			key(FIRE);
		}
		assertEquals("item 0 x2", potions + 2, count(0));
		assertEquals(gold + 500, field(m, "gold"));
		assertEquals(weapons + 1, m.slotCounts[1]);
		assertEquals(armour + 1, m.slotCounts[2]);
		// The fifth chest lies down at row 7, column 2, and is already empty.
		walk(DOWN, () -> leader().baseY >= 7 * T);
		walk(LEFT, () -> leader().posX <= 2 * T);
		key(FIRE);
		assertEquals("宝箱里什么都没有。", notice());
		key(FIRE);
		// 31 is bits 0 to 4, one per chest.
		assertEquals("all five chests open", 31, game.stage.chestOpenedBits[45]);
		// A further press on the open chest shows no notice.
		key(FIRE);
		assertFalse("an open chest gives nothing more", game.itemMenu.hintVisible);
	}

	@Test
	public void dTheEastDoorLeadsToTheCity() throws Exception {
		playThrough();
		walk(DOWN, () -> leader().baseY >= 7 * T);
		// Walking right off the start map loads map 19, and its arrival opens a dialogue.
		walk(RIGHT, () -> game.stage.currentMap == 19);
		assertTrue(waitFor(10000, () -> game.gameState == 11));
		// Column 1 and row 7 are 24 and 168 px.
		assertEquals("at its entrance", 1 * T, leader().posX);
		assertEquals(7 * T, leader().baseY);
	}

	@Test
	public void eTheCityAutosaves() throws Exception {
		// Presses go on through the arrival dialogue until the save notice shows.
		for (int i = 0; i < 10 && !game.itemMenu.hintVisible; i++) {
			key(FIRE);
		}
		assertEquals("游戏已自动保存！", notice());
		game.dataStore.open();
		int records = game.dataStore.size();
		byte[] saved = game.dataStore.readRecord(5);
		game.dataStore.close();
		assertEquals("the ten records", 10, records);
		// Record 5: the map, unlockedMask, then scriptDoneBits, a short a map.
		assertEquals("the arrival's done bit is saved with it", 1, java.nio.ByteBuffer.wrap(saved).getShort(3 + 2 * 19) & 1);
		playThrough();
	}

	@Test
	public void fTheLeaderWalksAndTheCameraFollows() throws Exception {
		// Back west, then through the south door to the world map (20 x 30 tiles) at zone 0.
		walk(LEFT, () -> game.stage.currentMap == 45 && game.gameState == 3);
		walk(LEFT, () -> leader().posX <= 7 * T);
		walk(DOWN, () -> game.stage.currentMap == 46 && game.gameState == 3);
		// Taken before walking up, so the camera's move can be compared.
		int cameraY = game.camera.drawY;
		// Row 20 is 480 px.
		walk(UP, () -> leader().baseY <= 20 * T);
		assertEquals(3 * T, leader().posX);
		assertTrue("the camera follows", game.camera.drawY < cameraY);
		PlayerSprite follower = game.gameMap.heroes[1];
		assertEquals("唐三藏 trails behind", leader().posX, follower.posX);
		assertTrue(follower.baseY > leader().baseY);
		walk(LEFT, () -> leader().posX <= T);
		// Left is held 800 ms more against the wall, so the leader would pass it if the tile let
		// him.
		game.keyPressed(LEFT);
		Thread.sleep(800);
		game.keyReleased(LEFT);
		Thread.sleep(200);
		assertEquals("a wall", 15, game.stage.tileFlags[20][0]);
		assertEquals("stopped at it", T, leader().posX);
	}

	@Test
	public void gTheWorldMapZonesOpenOrSayClosed() throws Exception {
		// Column 8 triggers zone 3, which is still closed.
		walk(RIGHT, () -> leader().posX >= 8 * T);
		assertEquals(3, game.stage.triggeredZone);
		key(FIRE);
		assertEquals("区域未开启。", notice());
		key(FIRE);
		// Row 23, column 11 triggers zone 1.
		walk(DOWN, () -> leader().baseY >= 23 * T);
		walk(RIGHT, () -> leader().posX >= 11 * T);
		assertEquals(1, game.stage.triggeredZone);
		key(FIRE);
		assertTrue("zone 1 is 观音庙", waitFor(10000, () -> game.stage.currentMap == 14 && game.gameState == 3));
	}

	@Test
	public void hTheTransferCircleOpensTheMapSelect() throws Exception {
		// Up to row 7, then left until the map select opens (state 13).
		walk(UP, () -> leader().baseY <= 7 * T);
		walk(LEFT, () -> game.gameState == 13);
		// The select starts on the current map, 14; one press left moves it to 45.
		assertEquals("at this place", 14, game.stage.mapSelectPlaces[game.stage.routeIndex][0]);
		key(LEFT);
		assertEquals(45, game.stage.mapSelectPlaces[game.stage.routeIndex][0]);
		key(FIRE);
		assertTrue(waitFor(10000, () -> game.stage.currentMap == 45 && game.gameState == 3));
		// The same entrance 0 as a new game: (7, 12).
		assertEquals("at its entrance 0", 7 * T, leader().posX);
		assertEquals(12 * T, leader().baseY);
	}

	@Test
	public void iTheWanderingMonsterStartsABattle() throws Exception {
		// Walking right runs into the monster that roams east of the start tile.
		walk(RIGHT, () -> game.sceneMode == 3);
		BattleScene b = game.gameMap;
		assertEquals("the monster of slot 5", 5, b.mapEnemyIndex);
		// Only fighters in mode 1 are counted as monsters on the field.
		int monsters = 0;
		for (Fighter f : b.enemyUnits) {
			if (f.mode == 1) {
				monsters++;
				assertTrue("of map 45's pool {4, 18}", f.groupId == 4 || f.groupId == 18);
			}
		}
		assertTrue(monsters + " monsters", monsters >= 3 && monsters <= 6);
	}
}
