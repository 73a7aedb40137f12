package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tournament as the first battle of a new game (J20), while the first errand runs: the win
 * shows its results, which hand the reward roll over to the bag.
 */
public class ArenaTest extends GameDriver {

	@Test
	public void theArenaAsANewGamesFirstBattlePaysItsRewardRoll() throws Exception {
		newGame();
		ItemMenu m = game.itemMenu;
		assertEquals("the first errand", 0, m.currentErrand);
		goTo(3, 12);
		key(UP);
		// 使者's words, the tournament, challenge 0, its fee.
		for (int i = 0; i < 15 && game.sceneMode != 3; i++) {
			key(FIRE);
		}
		assertTrue("the arena", game.gameMap.arenaBattle);
		int armour = m.slotCounts[2];
		sweep();
		assertTrue("won: the results", game.gameState == 12 && m.lastAction == 7);
		key(FIRE);
		assertEquals("the reward roll", armour + 1, m.slotCounts[2]);
		assertEquals("back on the map", 2, game.sceneMode);
	}
}
