package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * From the start to the title and its pages (J1-J3, J6-J8), in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends GameDriver {

	@Test
	public void j1LogosShowOneAfterTheOther() throws Exception {
		assertTrue("the game canvas is shown", game != null);
		assertEquals(0, firstLogo);
		assertTrue(game.logo.logos[0] != null && game.logo.logos[1] != null);
		assertTrue("the second logo follows", waitFor(10000, () -> game.logo.frame == 1));
	}

	@Test
	public void j2TheOpeningRunsAndEndsOnTheTitle() throws Exception {
		assertTrue(waitFor(10000, () -> game.gameState == 3 && game.menuScreen.screenType == 10));
		boolean[] captions = new boolean[4];
		boolean fight = false, fade = false;
		long end = System.currentTimeMillis() + 90000;
		while (game.gameState != 1 && System.currentTimeMillis() < end) {
			MenuScreen m = game.menuScreen;
			if (m.pending) {
				captions[m.captionIndex] = true;
			}
			fight |= m.sceneMode == 1 && game.gameMap.allyUnits[0].mode == 1;
			fade |= m.animating;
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
	public void j3TheTitleMenuMovesAndItsDialogAnswers() throws Exception {
		MenuScreen m = game.menuScreen;
		assertEquals("no save: no continue", 5, m.optionCount);
		assertEquals(1, m.options[0]);
		key(RIGHT);
		assertEquals(1, m.selectedIndex);
		key(LEFT);
		key(LEFT);
		assertEquals("the choice wraps", 4, m.selectedIndex);
		key(FIRE);
		assertTrue("exit asks first", m.dialogVisible);
		key(RSK);
		assertFalse("no keeps the game", m.dialogVisible);
		assertEquals(1, game.gameState);
	}

	@Test
	public void j6TheVolumePageSetsTheMusic() throws Exception {
		select(2);
		assertEquals(16, game.gameState);
		assertEquals(2, game.midi.volume);
		key(LEFT);
		key(LEFT);
		assertEquals(0, game.midi.volume);
		assertTrue("at 0 the music stops", game.midi.player == null);
		key(RIGHT);
		key(RSK);
		assertEquals(1, game.gameState);
		assertEquals("the choice holds", 1, game.midi.volume);
	}

	@Test
	public void j7TheHelpPageOpensAndCloses() throws Exception {
		select(3);
		assertEquals(15, game.gameState);
		key(RIGHT);
		key(RSK);
		assertEquals(1, game.gameState);
	}

	@Test
	public void j8ExitEndsTheGame() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		select(5);
		key(FIRE);
		assertTrue("the MIDlet is gone", waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
	}

	// Moves the title's cursor to the option and takes it.
	static void select(int option) throws Exception {
		while (game.menuScreen.options[game.menuScreen.selectedIndex] != option) {
			key(RIGHT);
		}
		key(FIRE);
	}
}
