package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles from a new game (J23-J30): the start map's wandering monster is met again and again,
 * first in the tutorial errand, then, after 清风城 began errand 1, for real; last the 妖怪's
 * scripted battle is lost. Each test goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {

	@Test
	public void aTheFirstBattleRunsTheDemoTutorial() throws Exception {
		newGame();
		assertEquals("唐三藏 has joined", 1, game.gameMap.heroSlots[1]);
		// The monster roams east of the start tile.
		hold(RIGHT, 10000, () -> game.sceneMode == 3);
		assertEquals("it starts a battle", 3, game.sceneMode);
		BattleScene b = game.gameMap;
		assertEquals("tutorial 0, the demo", 0, (byte) field(b, "scriptId"));
		assertTrue("the script holds the battle and runs the fight", b.paused && b.scriptRunning);
		assertTrue("its dialogue", waitFor(5000, () -> game.gameState == 11));
		assertEquals("猴子：看我的厉害！", game.itemMenu.speakerName + "：" + String.join("", game.itemMenu.lines));
		key(FIRE);
		key(FIRE);
		assertTrue("the demo plays itself to its end", waitFor(40000, () -> !b.paused));
		assertEquals("done, never again", 1, b.clearedMask & 1);
		for (int i = 0; i < 3; i++) {
			assertEquals("the demo fells the three monsters it placed", 0, b.enemyUnits[i].hp[0]);
		}
	}

	@Test
	public void bRskOpensTheBattleMenu() throws Exception {
		meetTheMonster();
		key(RSK);
		assertEquals(12, game.gameState);
		assertEquals(12, game.itemMenu.lastAction);
		assertEquals(4, ((byte[]) field(game.itemMenu, "storeEntries")).length);
		// Mall: closed while the first errand runs (itemMenu.currentErrand 0).
		key(FIRE);
		assertEquals("游戏商城未开启。", notice());
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEquals("the item shop", 8, game.itemMenu.lastAction);
		key(RSK);
		assertEquals(12, game.itemMenu.lastAction);
		key(DOWN);
		key(FIRE);
		assertEquals("the bag", 3, game.itemMenu.lastAction);
		key(RSK);
		assertEquals(12, game.itemMenu.lastAction);
		key(DOWN);
		key(FIRE);
		assertTrue("flee asks first", game.itemMenu.actionPending);
		key(RSK);
		assertFalse(game.itemMenu.actionPending);
		key(RSK);
		assertEquals("back to the fight", 3, game.gameState);
		assertEquals(3, game.sceneMode);
	}

	@Test
	public void cFleeingLeavesTheMonsterWaiting() throws Exception {
		// The menu keeps its cursor on flee.
		key(RSK);
		key(FIRE);
		key(FIRE);
		assertEquals("back on the map", 2, game.sceneMode);
		assertEquals(45, game.stage.currentMap);
		PlayerActor monster = game.gameMap.enemies[5];
		assertTrue("the monster waits", monster.chaseDelay > 0);
		Thread.sleep(1000);
		assertEquals("still waiting", 2, game.sceneMode);
		assertTrue("then it comes on again", waitFor(10000, () -> game.sceneMode == 3));
		// Won, it sleeps, and the party goes east to 清风城, whose arrival begins errand 1: from
		// now on heroes take damage, skills cost MP and victories pay.
		meetTheMonster();
		int gold = (int) field(game.itemMenu, "gold");
		sweep();
		assertEquals("no pay in the first errand", gold, (int) field(game.itemMenu, "gold"));
		assertEquals("back on the map", 2, game.sceneMode);
		goTo(8, 7);
		walk(RIGHT, () -> game.stage.currentMap == 19);
		assertTrue(waitFor(10000, () -> game.gameState == 11));
		playThrough();
		assertEquals(1, game.itemMenu.currentErrand);
		walk(LEFT, () -> game.stage.currentMap == 45 && game.gameState == 3);
	}

	@Test
	public void dVictoryPaysExpGoldAndDrops() throws Exception {
		meetTheMonster();
		BattleScene b = game.gameMap;
		int[] exp = b.expByRole.clone();
		byte[] level = b.levelByRole.clone();
		int gold = (int) field(game.itemMenu, "gold");
		int gear = game.itemMenu.slotCounts[1] + game.itemMenu.slotCounts[2];
		sweep();
		assertEquals("the results", 12, game.gameState);
		assertEquals(7, game.itemMenu.lastAction);
		assertTrue("exp for both", b.expCounters[0] > 0 && b.expCounters[1] > 0);
		assertEquals("gold", gold + b.goldReward, (int) field(game.itemMenu, "gold"));
		boolean levelPage = false;
		for (int i = 0; i < 10 && game.sceneMode == 3; i++) {
			key(FIRE);
			levelPage |= (byte) field(game.itemMenu, "rewardStep") == 2;
		}
		assertTrue("the level-up page", levelPage);
		assertEquals("back on the map", 2, game.sceneMode);
		assertEquals("the drops (weapons and armour here) in the bag", gear + (byte) field(b, "itemsGranted"),
				game.itemMenu.slotCounts[1] + game.itemMenu.slotCounts[2]);
		assertTrue("孙悟空 (level 50, the cap) still gains exp", b.expByRole[0] > exp[0]);
		assertTrue("唐三藏 levels up", b.levelByRole[1] > level[1]);
		assertEquals("the monster sleeps", 0, game.gameMap.enemies[5].stateCode);
	}

	@Test
	public void eSelectAttacksInCombos() throws Exception {
		meetTheMonster();
		BattleScene b = game.gameMap;
		Fighter lead = b.playerUnits[0];
		// A monster that the poison (status bit 1) kills falls, and the poison ends with it.
		Fighter poisoned = nearest();
		poisoned.hp[0] = 1;
		poisoned.applyBuff((byte) 0);
		assertTrue("the poison kills it", waitFor(3000, () -> poisoned.isDead()));
		short hp = poisoned.hp[0];
		Thread.sleep(1500);
		assertEquals("no poison on the fallen", 0, poisoned.statusFlags & 1);
		assertEquals("nor more poison damage", hp, poisoned.hp[0]);
		assertTrue("it falls", waitFor(5000, () -> poisoned.mode != 1));
		// Each press the combo's next blow (swung away from the monsters, still far at the start of
		// the fight; a hit taken repeats one).
		faceAway();
		boolean third = false;
		for (int j = 0; j < 20 && !third; j++) {
			waitFor(2000, () -> lead.weight <= 1);
			game.keyPressed(FIRE);
			waitFor(500, () -> lead.weight == 5);
			game.keyReleased(FIRE);
			third = lead.weight == 5 && lead.anchorX == 0 && lead.anchorY == 2;
		}
		assertTrue("the combo's third blow", third);
		// Then at the monsters, until one falls.
		boolean[] seen = new boolean[3];
		byte left = (byte) field(b, "enemiesLeft");
		for (int i = 0; i < 30 && !(seen[0] && seen[1] && seen[2]) && game.gameState == 3; i++) {
			closeIn();
			waitFor(2000, () -> lead.weight <= 1);
			game.keyPressed(FIRE);
			Thread.sleep(100);
			game.keyReleased(FIRE);
			waitFor(1000, () -> {
				for (Fighter e : b.enemyUnits) {
					seen[0] |= e.mode == 1 && e.hp[0] < e.maxHp[0];
					for (MenuItem popup : e.popups) {
						seen[1] |= e.mode == 1 && popup.life > 0 && popup.type == 1;
					}
				}
				seen[2] |= (byte) field(b, "enemiesLeft") < left;
				return seen[2];
			});
		}
		assertTrue("a monster loses HP", seen[0]);
		assertTrue("a damage number shows", seen[1]);
		assertTrue("a monster falls", seen[2]);
		// The fight won, for a fresh one next.
		winTheFight();
	}

	@Test
	public void fTheCompanionHealsOnItsOwn() throws Exception {
		meetTheMonster();
		Fighter lead = game.gameMap.playerUnits[0];
		Fighter tang = game.gameMap.playerUnits[1];
		assertEquals("唐三藏 assists", 1, tang.groupId);
		// 唐三藏 at full strength, the leader at half.
		tang.hp[0] = tang.maxHp[0];
		tang.mp[0] = tang.maxMp[0];
		lead.hp[0] = (short) (lead.maxHp[0] / 2);
		short half = lead.hp[0];
		byte[] skill = new byte[1];
		boolean healed = waitFor(15000, () -> {
			if (tang.weight == 5 && tang.anchorX > 0) {
				skill[0] = tang.anchorX;
			}
			return lead.hp[0] > half;
		});
		assertTrue("he heals the leader", healed);
		assertTrue("by a skill", skill[0] > 0);
		// 回春咒 below 60% HP, 大悲咒 when someone is below 30%.
		String name = game.itemMenu.armorNames[game.itemMenu.equipGroups[1][skill[0] - 1]][0];
		assertTrue("his healing skill, not " + name, name.equals("回春咒") || name.equals("大悲咒"));
		winTheFight();
	}

	@Test
	public void gHoldingSelectChargesASkill() throws Exception {
		meetTheMonster();
		BattleScene b = game.gameMap;
		Fighter lead = b.playerUnits[0];
		int mp = 0;
		byte[] level = new byte[1];
		boolean cast = false;
		// A blow that throws the leader up ends the charge: then again.
		for (int i = 0; i < 5 && !cast; i++) {
			faceAway();
			game.keyPressed(FIRE);
			boolean charged = waitFor(5000, () -> b.comboActive && (byte) field(b, "comboLevel") >= 2);
			mp = lead.mp[0];
			game.keyReleased(FIRE);
			assertTrue("levels rise while select is held", charged);
			cast = waitFor(500, () -> (level[0] = lead.weight == 5 ? lead.anchorX : 0) >= 2);
		}
		assertTrue("releasing casts the skill of the level reached", cast);
		assertFalse(b.comboActive);
		assertTrue("its name shows", b.skillNameTimer > 0);
		int left = mp - b.skillTable[0][level[0] - 1][1];
		assertTrue("its MP", waitFor(500, () -> lead.mp[0] == left));
		// Too little MP for level 1.
		lead.mp[0] = 5;
		game.keyPressed(FIRE);
		boolean refused = waitFor(3000, () -> text(lead, "法力不足"));
		game.keyReleased(FIRE);
		assertTrue("法力不足", refused);
		assertEquals(0, (byte) field(b, "comboLevel"));
		assertEquals(5, lead.mp[0]);
		// The MP back, for the fights to come.
		lead.mp[0] = (short) mp;
	}

	@Test
	public void hTheYaoguaisBattleCannotBeFled() throws Exception {
		// The monster's fight won, it sleeps: to the 妖怪 at (1,10).
		winTheFight();
		goTo(2, 10);
		key(LEFT);
		key(FIRE);
		assertEquals("妖怪", game.itemMenu.speakerName);
		key(FIRE);
		key(FIRE);
		assertTrue("a battle", waitFor(5000, () -> game.sceneMode == 3));
		meetTheMonster();
		BattleScene b = game.gameMap;
		assertFalse("a scripted one", b.fromMapEnemy);
		for (Fighter f : b.enemyUnits) {
			assertTrue("three of monster 4", f.mode != 1 || f.groupId == 4);
		}
		key(RSK);
		key(FIRE);
		key(FIRE);
		assertEquals("此战无法逃走。", notice());
		key(FIRE);
		key(RSK);
		assertEquals("back to the fight", 3, game.gameState);
		assertEquals(3, game.sceneMode);
	}

	@Test
	public void iDefeatOffersTheRevive() throws Exception {
		BattleScene b = game.gameMap;
		for (int i = 0; i < 60 && game.gameState != 17; i++) {
			// The party weakened: 1 HP each, and no MP for 唐三藏's heals and revive.
			for (Fighter f : b.playerUnits) {
				f.hp[0] = (short) Math.min(f.hp[0], 1);
			}
			b.playerUnits[1].mp[0] = 0;
			// The leader goes up to them and lets them strike.
			closeIn();
			Thread.sleep(300);
		}
		assertEquals("the revive offer", 17, game.gameState);
		assertEquals("原地复活", ((String[]) field(game.shopMenu, "itemNames"))[((byte[][]) field(game.shopMenu, "itemGroups"))[(byte) field(game.shopMenu, "category")][0]]);
		key(RSK);
		// Declined after a scripted battle (after a map encounter: back on the map at 1 HP).
		assertTrue("on to the safe map", waitFor(10000, () -> game.stage.currentMap == 14 && game.gameState == 3));
		assertEquals(2, game.sceneMode);
		assertFalse("the 妖怪's script ended with the battle", game.stage.running);
		// The game goes on there (the fallen heal by the bag's medicine or at an inn).
		walk(UP, () -> b.heroes[0].baseY <= 11 * 24);
	}

	// Meets the start map's wandering monster (unless a battle is on) and presses select through
	// the tutorial that starts the battle, until a monster stands; a charge lesson may win the
	// fight itself: then the next.
	static void meetTheMonster() throws Exception {
		for (int tries = 0; tries < 3; tries++) {
			// Monsters still falling fall first; the results of a battle so won close with select.
			waitFor(5000, () -> {
				for (Fighter e : game.gameMap.enemyUnits) {
					if (e.mode == 1 && e.isDead()) {
						return false;
					}
				}
				return true;
			});
			for (int i = 0; i < 10 && game.gameState == 12 && game.itemMenu.lastAction == 7; i++) {
				key(FIRE);
			}
			if (game.sceneMode == 2) {
				PlayerActor monster = game.gameMap.enemies[5];
				if (monster.stateCode == 0) {
					// After a victory it sleeps for 600 frames (48 s): wake it.
					monster.delayTimer = 1;
				}
				for (int i = 0; i < 40 && game.sceneMode == 2; i++) {
					PlayerSprite h = game.gameMap.heroes[0];
					int dx = monster.posX - h.posX, dy = monster.baseY - h.baseY;
					int k = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN);
					game.keyPressed(k);
					Thread.sleep(150);
					game.keyReleased(k);
					Thread.sleep(50);
				}
				assertEquals("a battle", 3, game.sceneMode);
			}
			waitFor(30000, () -> {
				if (game.gameState == 11 || game.itemMenu.hintVisible) {
					key(FIRE);
				}
				return game.gameState == 3 && !game.gameMap.paused && !game.itemMenu.hintVisible && nearest() != null
						|| game.gameState == 12 && game.itemMenu.lastAction == 7;
			});
			// In a battle: back on the map (the wait timed out) the next try walks to the monster.
			if (game.gameState == 3 && game.sceneMode == 3) {
				return;
			}
		}
		fail("the tutorial through");
	}

	// Wins the fight and closes its results.
	static void winTheFight() throws Exception {
		sweep();
		for (int i = 0; i < 10 && game.sceneMode == 3; i++) {
			key(FIRE);
		}
	}

	// Walks the leader up to the nearest monster, facing it.
	static void closeIn() throws Exception {
		Fighter lead = game.gameMap.playerUnits[0];
		if (nearest() == null) {
			return;
		}
		int dz = nearest().baseY - lead.baseY;
		if (Math.abs(dz) > 8) {
			hold(dz < 0 ? UP : DOWN, 1000, () -> nearest() == null || Math.abs(nearest().baseY - lead.baseY) <= 8);
		}
		if (nearest() == null) {
			return;
		}
		int dx = nearest().originX - lead.originX;
		if (Math.abs(dx) > 40) {
			hold(dx < 0 ? LEFT : RIGHT, 1500, () -> nearest() == null || Math.abs(nearest().originX - lead.originX) <= 40);
		} else if (dx != 0 && lead.direction != (dx < 0 ? -1 : 1)) {
			key(dx < 0 ? LEFT : RIGHT);
		}
	}

	// Holds a key until the condition holds or the time is up.
	static void hold(int keyCode, long millis, Callable<Boolean> until) throws Exception {
		game.keyPressed(keyCode);
		waitFor(millis, until);
		game.keyReleased(keyCode);
		Thread.sleep(100);
	}

	// A text popup over the fighter.
	static boolean text(Fighter f, String s) {
		for (MenuItem popup : f.popups) {
			if (popup.life > 0 && s.equals(popup.text)) {
				return true;
			}
		}
		return false;
	}
}
