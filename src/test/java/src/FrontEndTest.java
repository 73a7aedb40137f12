/*
 * Drives the game from its first logo through the opening, the title menu and its pages, a new
 * game, a continue after a restart, and exit. The tests share one game and run in name order, so
 * the volume and help pages (d, e) run before the new game even though they sit lower in the file.
 * The restart goes through MicroEmulator's MIDletBridge, and systemCursor carries the system
 * menu's cursor from one toTitle call to the next.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * From the start to the title and its pages, a new game and a continued one (J1-J8), in the
 * order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends GameDriver {

	@Test
	public void aLogosShowOneAfterTheOther() throws Exception {
		assertTrue("the game canvas is shown", game != null);
		assertEquals(0, firstLogo);
		assertTrue(game.logo.logos[0] != null && game.logo.logos[1] != null);
		// The second logo must appear within 10 seconds.
		assertTrue("the second logo follows", waitFor(10000, () -> game.logo.frame == 1));
	}

	@Test
	public void bTheOpeningRunsAndEndsOnTheTitle() throws Exception {
		// The opening runs in game state 3 on screen type 10.
		assertTrue(waitFor(10000, () -> game.gameState == 3 && game.menuScreen.screenType == 10));
		// One flag per hero, set when that hero's caption is seen.
		boolean[] captions = new boolean[4];
		boolean fight = false, fade = false;
		// The opening is sampled every 10 ms for at most 90 seconds, until the title (state 1)
		// shows.
		long end = System.currentTimeMillis() + 90000;
		while (game.gameState != 1 && System.currentTimeMillis() < end) {
			MenuScreen m = game.menuScreen;
			if (m.captionVisible) {
				captions[m.captionIndex] = true;
			}
			// The demo fight shows as scene mode 1 with the first enemy in mode 1.
			fight |= m.sceneMode == 1 && game.gameMap.enemyUnits[0].mode == 1;
			fade |= m.fading;
			Thread.sleep(10);
		}
		assertEquals("the title follows", 1, game.gameState);
		assertEquals(11, game.menuScreen.screenType);
		for (int i = 0; i < 4; i++) {
			assertTrue("caption of hero " + i, captions[i]);
		}
		assertTrue("a demo fight", fight);
		assertTrue("a fade", fade);
	}

	@Test
	public void cTheTitleMenuMovesAndItsDialogAnswers() throws Exception {
		MenuScreen m = game.menuScreen;
		// Without a save there are 5 options; with one, 6.
		assertEquals("no save: no continue", 5, m.optionCount);
		assertEquals(1, m.options[0]);
		key(RIGHT);
		assertEquals(1, m.selectedIndex);
		// From 1, left gives 0 and then wraps to 4, the last option.
		key(LEFT);
		key(LEFT);
		assertEquals("the choice wraps", 4, m.selectedIndex);
		// Option 4 asks for confirmation, and RSK answers no.
		key(FIRE);
		assertTrue("exit asks first", m.dialogVisible);
		key(RSK);
		assertFalse("no keeps the game", m.dialogVisible);
		assertEquals(1, game.gameState);
	}

	@Test
	public void fNewGameStandsHeroZeroOnTheStartMap() throws Exception {
		select(1);
		assertTrue(waitFor(10000, () -> game.gameState == 11));
		BattleScene party = game.gameMap;
		assertEquals(45, game.stage.currentMap);
		assertEquals(0, party.heroSlots[0]);
		// The companion's slot stays -1 until the arrival story adds him.
		assertEquals("hero 0 alone", -1, party.heroSlots[1]);
		assertEquals(1, party.heroes[0].stateCode);
		// Column 7 and row 12 are 168 and 288 px.
		assertEquals("at entrance 0", 7 * 24, party.heroes[0].posX);
		assertEquals(12 * 24, party.heroes[0].baseY);
		playThrough();
		assertEquals(3, game.gameState);
		assertEquals("on the map", 2, game.sceneMode);
	}

	@Test
	public void gContinueReadsTheSaveBackAfterARestart() throws Exception {
		BattleScene party = game.gameMap;
		// 木棒 from the chest at (10,2), worn by 孙悟空; the game saved there from the game menu.
		goTo(10, 3);
		key(UP);
		key(FIRE);
		key(FIRE);
		openMenu(3);
		heroTab(1);
		key(FIRE);
		key(FIRE);
		key(FIRE);
		// Cloned before the save so the reloaded array can be compared.
		short[] weapon = party.equippedWeapons[0].clone();
		// The high byte of the first short holds the item number.
		assertEquals("木棒 is worn", 11, weapon[0] >> 8);
		key(RSK);
		openMenu(2);
		key(FIRE);
		key(FIRE);
		toMap();
		// Position and level are kept to compare after the reload.
		int x = leader().posX, y = leader().baseY, level = party.levelByRole[0];
		// The game closed and started again: a new canvas, which has only the records.
		toTitle();
		// The current MIDlet is kept so the exit can be seen replacing it.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		select(5);
		key(FIRE);
		assertTrue(waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		show();
		assertTrue(waitFor(120000, () -> game.gameState == 1));
		assertEquals("a save: continue is offered", 6, game.menuScreen.optionCount);
		select(0);
		assertTrue(waitFor(10000, () -> game.gameState == 3 && game.sceneMode == 2));
		party = game.gameMap;
		assertEquals(45, game.stage.currentMap);
		assertEquals("where the save was made", x, leader().posX);
		assertEquals(y, leader().baseY);
		assertEquals("the level", level, party.levelByRole[0]);
		assertArrayEquals("the worn weapon", weapon, party.equippedWeapons[0]);
		assertEquals("the party", 1, party.heroSlots[1]);
		// The restarted canvas's system menu starts at its first entry again, so the count goes
		// back to 0.
		systemCursor = 0;
		toTitle();
	}

	/**
	 * How far down the system menu's cursor already stands, since the menu keeps it.
	 */
	static int systemCursor;

	// Back to the title through the system menu's last entry and its confirm.
	static void toTitle() throws Exception {
		// LSK opens the system menu.
		key(LSK);
		// The system menu keeps its cursor: from the entry taken before down to the last one.
		for (; systemCursor < 4; systemCursor++) {
			key(DOWN);
		}
		// The first press takes the last entry and the second confirms it.
		key(FIRE);
		key(FIRE);
		assertTrue(waitFor(10000, () -> game.gameState == 1));
	}

	@Test
	public void dTheVolumePageSetsTheMusic() throws Exception {
		select(2);
		assertEquals(16, game.gameState);
		// Volume starts at 2; two presses left bring it to 0.
		assertEquals(2, game.midi.volume);
		key(LEFT);
		key(LEFT);
		assertEquals(0, game.midi.volume);
		assertTrue("at 0 the music stops", game.midi.player == null);
		// One press right gives 1, which the title keeps after RSK.
		key(RIGHT);
		key(RSK);
		assertEquals(1, game.gameState);
		assertEquals("the choice holds", 1, game.midi.volume);
	}

	@Test
	public void eTheHelpPageOpensAndCloses() throws Exception {
		select(3);
		assertEquals(15, game.gameState);
		// RIGHT pages the help and RSK returns to the title.
		key(RIGHT);
		key(RSK);
		assertEquals(1, game.gameState);
	}

	@Test
	public void hExitEndsTheGame() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		select(5);
		key(FIRE);
		// Confirming exit ends the MIDlet within 5 seconds.
		assertTrue("the MIDlet is gone", waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
	}
}
